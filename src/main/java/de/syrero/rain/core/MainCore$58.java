/*
 * Cancel listener that only passes id 25 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$58 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$58(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		mainCore.endDialog(25);
	}
}
