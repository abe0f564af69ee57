/*
 * Toggles the moving state when the centre D-pad or Enter key goes down, passing the negation of
 * mainCore.moving to setMoving.
 */
package de.syrero.rain.core;

import android.view.KeyEvent;
import android.view.View;

class MainCore$19 implements View.OnKeyListener {
	final MainCore mainCore;

	MainCore$19(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean result = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			final int c = event.getKeyCode();
			if (c == KeyEvent.KEYCODE_DPAD_CENTER || c == KeyEvent.KEYCODE_ENTER) {
				mainCore.setMoving(!mainCore.moving);
				result = true;
			}
		}

		// Only those two keys on key-down are consumed; other keys and key-up events return false.
		return result;
	}
}
