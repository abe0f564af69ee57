/*
 * Cancel listener that only passes id 26 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$60 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$60(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		mainCore.endDialog(26);
	}
}
