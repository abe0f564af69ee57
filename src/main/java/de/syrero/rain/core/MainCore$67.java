/*
 * Cancel listener that only passes id 32 to endDialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$67 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$67(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog2) {
		mainCore.endDialog(32);
	}
}
