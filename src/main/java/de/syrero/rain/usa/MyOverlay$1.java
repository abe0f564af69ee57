/*
 * Handler callback that answers every message by asking the overlay for a lazy redraw and ignores
 * the message contents.
 */
package de.syrero.rain.usa;

import android.os.Handler;
import android.os.Message;

class LazyInvalidateHandler implements Handler.Callback {

	final MyOverlay overlay;

	LazyInvalidateHandler(MyOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public boolean handleMessage(Message msg) {
		overlay.lazyInvalidate();
		return true;
	}
}
