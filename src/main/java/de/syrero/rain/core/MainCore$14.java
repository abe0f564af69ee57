/*
 * Click listener that forwards every click to mainCore.rew(), with no other logic.
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$14 implements View.OnClickListener {
	final MainCore mainCore;

	MainCore$14(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final View v) {
		mainCore.rew();
	}
}
