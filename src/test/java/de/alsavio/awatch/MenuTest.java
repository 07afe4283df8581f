/*
 * Clicks each options-menu item of MainActivity in turn and checks its effect. The sound toggle
 * reaches preferences, the service and the menu icon. Settings and info open their activities.
 * Close keeps or stops the service, depending on the dialog item chosen.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 9: the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Takes the next started activity recorded on the application shadow, which also sees starts
	 * made from the activity; each call consumes one entry.
	 */
	private static String nextStarted(AppHarness h) {
		return shadowOf(h.app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void togglesSoundOpensSettingsAndInfoAndCloses() {
		AppHarness h = new AppHarness();
		h.fix(54.32, 10.14, 5);
		// Drops the activities started so far, such as the first-start InfoActivity, so that
		// nextStarted sees only what the menu opens.
		shadowOf(h.app).clearNextStartedActivities();

		shadowOf(h.activity).clickMenuItem(R.id.action_alarmtoggle);
		assertTrue(AppHarness.prefs().getBoolean(Prefs.soundOnPreference, false));
		assertTrue(h.service.mPrefs.mSoundOnAlarm);
		assertEquals(R.drawable.ic_alarmon, shadowOf(h.activity.mMenu.findItem(R.id.action_alarmtoggle)
				.getIcon()).getCreatedFromResId());

		shadowOf(h.activity).clickMenuItem(R.id.action_settings);
		// Opening settings first saves the current position, here 54.32 from the one position
		// given.
		assertEquals(54.32, AppHarness.prefs().getFloat(Prefs.curPosLatPreference, 0), 1e-5);
		assertEquals(SettingsActivity.class.getName(), nextStarted(h));
		shadowOf(h.activity).clickMenuItem(R.id.action_info);
		assertEquals(InfoActivity.class.getName(), nextStarted(h));
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("Anchor Watch watches your boat"));

		shadowOf(h.activity).clickMenuItem(R.id.action_close);
		AlertDialog close = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, close.getListView().getCount());
		// Item 0 finishes the activity and unbinds, without stopping the service.
		shadowOf(close).clickOnItem(0);
		assertTrue(h.activity.isFinishing());
		assertNull(shadowOf(h.app).getNextStoppedService());
		assertFalse(h.activity.mBoundToService);
	}

	@Test
	public void closeAndStopStopsTheService() {
		AppHarness h = new AppHarness();
		shadowOf(h.activity).clickMenuItem(R.id.action_close);
		// Item 1 also stops AppService, which shows up as a stopped service on the application
		// shadow.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		assertTrue(h.activity.isFinishing());
		assertEquals(AppService.class.getName(), shadowOf(h.app).getNextStoppedService().getComponent().getClassName());
	}
}
