/*
 * Click listener that ignores which button was pressed and only ends dialog 18.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$48 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$48(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		mainCore.endDialog(18);
	}
}
