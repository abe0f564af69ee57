/*
 * Cancel listener that only passes id 24 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$56 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$56(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		mainCore.endDialog(24);
	}
}
