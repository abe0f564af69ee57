/*
 * Cancel listener that only passes id 138 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$78 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$78(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog2) {
		mainCore.endDialog(138);
	}
}
