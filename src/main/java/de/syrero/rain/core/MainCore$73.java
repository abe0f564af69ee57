/*
 * Click handler that sets widgetHintHowto to true, then shows dialog 136 through
 * showSingletonDialogFirst before ending dialog 135.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$73 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$73(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("widgetHintHowto", true);
		Util.commit(editor);
		mainCore.showSingletonDialogFirst(136);
		mainCore.endDialog(135);
	}
}
