/*
 * Click handler that sets the global widgetHintHowto flag to true and then ends dialog 135. This
 * matches the cancel path for the same dialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$72 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$72(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("widgetHintHowto", true);
		Util.commit(editor);
		mainCore.endDialog(135);
	}
}
