/*
 * Click listener that ignores the button and only ends dialog 24.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$57 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$57(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		mainCore.endDialog(24);
	}
}
