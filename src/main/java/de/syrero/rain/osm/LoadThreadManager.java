package de.syrero.rain.osm;

import de.syrero.rain.core.util.CachedLoader;

/**
 * Supervisor thread that runs every 2 s until interrupted, the sleep is interrupted, or the view
 * has stayed hidden too long.
 */
class LoadThreadManager extends Thread {
	final AnimatedMapView mapView;
	/**
	 * Sticky flag, because sleep clears the thread's interrupt status when it throws.
	 */
	private boolean interrupted = false;

	LoadThreadManager(AnimatedMapView view, String s) {
		super(s);
		this.mapView = view;
	}

	@Override
	public void interrupt() {
		super.interrupt();
		interrupted = true;
	}

	@Override
	public boolean isInterrupted() {
		return interrupted || super.isInterrupted();
	}

	@Override
	public void run() {
		long time = System.currentTimeMillis();
		long time2;

		int noView = 0;

		while (!isInterrupted()) {
			// Difference between the wanted and the running number of load threads
			int n = CachedLoader.getNumberOfThreads(mapView.getContext())
					- AnimatedMapView.numberOfThreads.get();

			// Lock loadThreads so the list is not changed by exiting load threads while it is
			// resized.
			synchronized (mapView.loadThreads) {
				if (n > 0) {
					for (int i = 0; i < n; i++) {
						// The new thread raises numberOfThreads in its constructor, so the next
						// pass already counts it.
						AnimatedMapView.LoadThread2 thread = new AnimatedMapView.LoadThread2(
								mapView, mapView.loadThreads.size(), false);

						mapView.loadThreads.add(thread);

						thread.start();
					}
				} else if (n < 0) {
					n = -n;
					int k = mapView.loadThreads.size() - 1;
					int count = 0;

					// Walks from the newest thread backwards. Map-exclusive threads are never
					// stopped. Alive threads that are already interrupted still count, so they are
					// not replaced twice.
					while (k >= 0 && n > count) {
						AnimatedMapView.LoadThread2 thread = mapView.loadThreads
								.get(k);

						if (!thread.mapExclusive && thread.isAlive()) {
							count++;

							if (!thread.isInterrupted())
								thread.interrupt();
						}
						k--;
					}
				}
			}

			time2 = System.currentTimeMillis();

			// For example, intervalInMins = 5 triggers a refresh once more than 300000 ms have
			// passed.
			if ((time2 - time) > 60000 * mapView.intervalInMins) {
				mapView.refresh();

				time = time2;
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				break;
			}

			synchronized (mapView.tiles) {
				if (mapView.fresh && mapView.initialLoad) {
					mapView.fresh = false;
				}
			}

			// noView is reset whenever the view is shown. After more than 10 hidden checks in a row
			// (about 22 s of 2 s sleeps) the view is recycled and this thread ends.
			if (!mapView.isShown()) {
				noView++;
			} else {
				noView = 0;
			}
			if (noView > 10) {
				mapView.recycle();

				break;
			}
		}
	}
}
