/*
 * Cancel listener that only passes id 30 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$62 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$62(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		mainCore.endDialog(30);
	}
}
