/*
 * Button handler that ends dialog 12 and then finishes the activity held in mainCore.main.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$41 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$41(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		mainCore.endDialog(12);
		mainCore.main.finish();
	}
}
