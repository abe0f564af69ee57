/*
 * Cancelling dialog 17 ends it and also removes it from the activity, so it is built anew the next
 * time it is shown.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$37 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$37(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		mainCore.endDialog(17);
		mainCore.main.removeDialog(17);
	}
}
