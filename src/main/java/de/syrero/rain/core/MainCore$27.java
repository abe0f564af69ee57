/*
 * Button handler that ends dialog 6 and then commits ignoreLocation as true to the global
 * preferences, so later readers of that key see the choice.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$27 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$27(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		mainCore.endDialog(6);
		final SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("ignoreLocation", true);
		Util.commit(editor);
	}
}
