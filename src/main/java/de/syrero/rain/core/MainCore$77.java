/*
 * Click handler that stores externalStorageHint as true in global preferences and ends dialog 137.
 * Cancelling 137 ends it without saving that flag.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$77 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$77(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int id) {
		SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("externalStorageHint", true);
		Util.commit(editor);
		mainCore.endDialog(137);
	}
}
