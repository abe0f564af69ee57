/*
 * Handler callback that answers every message by invalidating the overlay at once and ignores the
 * message contents.
 */
package de.syrero.rain.usa;

import android.os.Handler;
import android.os.Message;

class InvalidateHandler implements Handler.Callback {

	final MyOverlay overlay;

	InvalidateHandler(MyOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public boolean handleMessage(Message msg) {
		overlay.invalidate();
		return true;
	}
}
