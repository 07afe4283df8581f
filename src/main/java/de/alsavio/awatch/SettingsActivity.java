/*
 * Inflates the preference hierarchy from XML on create; the screen itself holds no state.
 */
package de.alsavio.awatch;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen on res/xml/preferences.xml. Changes go to the default shared preferences, where
 * the running service's Prefs picks them up.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
