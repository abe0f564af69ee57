/*
 * Cancel listener that ends dialog 8 through mainCore.endDialog and does nothing else.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$34 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$34(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		mainCore.endDialog(8);
	}
}
