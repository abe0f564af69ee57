/*
 * When dialog 2 is cancelled, commits widgetHint as true to the global preferences and then ends
 * dialog 2 through endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$22 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$22(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		final SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("widgetHint", true);
		Util.commit(editor);

		mainCore.endDialog(2);
	}
}
