/*
 * Long-click listener that calls mainCore.next() and returns its result as whether the long click
 * was consumed.
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$17 implements View.OnLongClickListener {
	final MainCore mainCore;

	MainCore$17(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public boolean onLongClick(final View v) {
		return mainCore.next();
	}
}
