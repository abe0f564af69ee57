/*
 * Cancel listener that only passes id 140 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$80 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$80(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog2) {
		mainCore.endDialog(140);
	}
}
