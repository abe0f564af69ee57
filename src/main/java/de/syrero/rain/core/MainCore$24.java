/*
 * Button handler for dialog 2 that commits widgetHint, ends the dialog and opens a view intent on
 * an instructions address read from a string resource.
 */
package de.syrero.rain.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import de.syrero.rain.core.util.Util;

class MainCore$24 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$24(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("widgetHint", true);
		Util.commit(editor);

		mainCore.endDialog(2);

		// The resource depends on the device: the Google TV text on Google TV, the Google launcher
		// text when Util.getLauncher reports that package, and the default text otherwise.
		int r = R.string.main_widgetInstructions;
		if (Util.isGoogleTV(mainCore.main)) {
			r = R.string.main_widgetInstructionsGtv;
		} else {
			final String lName = Util.getLauncher(mainCore.main);
			if (lName != null && lName.equals("com.google.android.googlequicksearchbox")) {
				r = R.string.main_widgetInstructionsGoogle;
			}
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(mainCore.main.getString(r)));

		try {
			mainCore.main.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			mainCore.showSingletonDialog(134);
		}
	}
}
