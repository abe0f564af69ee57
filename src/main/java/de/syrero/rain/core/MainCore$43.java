/*
 * Button handler for dialog 14 that commits widgetHintInstances as true to the global preferences
 * before ending the dialog; cancelling it does the same.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$43 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$43(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("widgetHintInstances", true);
		Util.commit(editor);

		mainCore.endDialog(14);
	}
}
