/*
 * Starts held zooming: a long press on either zoom button sets that button's flag and posts
 * zoomHandlerR, which keeps zooming until a release clears the flag.
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$10 implements View.OnLongClickListener {
	final MainCore mainCore;

	MainCore$10(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public boolean onLongClick(final View v) {
		if (v == mainCore.zoomInB) {
			mainCore.zoomLong_plus = true;
			mainCore.zoomHandler.post(mainCore.zoomHandlerR);
		} else if (v == mainCore.zoomOutB) {
			mainCore.zoomLong_minus = true;
			mainCore.zoomHandler.post(mainCore.zoomHandlerR);
		}
		return true;
	}
}
