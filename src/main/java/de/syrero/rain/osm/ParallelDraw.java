package de.syrero.rain.osm;

import android.graphics.Paint;
import android.graphics.Rect;

import de.syrero.mutil.GeoToolDouble;
import de.syrero.rain.core.util.Util;

import java.util.ArrayList;

class ParallelDraw extends Thread {
	final AnimatedMapView mapView;
	/**
	 * A Boolean object rather than a primitive: each request stores a fresh instance, so run can
	 * tell by identity whether a newer request arrived during a pass.
	 */
	Boolean running = Boolean.FALSE;
	Object runningSync = new Object();
	boolean recycle = false;

	public ParallelDraw(final AnimatedMapView mapView) {
		super("AnimatedMapView$ParallelDraw");

		this.mapView = mapView;
	}

	public void block() {
		synchronized (runningSync) {
			// Returns at once when no pass is active, and wakes every second to recheck the flags;
			// the final notify passes the wake-up on to another waiter.
			while (running && !recycle) {
				try {
					runningSync.wait(1000l);
				} catch (final InterruptedException ie) {
					return;
				}

				if (recycle) {
					return;
				}
			}

			runningSync.notify();
		}
	}

	public boolean isRunning() {
		synchronized (runningSync) {
			return running;
		}
	}

	public void recycle() {
		synchronized (runningSync) {
			recycle = true;

			runningSync.notify();

			if (running) {
				// The interrupt wakes the thread from its wait, or makes a pass in progress skip
				// its invalidate.
				this.interrupt();
			}
		}
	}

	@Override
	public void run() {
		boolean isrecycle;
		synchronized (runningSync) {
			isrecycle = recycle;
		}

		while (!isrecycle) {
			final Paint paint = new Paint(mapView.mPaint);

			Boolean was = null;
			try {
				synchronized (runningSync) {
					// wait until a redraw is requested or the thread is recycled
					while (!running && !recycle) {
						try {
							runningSync.wait(1000l);
						} catch (final InterruptedException ie) {
							return;
						}

						if (recycle) {
							return;
						}
					}

					was = running;
					// Clears any interrupt left over from earlier, so the check after loading only
					// sees requests made during this pass.
					interrupted();
				}

				final Rect full = mapView.full;
				full.left = mapView.getLeft();
				full.top = mapView.getTop();
				full.right = mapView.getRight();
				full.bottom = mapView.getBottom();
				final Rect bounds = mapView.bounds;
				mapView.getLocalVisibleRect(bounds);
				final boolean needLoad;

				boolean needNotify;
				// Unchanged geometry means nothing to load or redraw; otherwise it is stored, so a
				// later setRunning with the same rectangles returns false.
				if (full.equals(mapView.oldFull)
						&& bounds.equals(mapView.oldBounds)) {
					needNotify = false;
					needLoad = false;
				} else {
					needNotify = true;
					needLoad = true;
					mapView.oldFull = new Rect(full);
					mapView.oldBounds.top = bounds.top;
					mapView.oldBounds.bottom = bounds.bottom;
					mapView.oldBounds.left = bounds.left;
					mapView.oldBounds.right = bounds.right;

					mapView.findVisible(full, bounds);

					// Pixel edges become degrees at 111.12 km per degree: longitude counts from
					// -180, and latitude is the inverse Mercator of the Mercator value of
					// GeoToolDouble.REFERENCE[1] minus the pixel offset.
					final ArrayList<String> copyrights = Util
							.getProviderCopyrights(
									mapView.getContext(),
									-180.
											+ bounds.left
											/ (111.12 * mapView.map_pixelPerKm * mapView.map_scale),
									GeoToolDouble
											.inverseMercator(GeoToolDouble
													.mercator(GeoToolDouble.REFERENCE[1])
													- bounds.top
													/ (111.12 * mapView.map_pixelPerKm * mapView.map_scale)),
									-180.
											+ bounds.right
											/ (111.12 * mapView.map_pixelPerKm * mapView.map_scale),
									GeoToolDouble
											.inverseMercator(GeoToolDouble
													.mercator(GeoToolDouble.REFERENCE[1])
													- bounds.bottom
													/ (111.12 * mapView.map_pixelPerKm * mapView.map_scale)));

					if (copyrights.size() != mapView.copyrights.size()
							|| !copyrights.equals(mapView.copyrights)) {
						mapView.copyrights = copyrights;
						final String copyright = mapView.osmCopyright
								+ Util.getSource(mapView.getContext(),
										copyrights, mapView.separator);
						mapView.copyrightHolderSetter.setCopyright(copyright);
						mapView.loadHandler.post(mapView.copyrightHolderSetter);
					}
				}

				synchronized (mapView.tiles) {

					if (needLoad) {
						mapView.load();
					}
				}

				// A new request interrupts the thread during a pass, so the invalidate is skipped
				// because another pass follows.
				if (!interrupted()) {

					if (needNotify) {
						mapView.lazyInvalidate();
					}
				}

			} finally {
				synchronized (runningSync) {
					// Clears the flag only if no newer request replaced the Boolean object;
					// otherwise running stays true and the loop draws again.
					if (running == was) {
						running = Boolean.FALSE;
					}

					isrecycle = recycle;

					this.interrupted();
					runningSync.notify();
				}
			}
		}
	}

	public boolean setRunning() {
		synchronized (runningSync) {
			final Rect full = new Rect(mapView.full);
			full.left = mapView.getLeft();
			full.top = mapView.getTop();
			full.right = mapView.getRight();
			full.bottom = mapView.getBottom();
			final Rect bounds = new Rect(mapView.bounds);
			mapView.getLocalVisibleRect(bounds);
			if (full.equals(mapView.oldFull)
					&& bounds.equals(mapView.oldBounds)) {
				return false;
			} else {
				final boolean was = running;

				// A new instance, never the cached TRUE, so the identity check in run detects this
				// request.
				running = new Boolean(true);
				runningSync.notify();

				if (was) {
					this.interrupt();
				}

				return true;
			}
		}
	}
}
