/*
 * Button handler that ends dialog 8 through mainCore.endDialog and does nothing else.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$35 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$35(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		mainCore.endDialog(8);
	}
}
