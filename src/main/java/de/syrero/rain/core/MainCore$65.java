/*
 * Cancel listener that only passes id 31 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$65 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$65(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog2) {
		mainCore.endDialog(31);
	}
}
