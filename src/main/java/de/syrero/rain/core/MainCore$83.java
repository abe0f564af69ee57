/*
 * Click listener that ignores the button and only ends dialog 134.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$83 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$83(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int id) {
		mainCore.endDialog(134);
	}
}
