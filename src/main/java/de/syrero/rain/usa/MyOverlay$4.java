/*
 * Supervisor thread for the overlay that wakes every two seconds. Each round it decides whether
 * map tiles should load, and grows or shrinks the pool of load threads to the count CachedLoader
 * reports. It also triggers a periodic refresh, clears the overlay's fresh flag after the initial
 * load, and stops once the view has stayed hidden too long. Threads are added and interrupted
 * while holding loadThreads, the list that load threads remove themselves from.
 */
package de.syrero.rain.usa;

import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.Util;

class MapWatcherThread extends Thread {

	final MyOverlay overlay;

	private boolean reload = false;

	MapWatcherThread(MyOverlay overlay, String name) {
		super(name);
		this.overlay = overlay;
	}

	@Override
	public void interrupt() {
		super.interrupt();

		// The sticky flag keeps the loop ending even if the thread's interrupt status is cleared
		// later.
		reload = true;
	}

	@Override
	public boolean isInterrupted() {
		return reload || super.isInterrupted();
	}

	public void run() {
		int paused = 0;
		long lastTime = System.currentTimeMillis();

		while (!isInterrupted()) {
			// Tiles load when the map is shown, or when the device is plugged in and on a local
			// connection.
			boolean loadMap = overlay.showMap
					|| (Util.isPlugged(overlay.context) && Util.isLocalConnection(overlay.context));
			overlay.loadMap.set(loadMap);

			int numberOfThreads = CachedLoader.getNumberOfThreads(overlay.context);
			int threadsDiff = numberOfThreads - MyOverlay.numberOfThreads.get();
			synchronized (overlay.loadThreads) {
				if (threadsDiff > 0) {
					for (int i = 0; i < threadsDiff; i++) {

						MyOverlay$LoadThread2 loadThread = new MyOverlay$LoadThread2(overlay, overlay.loadThreads.size(), false);
						overlay.loadThreads.add(loadThread);
						loadThread.start();
					}
				} else if (threadsDiff < 0) {

					// Shrinking walks back from the newest thread and counts only live threads
					// that are not map-exclusive, including ones already interrupted. For example,
					// with five running and three wanted, the last two eligible threads are
					// interrupted.
					threadsDiff = -threadsDiff;

					int j = 0;
					int i = overlay.loadThreads.size() - 1;
					while (i >= 0 && threadsDiff > j) {

						MyOverlay$LoadThread2 thread = (MyOverlay$LoadThread2) overlay.loadThreads.get(i);
						if (!thread.mapExclusive && thread.isAlive()) {

							j++;
							
							if (!thread.isInterrupted()) {
								thread.interrupt();
							}
						}

						i--;
					}
				}
			}

			long curTime = System.currentTimeMillis();
			// With intervalInMins 5, the refresh fires once more than 300000 ms have passed since
			// the previous one.
			if (curTime - lastTime > 60000 * overlay.intervalInMins) {
				overlay.refresh();

				lastTime = curTime;
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				break;
			}

			synchronized (overlay.tiles) {

				if (overlay.fresh && overlay.initialLoad) {
					overlay.fresh = false;
				}
			}

			if (overlay.parent == null || !overlay.parent.isShown()) {
				paused++;
			} else {
				paused = 0;
			}

			// paused resets while the map is shown, so eleven hidden rounds in a row
			// recycle the overlay and end this thread.
			if (paused > 10) {
				overlay.recycle();
				break;
			}
		}
	}
}
