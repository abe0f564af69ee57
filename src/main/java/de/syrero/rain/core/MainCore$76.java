/*
 * Cancel listener that only passes id 137 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$76 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$76(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		mainCore.endDialog(137);
	}
}
