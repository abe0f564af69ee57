/*
 * Click handler that shows dialog 31 through showSingletonDialogFirst before ending dialog 30.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$63 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$63(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		mainCore.showSingletonDialogFirst(31);
		mainCore.endDialog(30);
	}
}
