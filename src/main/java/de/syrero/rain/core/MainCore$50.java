/*
 * Cancel handler for dialog 19. It records the stored serverMessage as lastServerMessage, and
 * clears the message only when the serverMessageOnce flag is set.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

import de.syrero.rain.core.util.Util;

class MainCore$50 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$50(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		mainCore.endDialog(19);
		mainCore.editor.putString("lastServerMessage", mainCore.preferences.getString("serverMessage", null));
		// The flag defaults to false. Without it, serverMessage stays stored and only
		// lastServerMessage changes.
		if (mainCore.preferences.getBoolean("serverMessageOnce", false)) {
			mainCore.editor.putBoolean("serverMessageOnce", false);
			mainCore.editor.putString("serverMessage", null);
		}
		Util.commit(mainCore.editor);
	}
}
