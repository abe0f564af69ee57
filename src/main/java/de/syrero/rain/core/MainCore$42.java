/*
 * Cancelling dialog 14 commits widgetHintInstances as true to the global preferences and then ends
 * the dialog, the same as its button handler.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$42 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$42(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		final SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("widgetHintInstances", true);
		Util.commit(editor);

		mainCore.endDialog(14);
	}
}
