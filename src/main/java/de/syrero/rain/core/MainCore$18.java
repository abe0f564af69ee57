/*
 * Click listener that forwards every click to mainCore.toggleAnimation().
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$18 implements View.OnClickListener {
	final MainCore mainCore;

	MainCore$18(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final View v) {
		mainCore.toggleAnimation();
	}
}
