/*
 * Puts the info string into a padded TextView inside a ScrollView and uses that as the whole
 * screen, so long text can scroll.
 */
package de.alsavio.awatch;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the info text: what the app does and how the anchor and the alarm distance are set.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// Padding values are in pixels.
		text.setPadding(20, 20, 20, 20);
		text.setText(R.string.info_text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
