/*
 * Builds and shows a two-item close dialog from its constructor, so creating an instance is enough
 * to ask. The tapped item's index becomes the boolean handed to the subclass's closeAction.
 */
package de.alsavio.awatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks how to close and shows itself at once: closeAction(false) keeps the alarm service running,
 * closeAction(true) stops it, and cancel does nothing.
 */
public abstract class CloseDialog {

	abstract void closeAction(boolean disableAlarm);

	public CloseDialog(Activity activity) {
		// Cancel has a null listener, so it only dismisses the dialog and closeAction is never
		// called.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.close_title)
			.setItems(new CharSequence[] {
					activity.getText(R.string.close_keep),
					activity.getText(R.string.close_stop)},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 keeps the alarm running, item 1 stops it.
						closeAction(which == 1);
					}
				})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
}
