/*
 * Click handler that shows dialog 32 via showSingletonDialogFirst and then ends dialog 31.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$66 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$66(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog2, int id) {
		mainCore.showSingletonDialogFirst(32);
		mainCore.endDialog(31);
	}
}
