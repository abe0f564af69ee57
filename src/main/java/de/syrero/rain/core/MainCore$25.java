/*
 * Cancel listener that ends dialog 6 through mainCore.endDialog and does nothing else.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$25 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$25(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		mainCore.endDialog(6);
	}
}
