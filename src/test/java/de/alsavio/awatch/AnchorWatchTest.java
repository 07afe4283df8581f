/*
 * Drives the whole app through AppHarness. Each test commits preferences first and then creates
 * the harness, so the service loads them. It then feeds GPS positions and reads the status back
 * from both the status button and the notification title, which must agree.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3 and 5: the anchor watch, GPS trouble and simulation, and the order of the status. */
@RunWith(RobolectricTestRunner.class)
public class AnchorWatchTest {

	private static void check(AppHarness h, String status) {
		assertEquals(status, h.text(R.id.statusbutton));
		assertEquals(status, h.notificationText(Notification.EXTRA_TITLE));
	}

	/**
	 * Toggles the shadow provider, then idles the main looper so that anything the change posts
	 * runs before the next check.
	 */
	private static void gps(AppHarness h, boolean on) {
		shadowOf(h.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		AppHarness.idle();
	}

	@Test
	public void firstFixIsTheAnchorAndDriftPastTheAlarmDistanceAlarms() {
		AppHarness.prefs().edit().putBoolean(Prefs.soundOnPreference, true).commit();
		AppHarness h = new AppHarness();
		h.fix(54.32, 10.14, 5);
		assertEquals(54.32, AppHarness.prefs().getFloat(Prefs.refPosLatPreference, 0), 1e-6);
		check(h, "All good");
		assertEquals(0xFF008000, ((ColorDrawable) h.activity.findViewById(R.id.statusbutton).getBackground()).getColor());
		assertEquals(R.drawable.anchorok, h.notification().getSmallIcon().getResId());

		// 0.0002° of latitude north is about 22 m, past the 20 m alarm distance stored by default.
		// The anchor therefore lies due south of the boat, hence 180° in the bottom text.
		h.fix(54.3202, 10.14, 5);
		check(h, "ALARM");
		assertEquals("22 m from the anchor, alarm at 20 m", h.notificationText(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.anchoralarm, h.notification().getSmallIcon().getResId());
		assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, h.notification().sound);
		assertEquals(0xFFFF0000, ((ColorDrawable) h.activity.findViewById(R.id.statusbutton).getBackground()).getColor());
		assertEquals("Alarm:        20m\n Dist:  22 m 180°\nDrift:          -", h.text(R.id.bottomleft));
	}

	@Test
	public void gpsOffSilentOrInaccurateAlarmsInThatOrder() {
		// Sets one second as the longest allowed gap between positions, so the two-second steps of
		// AppHarness.fix trip the watchdog.
		AppHarness.prefs().edit().putInt(Prefs.timeintMaxPreference, 1).commit();
		AppHarness h = new AppHarness();
		h.fix(54.32, 10.14, 5);
		gps(h, false);
		check(h, "GPS disabled");
		// Advancing the looper clock by 2 s lets the watchdog run while GPS is still switched off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		check(h, "GPS disabled"); // GPS off wins over the watchdog
		gps(h, true);
		check(h, "No GPS"); // the watchdog wins over the distance
		assertEquals("No fix for 2 s", h.notificationText(Notification.EXTRA_TEXT));

		h.fix(54.32, 10.14, 50);
		check(h, "All good"); // the first inaccurate fix is judged by distance
		h.fix(54.32, 10.14, 5); // each fix comes 2 s after the last, past the 1 s maximum interval
		h.fix(54.32, 10.14, 50);
		check(h, "All good"); // an accurate fix restarted the clock
		h.fix(54.32, 10.14, 50);
		// Two inaccurate positions in a row, 4 s after the last accurate one, exceed the 1 s
		// limit. 50 m is worse than the 10 m that the message names as needed.
		check(h, "GPS inaccurate");
		assertEquals("Accuracy 50 m, 10 m needed", h.notificationText(Notification.EXTRA_TEXT));
	}

	@Test
	public void exactlyTheAlarmDistanceAlarms() {
		// A zero alarm distance and a position exactly on the anchor give distance 0, which is not
		// below 0, so the alarm triggers on equality.
		AppHarness.prefs().edit().putInt(Prefs.alarmDistancePreference, 0).commit();
		AppHarness h = new AppHarness();
		h.fix(54.5, 10.25, 5); // a float holds it exactly: the distance to the anchor is 0
		assertEquals(0.0, h.service.mStatus.getDistance(), 0.0);
		check(h, "ALARM");
	}

	@Test
	public void simulationWalksFromTheAnchor() {
		AppHarness h = new AppHarness();
		h.fix(54.32, 10.14, 5);
		AppHarness.prefs().edit().putBoolean(Prefs.simulationPreference, true).commit();
		// With simulation on, the reported 10°/10° is not used. The test expects positions that
		// stay within 3 m of the anchor and of each other.
		h.fix(10, 10, 5);
		NauticLocation first = h.service.mLastLocation;
		assertTrue(first.distanceTo(h.service.mPrefs.getRefLocation()) <= 3.0);
		h.fix(10, 10, 5);
		assertTrue(h.service.mLastLocation.distanceTo(first) <= 3.0);
		assertTrue(h.service.mLastLocation.distanceTo(first) > 0);
		assertTrue(h.service.mLastLocation.getSpeed() <= 1.5f); // at most 3 m in one 2 s interval
		check(h, "All good");
	}
}
