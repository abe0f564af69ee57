/*
 * Button handler for dialog 2 that commits widgetHint as true to the global preferences and then
 * ends the dialog, the same as cancelling it.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$23 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$23(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("widgetHint", true);
		Util.commit(editor);

		mainCore.endDialog(2);
	}
}
