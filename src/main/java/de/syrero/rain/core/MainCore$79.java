/*
 * Click listener that ignores the button and only ends dialog 138.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$79 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$79(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog2, int id) {
		mainCore.endDialog(138);
	}
}
