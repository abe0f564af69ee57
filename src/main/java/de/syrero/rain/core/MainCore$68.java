/*
 * Click handler that shows dialog 33 via showSingletonDialogFirst and then ends dialog 32.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$68 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$68(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog2, int id) {
		mainCore.showSingletonDialogFirst(33);
		mainCore.endDialog(32);
	}
}
