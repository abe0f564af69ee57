/*
 * Animation loop that moves overlay.index down from animationLength to 1 and then wraps to
 * animationLength. It waits for each frame to finish loading, then publishes the time and requests
 * a redraw. A frame is held 400 ms, and 1600 ms when frame 1 was the one shown. Every exit path
 * clears overlay.animation under animationLock so a new animation can be started.
 */
package de.syrero.rain.usa;

class MyOverlay$AnimationThread extends Thread {

	final MyOverlay overlay;

	private boolean init;

	public MyOverlay$AnimationThread(MyOverlay overlay, boolean init) {
		super("MyOverlay$AnimationThread");

		this.overlay = overlay;
		this.init = init;
	}

	public void run() {

		boolean firstRun = true;
		
		while (!isInterrupted()) {

			long delay;

			try {

				if (firstRun) {
					delay = 0;
					firstRun = false;
				}
				else
					delay = overlay.index == 1 ? 1600 : 400;

				Thread.sleep(delay);
			} catch (InterruptedException e1) {
				synchronized (overlay.animationLock) {
					overlay.animation = null;
				}
				return;
			}

			while (overlay.isLoading(overlay.index))
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					synchronized (overlay.animationLock) {
						overlay.animation = null;
					}
					return;
				}

			// When init is set, there is a single extra one-second pause after the first frame has
			// loaded.
			if (init) {
				init = false;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					synchronized (overlay.animationLock) {
						overlay.animation = null;
					}
					return;
				}
			}

				synchronized (overlay.indexLock) {
					overlay.previousIndex = overlay.index;

					if (overlay.index == 1)
						overlay.index = overlay.animationLength;
					else
						overlay.index--;
				}

			overlay.sendTime();

			overlay.lazyInvalidate();
		}

		synchronized (overlay.animationLock) {
			overlay.animation = null;
		}
	}
}
