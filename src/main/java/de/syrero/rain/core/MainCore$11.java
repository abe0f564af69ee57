/*
 * Stops held zooming when the centre D-pad or Enter key is released, clearing both long-press
 * flags so the zoom runnable stops reposting itself.
 */
package de.syrero.rain.core;

import android.view.KeyEvent;
import android.view.View;

class MainCore$11 implements View.OnKeyListener {
	final MainCore mainCore;

	MainCore$11(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER) {
				mainCore.zoomLong_plus = false;
				mainCore.zoomLong_minus = false;
			}
		}
		// Returning false leaves the key event to the view's normal handling.
		return false;
	}
}
