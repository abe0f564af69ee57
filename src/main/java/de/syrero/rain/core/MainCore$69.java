/*
 * Cancel listener that only passes id 33 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$69 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$69(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog2) {
		mainCore.endDialog(33);
	}
}
