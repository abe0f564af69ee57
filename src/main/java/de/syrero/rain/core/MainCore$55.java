/*
 * Click handler for dialog 28 that moves the global clientMessage into lastClientMessage and
 * clears it. It then closes the main activity.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$55 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$55(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		mainCore.endDialog(28);
		SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putString("lastClientMessage", mainCore.globalPreferences.getString("clientMessage", null));
		editor.putString("clientMessage", null);
		Util.commit(editor);
		// The activity is finished last, after the editor commit call.
		mainCore.main.finish();
	}
}
