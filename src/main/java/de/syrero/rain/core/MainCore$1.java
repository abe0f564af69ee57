/*
 * Repeats a zoom step while a zoom button stays held, rescheduling itself on mainCore.zoomHandler
 * every 750 ms until the matching long-press flag is cleared.
 */
package de.syrero.rain.core;

class MainCore$1 implements Runnable {
	final MainCore mainCore;

	MainCore$1(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void run() {
		if (mainCore.zoomLong_plus) {
			if (mainCore.zoomInB.isEnabled()) {
				mainCore.imain.onZoom(true);
				mainCore.zoomHandler.postDelayed(this, 750);
			} else {
				// A disabled button ends the repeat by clearing its flag and its pressed state, so
				// no further post is made.
				mainCore.zoomInB.setPressed(false);
				mainCore.zoomLong_plus = false;
			}
		} else if (mainCore.zoomLong_minus) {
			if (mainCore.zoomOutB.isEnabled()) {
				mainCore.imain.onZoom(false);
				mainCore.zoomHandler.postDelayed(this, 750);
			} else {
				mainCore.zoomOutB.setPressed(false);
				mainCore.zoomLong_minus = false;
			}
		}
	}
}
