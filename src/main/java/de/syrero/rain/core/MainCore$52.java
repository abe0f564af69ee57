/*
 * Cancel handler for dialog 28. If a clientMessage is held in memory it is dropped. Otherwise the
 * stored global clientMessage is archived as lastClientMessage and cleared.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$52 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$52(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		mainCore.endDialog(28);
		// While an in-memory message exists, the stored preference is left untouched.
		if (mainCore.clientMessage != null) {
			mainCore.clientMessage = null;
		} else {
			SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
			editor.putString("lastClientMessage", mainCore.globalPreferences.getString("clientMessage", null));
			editor.putString("clientMessage", null);
			Util.commit(editor);
		}
		// guard(true, false) runs on both branches.
		mainCore.guard(true, false);
	}
}
