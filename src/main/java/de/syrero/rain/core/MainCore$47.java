/*
 * Cancel listener that only passes id 18 to MainCore's endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$47 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$47(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog) {
		this.mainCore.endDialog(18);
	}
}
