/*
 * Retry handler for dialog 8: ends it, clears loadException so a later load failure can show the
 * dialog again, and resets mapx, or runs init when mapx is null.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$36 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$36(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		mainCore.endDialog(8);
		mainCore.loadException = false;
		if (mainCore.mapx != null) {
			mainCore.mapx.reset();
		} else {
			mainCore.init();
		}
	}
}
