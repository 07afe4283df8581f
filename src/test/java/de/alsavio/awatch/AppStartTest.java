/*
 * Covers the first launch. Starting the harness must bind the activity to the service, show the
 * waiting status, store the default alarm distance, switch off a simulation flag left on, and open
 * InfoActivity. A second start must open nothing.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsBindsServiceAndShowsInfoOnFirstStartOnly() {
		AppHarness.prefs().edit().putBoolean(Prefs.simulationPreference, true).commit();
		AppHarness h = new AppHarness();

		assertSame(h.service, h.activity.mService);
		assertEquals("Waiting for GPS", h.text(R.id.statusbutton));
		assertEquals(20, AppHarness.prefs().getInt(Prefs.alarmDistancePreference, 0));
		assertFalse(AppHarness.prefs().getBoolean(Prefs.simulationPreference, true));
		assertEquals(InfoActivity.class.getName(),
				shadowOf(h.activity).getNextStartedActivity().getComponent().getClassName());

		// Ends the first activity's lifecycle before the second harness is built. Preferences
		// persist between the two, so the second start is not a first start.
		h.controller.pause().stop().destroy();
		MainActivity second = new AppHarness().activity;
		assertNull(shadowOf(second).getNextStartedActivity());
	}
}
