/*
 * Reads the whole fixes file at once and hands each well-formed line, in order, to one AppHarness,
 * so the app's state builds up over the run and the views are read back after every fix.
 */
package de.alsavio.awatch;

import android.app.Notification;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric and feeds it the GPS fixes of the file named by -Dfixes, one
 * "lat,lon,accuracy" a line; after each fix it prints what the screen and the notification show.
 * Run: mvn -q test -Dtest=StartApp -Dfixes=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		AppHarness h = new AppHarness();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
			String[] f = line.trim().split(",");
			// Blank or malformed lines (not exactly three fields) are skipped, but a field that is
			// not a number still throws.
			if (f.length != 3) {
				continue;
			}
			h.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]));
			System.out.println("fix " + line.trim());
			System.out.println("  status button: " + h.text(R.id.statusbutton));
			// Indents the panel's later lines so they line up under its first line.
			System.out.println("  info panel:    " + h.text(R.id.bottomleft).replace("\n", "\n                 "));
			System.out.println("  notification:  " + h.notificationText(Notification.EXTRA_TITLE)
					+ " - " + h.notificationText(Notification.EXTRA_TEXT));
		}
	}
}
