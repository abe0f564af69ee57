/*
 * Click listener that ignores the button and only ends dialog 33.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$70 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$70(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog2, int id) {
		mainCore.endDialog(33);
	}
}
