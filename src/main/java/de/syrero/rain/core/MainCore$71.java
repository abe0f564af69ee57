/*
 * Cancel handler that sets the global widgetHintHowto flag to true and then ends dialog 135. It
 * saves the same flag as the click handlers for 135.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$71 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$71(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("widgetHintHowto", true);
		Util.commit(editor);
		mainCore.endDialog(135);
	}
}
