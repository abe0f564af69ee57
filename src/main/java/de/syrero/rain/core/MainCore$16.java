/*
 * Click listener that forwards every click to mainCore.ff(), with no other logic.
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$16 implements View.OnClickListener {
	final MainCore mainCore;

	MainCore$16(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final View v) {
		mainCore.ff();
	}
}
