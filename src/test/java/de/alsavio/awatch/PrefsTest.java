/*
 * Drives Prefs directly. A listener records each callback as a string, onCreate loads the shared
 * preferences, and later commits to them are expected to fire callbacks through Prefs's own change
 * handling. The recorded order can then be compared as one string.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Prefs.update that the service's follow-up work rests on. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	private final List<String> calls = new ArrayList<String>();

	/**
	 * The listener must be set before onCreate, because loading already fires callbacks.
	 */
	private Prefs start(SharedPreferences sp) {
		Prefs prefs = new Prefs();
		prefs.setListener(new Prefs.PrefsChanged() {
			public void onCalcNecessary() { calls.add("calc"); }
			public void onInitLocationNecessary() { calls.add("initLocation"); }
			public void onWatchdogTriggerNecessary(int timeoutMs) { calls.add("watchdog " + timeoutMs); }
			public void onSimulationActivated() { calls.add("simulation"); }
			public void onTrackMaxElementsChanged(int maxElements) { calls.add("track " + maxElements); }
		});
		prefs.onCreate(sp);
		return prefs;
	}

	@Test
	public void oneLoadGivesOneRecalculation() {
		SharedPreferences sp = AppHarness.prefs();
		sp.edit().putInt(Prefs.alarmDistancePreference, 30).putInt(Prefs.minAccuracyPreference, 8)
				.putBoolean(Prefs.soundOnPreference, true).putFloat(Prefs.refPosLatPreference, 1)
				.putFloat(Prefs.refPosLonPreference, 2).putInt(Prefs.timeintMaxPreference, 10).commit();
		Prefs prefs = start(sp);
		// Loading the stored values fires the track size once and one recalculation, not one per
		// key.
		assertEquals("[track 500, calc]", calls.toString());
		assertEquals(30, (int) prefs.mAlarmDistance);
		// The interval is stored in seconds and kept in milliseconds, so 10 becomes 10000.
		assertEquals(10000, prefs.mTimeintMax);
		assertEquals(2.0, prefs.getRefLocation().getLongitude(), 0);
	}

	@Test
	public void nothingStoredKeepsTheTenSecondMaximumInterval() {
		assertEquals(10000, start(AppHarness.prefs()).mTimeintMax);
	}

	@Test
	public void intervalsAndSimulationCallBackOnlyOnARealChangeOrSwitchingOn() {
		SharedPreferences sp = AppHarness.prefs();
		sp.edit().putInt(Prefs.timeintMinPreference, 2).putInt(Prefs.timeintMaxPreference, 10).commit();
		Prefs prefs = start(sp);
		calls.clear();
		sp.edit().putInt(Prefs.timeintMinPreference, 3).commit();
		sp.edit().putInt(Prefs.timeintMaxPreference, 20).commit();
		sp.edit().putBoolean(Prefs.simulationPreference, false).commit();
		sp.edit().putBoolean(Prefs.simulationPreference, true).commit();
		// Min 2 to 3 gives initLocation, and max 10 to 20 gives the watchdog with 20000 ms plus a
		// calc. Writing false to simulation gives nothing, and switching it on gives simulation
		// plus a calc.
		assertEquals("[initLocation, watchdog 20000, calc, simulation, calc]", calls.toString());
		assertEquals(3, prefs.mTimeintMin);
	}
}
