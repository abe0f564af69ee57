/*
 * Button handler for dialog 6 that opens the system location source settings, falling back to the
 * variant's maps activity when no settings screen exists, then ends the dialog.
 */
package de.syrero.rain.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class MainCore$28 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$28(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		boolean failed = false;
		try {
			mainCore.startActivityForResult(new Intent(
					"android.settings.LOCATION_SOURCE_SETTINGS"), 0);
		} catch (final ActivityNotFoundException e) {
			failed = true;
		}

		if (failed) {
			// The fallback passes the current widgetId and uses request code 2, where the settings
			// screen uses code 0.
			final Intent intent = new Intent(mainCore.main, MyVariant
					.getInstance(mainCore.main).getMapsClass());
			intent.putExtra("widgetId", mainCore.widgetId);
			mainCore.startActivityForResult(intent, 2);
		}

		mainCore.endDialog(6);
	}
}
