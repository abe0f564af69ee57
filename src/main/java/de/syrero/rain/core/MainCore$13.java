/*
 * Opens one of two singleton dialogs on click: dialog 26 when alarmChecked is set and dialog 25
 * otherwise.
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$13 implements View.OnClickListener {
	final MainCore mainCore;

	MainCore$13(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final View v) {
		if (mainCore.alarmChecked) {
			mainCore.showSingletonDialog(26);
		} else {
			mainCore.showSingletonDialog(25);
		}
	}
}
