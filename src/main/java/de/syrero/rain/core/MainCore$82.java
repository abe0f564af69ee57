/*
 * Cancel listener that only passes id 134 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$82 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$82(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		mainCore.endDialog(134);
	}
}
