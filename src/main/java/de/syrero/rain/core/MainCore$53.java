/*
 * Click handler for dialog 28 with the same logic as its cancel handler. It drops an in-memory
 * clientMessage, or else archives the stored one as lastClientMessage and clears it.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$53 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$53(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		mainCore.endDialog(28);
		if (mainCore.clientMessage != null) {
			mainCore.clientMessage = null;
		} else {
			SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
			editor.putString("lastClientMessage", mainCore.globalPreferences.getString("clientMessage", null));
			editor.putString("clientMessage", null);
			Util.commit(editor);
		}
		// guard(true, false) follows on either branch.
		mainCore.guard(true, false);
	}
}
