/*
 * Handler for dialog 16 that ends it, commits privacyPolicy as false to the global preferences and
 * then finishes the activity, so nothing further runs on this screen.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$44 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$44(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		mainCore.endDialog(16);
		final SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("privacyPolicy", false);
		Util.commit(editor);
		mainCore.main.finish();
	}
}
