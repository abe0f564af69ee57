/*
 * Cancel listener that ends dialog 67 through mainCore.endDialog and does nothing else.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$31 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$31(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		mainCore.endDialog(67);
	}
}
