/*
 * Handler for dialog 16 that ends it, saves privacyPolicy as true with the checkbox state as
 * googleAnalytics, calls guard and then shows dialog 30 first.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$45 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$45(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		mainCore.endDialog(16);

		// The checkbox is copied into trackingEnabled as well as into the preferences, so the
		// field and the stored value agree.
		mainCore.trackingEnabled = mainCore.privacyPolicyCheckBox.isChecked();
		final SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("privacyPolicy", true);
		editor.putBoolean("googleAnalytics", mainCore.trackingEnabled);
		Util.commit(editor);

		mainCore.guard(false, false);

		mainCore.showSingletonDialogFirst(30);
	}
}
