/*
 * Opens the real SettingsActivity after an AppHarness, so the service is running. Preferences are
 * found by key and their dialogs opened by reflection. Confirming a dialog with its positive
 * button is expected to write the default shared preferences, which the service then reads.
 */
package de.alsavio.awatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.RingtonePreference;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 10: the settings screen, its SeekBarPreference and AnchorPositionPreference dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String[] SEEKBAR_KEYS = {Prefs.timeintMinPreference, Prefs.timeintMaxPreference,
			Prefs.alarmDistancePreference, Prefs.minAccuracyPreference, Prefs.trackMinDistancePreference,
			Prefs.trackMaxSizePreference};
	private static final String[] CHECKBOX_KEYS = {Prefs.soundOnPreference, Prefs.maptypePreference,
			Prefs.simulationPreference, Prefs.trackDisplayPreference, Prefs.debugtextPreference};

	/**
	 * findPreference is deprecated on PreferenceActivity, and showDialog is protected on
	 * DialogPreference, hence the reflective call with a null saved state.
	 */
	@SuppressWarnings("deprecation")
	private static DialogPreference open(SettingsActivity settings, String key) {
		DialogPreference pref = (DialogPreference) settings.findPreference(key);
		ReflectionHelpers.callInstanceMethod(pref, "showDialog", ClassParameter.from(Bundle.class, null));
		return pref;
	}

	/**
	 * A positive-button click runs the dialog's save path; idling lets any work posted by the save
	 * run.
	 */
	private static void ok(DialogPreference pref) {
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
	}

	private static void type(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	/**
	 * Reads the digit shown by each NumberPicker in the container, most significant first; for
	 * example, 20 m shows as [0, 2, 0].
	 */
	private static int[] pickers(Dialog dialog) {
		LinearLayout container = dialog.findViewById(R.id.PickerContainer);
		int[] digits = new int[container.getChildCount()];
		for (int i = 0; i < digits.length; i++) {
			digits[i] = ((NumberPicker) container.getChildAt(i)).getValue();
		}
		return digits;
	}

	private static void pick(Dialog dialog, int index, int digit) {
		NumberPicker picker = (NumberPicker) ((LinearLayout) dialog.findViewById(R.id.PickerContainer)).getChildAt(index);
		// as a turn of the wheel does: the value changes and the listener hears of it
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
				ClassParameter.from(int.class, digit), ClassParameter.from(boolean.class, true));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void showsEveryPreferenceAndSavesTheDialogsIntoTheService() {
		AppHarness h = new AppHarness();
		h.fix(54.5, -3.25, 5);
		shadowOf(h.activity).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String key : SEEKBAR_KEYS) {
			assertEquals(key, SeekBarPreference.class, settings.findPreference(key).getClass());
		}
		for (String key : CHECKBOX_KEYS) {
			assertEquals(key, CheckBoxPreference.class, settings.findPreference(key).getClass());
		}
		assertEquals(RingtonePreference.class, settings.findPreference(Prefs.soundToPlayPreference).getClass());

		DialogPreference distance = open(settings, Prefs.alarmDistancePreference);
		// Progress 34 then saves 35 m, one above the bar's progress.
		assertEquals("[0, 2, 0]", Arrays.toString(pickers(distance.getDialog())));
		((SeekBar) distance.getDialog().findViewById(R.id.seek_bar)).setProgress(34);
		ok(distance);
		assertEquals(35, (int) h.service.mPrefs.mAlarmDistance);
		assertEquals("35 m", distance.getSummary());

		// The anchor preference has no Prefs constant, so it is looked up by its key string.
		DialogPreference anchor = open(settings, "pref_anchorPosition_key");
		type(anchor.getDialog(), R.id.latdeg, "55");
		// Use position overwrites the typed 55 with the current position, 54.5 and -3.25, and that
		// position is what gets saved.
		anchor.getDialog().findViewById(R.id.UsePositionButton).performClick();
		ok(anchor);
		assertEquals(54.5, h.service.mPrefs.getRefLocation().getLatitude(), 1e-5);
		assertEquals(-3.25, h.service.mPrefs.getRefLocation().getLongitude(), 1e-5);
		assertEquals(" 54°30.000 N,   3°15.000 W", anchor.getSummary());
	}

	@Test
	public void seekBarDigitPickersAreClamped() {
		new AppHarness();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Dialog size = open(settings, Prefs.trackMaxSizePreference).getDialog();
		// 500, the default track size, spread over four wheels.
		assertEquals("[0, 5, 0, 0]", Arrays.toString(pickers(size)));
		// Turning the first wheel to 9 asks for 9500, which is clamped to 5000. The bar's progress
		// of 4990 shows an offset of 10 between value and progress.
		pick(size, 0, 9);
		assertEquals("[5, 0, 0, 0]", Arrays.toString(pickers(size)));
		assertEquals(4990, ((SeekBar) size.findViewById(R.id.seek_bar)).getProgress());
		// Turning it to 0 asks for 0, which is raised to the lowest value, 10.
		pick(size, 0, 0);
		assertEquals("[0, 0, 1, 0]", Arrays.toString(pickers(size)));
	}

	@Test
	public void anchorPositionWithABadFieldSavesNothing() {
		new AppHarness();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each pair is a longitude in degrees and minutes that must be refused: 60 minutes, 180
		// degrees, or a letter. The latitude 54°30,5' is valid, so the refusal comes from the
		// longitude alone.
		for (String[] bad : new String[][] {{"10", "60"}, {"180", "0"}, {"x", "0"}}) {
			DialogPreference anchor = open(settings, "pref_anchorPosition_key");
			type(anchor.getDialog(), R.id.latdeg, "54");
			type(anchor.getDialog(), R.id.latmin, "30,5");
			type(anchor.getDialog(), R.id.londeg, bad[0]);
			type(anchor.getDialog(), R.id.lonmin, bad[1]);
			ok(anchor);
			// No anchor latitude may be stored after a refused dialog.
			assertFalse(AppHarness.prefs().contains(Prefs.refPosLatPreference));
		}
		DialogPreference anchor = open(settings, "pref_anchorPosition_key");
		// A comma decimal separator is accepted, and 30.5' is 0.508333°.
		type(anchor.getDialog(), R.id.latmin, "30,5");
		((ToggleButton) anchor.getDialog().findViewById(R.id.lathem)).setChecked(false);
		ok(anchor);
		assertEquals(-0.508333, AppHarness.prefs().getFloat(Prefs.refPosLatPreference, 0), 1e-5);
	}
}
