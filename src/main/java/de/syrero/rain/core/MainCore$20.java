/*
 * Click listener that flips the moving state by passing the negation of mainCore.moving to
 * setMoving.
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$20 implements View.OnClickListener {
	final MainCore mainCore;

	MainCore$20(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final View v) {
		mainCore.setMoving(!mainCore.moving);
	}
}
