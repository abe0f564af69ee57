package de.syrero.rain.osm;

/**
 * Steps the frame index down from animationLength to 1 and wraps around. It clears
 * mapView.animation on every way out.
 */
class AnimatedMapView$AnimationThread extends Thread {
	final AnimatedMapView mapView;
	private boolean init;

	public AnimatedMapView$AnimationThread(AnimatedMapView mapView, final boolean init) {
		super("AnimatedMapView$AnimationThread");

		this.mapView = mapView;
		this.init = init;
	}

	@Override
	public void run() {
		boolean first = true;

		while (!isInterrupted()) {
			long time = 0;

			try {
				// The first frame shows at once. Index 1 holds for 1600 ms and other frames for
				// 400 ms.
				if (!first) {
					if (mapView.index == 1)
						time = 1600;
					else
						time = 400;
				} else {
					first = false;
				}

				Thread.sleep(time);
			} catch (InterruptedException ex) {
				synchronized (mapView.animationLock) {
					mapView.animation = null;
				}

				return;
			}

			// Does not advance while the current frame is still loading, so a frame is never
			// skipped.
			while (mapView.isLoading(mapView.index)) {
				try {
					Thread.sleep(400);
				} catch (InterruptedException ex) {
					synchronized (mapView.animationLock) {
						mapView.animation = null;
					}

					return;
				}
			}

			// Only the first pass with init set adds a one-second pause before the first step.
			if (init) {
				init = false;

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					synchronized (mapView.animationLock) {
						mapView.animation = null;
					}

					return;
				}
			}

			// previousIndex and index change together under indexLock, so readers never see only
			// one of them updated.
			synchronized (mapView.indexLock) {
				mapView.previousIndex = mapView.index;
				if (mapView.index == 1) {
					mapView.index = mapView.animationLength;
				} else {
					mapView.index--;
				}
			}
			mapView.sendTime();
			mapView.lazyInvalidate();
		}
		synchronized (mapView.animationLock) {
			mapView.animation = null;
		}
	}
}
