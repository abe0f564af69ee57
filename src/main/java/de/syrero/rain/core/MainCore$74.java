/*
 * Cancel listener that only passes id 136 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$74 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$74(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog2) {
		mainCore.endDialog(136);
	}
}
