/*
 * Stops held zooming on a touch release or cancel by clearing both long-press flags, which the
 * zoom runnable checks before each repeat.
 */
package de.syrero.rain.core;

import android.view.MotionEvent;
import android.view.View;

class MainCore$12 implements View.OnTouchListener {
	final MainCore mainCore;

	MainCore$12(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_UP) {
			mainCore.zoomLong_plus = false;
			mainCore.zoomLong_minus = false;
		}
		// False lets the view go on handling the touch itself.
		return false;
	}
}
