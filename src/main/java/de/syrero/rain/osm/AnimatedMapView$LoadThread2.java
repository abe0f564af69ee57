package de.syrero.rain.osm;

import android.util.Log;

import de.syrero.mutil.XYObject;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.CachedLoader$CachedBitmap;
import de.syrero.rain.core.util.Util;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Worker that takes tile requests from loadObjects, loads them and stores the bitmap in the
 * matching map object.
 */
class AnimatedMapView$LoadThread2 extends Thread {
	final AnimatedMapView mapView;
	/**
	 * Sticky flag, because wait and sleep clear the thread's interrupt status when they throw.
	 */
	private boolean interrupted = false;
	boolean mapExclusive = false;

	public AnimatedMapView$LoadThread2(AnimatedMapView mapView, final int number,
									   final boolean mapExclusive) {
		super("AnimatedMapView$LoadThread" + number);
		this.mapView = mapView;
		this.mapExclusive = mapExclusive;

		// Map-exclusive threads run at priority 3 and the others at 2.
		if (mapExclusive)
			setPriority(Thread.NORM_PRIORITY - 2);
		else
			setPriority(Thread.MIN_PRIORITY + 1);

		// Counted here, before start, and uncounted in the finally block of run.
		AnimatedMapView.numberOfThreads.incrementAndGet();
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
		try {
			final CachedLoader cachedLoader = mapView.getCachedLoader();
			final DateFormat timeFormat = Util.getServerTimeFormat();
			CachedLoader$CachedBitmap bitmap = null;
			AnimatedMapView$LoadObject loadObject;

			while (!isInterrupted()) {
				synchronized (mapView.loadObjects) {
					try {
						// Map-exclusive threads only take base map tiles (index 0).
						while (mapView.loadObjects.size() == 0
								|| (mapExclusive && mapView.loadObjects.get(0).index != 0)) {
							try {
								// The timeout lets the recycled flag be checked at least every 2
								// s. A map-exclusive thread looks only at the head of the queue.
								mapView.loadObjects.wait(2000);
							} catch (final InterruptedException ex) {
								return;
							}

							if (mapView.recycled)
								return;
						}

						loadObject = mapView.loadObjects.remove(0);
					} finally {
						// Wakes other waiters after the queue changes, for example a map-exclusive
						// thread waiting on a non-base head.
						mapView.loadObjects.notifyAll();
					}
				}

				bitmap = null;

				final AnimatedMapView$MapObject mapObject = mapView.get(
						new XYObject(loadObject.x, loadObject.y), loadObject.index);

				if (mapObject == null) {
					mapView.sendLoadHandler(-1, 0);

					continue;
				}

				int loadExceptions;
				boolean fresh;

				// fresh is used by one load only and then cleared.
				synchronized (mapObject) {
					loadExceptions = mapObject.loadExceptions;

					fresh = mapObject.fresh;

					if (mapObject.fresh)
						mapObject.fresh = false;
				}

				if (loadExceptions > 0) {
					try {
						// Back-off before retrying a tile that has failed before.
						Thread.sleep(500);
					} catch (final InterruptedException ex) {
						synchronized (mapObject) {
							if (mapObject.bitmap != null) {
								mapObject.bitmap.recycle();
								mapObject.bitmap = null;
							}
							mapObject.loading = false;
						}

						mapView.sendLoadHandler(-1, loadExceptions);

						break;
					}
				}

				URL url = null;
				long t = 0;

				try {
					t = System.currentTimeMillis();

					if (loadObject.index == 0) {
						// The base map URL is built from mapPrefix and the zoom.
						url = new URL("http://osm.radar-tiles.example/rain/g2/"
								+ mapView.mapPrefix + loadObject.realZoom
								+ "/" + loadObject.x + "/" + loadObject.y
								+ ".png");
					} else if (loadObject.index == 1) {
						// Folders group tiles 8 by 8. For example, x = 17 and y = 9 give
						// 2_1/17_9.png.
						url = new URL(
								"http://images.radar-tiles.example/rain/g2/z"
										+ loadObject.realZoom + "/"
										+ (loadObject.x / 8) + "_"
										+ (loadObject.y / 8) + "/"
										+ loadObject.x + "_" + loadObject.y
										+ ".png");
					} else {
						Calendar now = null;
						synchronized (mapView.latestSync) {
							// A clone, so the add below leaves the shared latest untouched.
							if (mapView.latest != null)
								now = (Calendar) mapView.latest.clone();
						}
						// Older frames need latest, which only an index-1 load sets. The request
						// is queued again and retried after 250 ms.
						if (now == null) {
							synchronized (mapView.loadObjects) {
								mapView.loadObjects.add(loadObject);
								mapView.loadObjects.notifyAll();
							}

							try {
								Thread.sleep(250);
							} catch (final InterruptedException ex) {
								synchronized (mapObject) {
									if (mapObject.bitmap != null) {
										mapObject.bitmap.recycle();
										mapObject.bitmap = null;
									}
									mapObject.loading = false;
								}
								mapView.sendLoadHandler(-1, loadExceptions);
								break;
							}

							continue;
						}
						// For example, interval 5, rate 2 and index 3 give 20 minutes before
						// latest.
						now.add(Calendar.MINUTE, -mapView.intervalInMins
								* (loadObject.index - 1)
								* mapView.animationRate);
						String time = timeFormat.format(now.getTime());

						url = new URL(
								"http://images.radar-tiles.example/rain/g2/z"
										+ loadObject.realZoom + "/"
										+ (loadObject.x / 8) + "_"
										+ (loadObject.y / 8) + "/"
										+ loadObject.x + "_" + loadObject.y
										+ "_" + time + ".png");
					}

					bitmap = cachedLoader.getBitmap(url,
							loadObject.sampleSize, loadObject.realZoom,
							loadObject.index, fresh, mapView.hd);

					if (loadObject.index == 1 && bitmap.lastModified != null) {
						int m = bitmap.lastModified.get(Calendar.MINUTE);

						// Rounds down to the interval. Minute 37 with interval 5 becomes 35.
						if ((m % mapView.intervalInMins) != 0)
							bitmap.lastModified.add(Calendar.MINUTE,
									-(m % mapView.intervalInMins));

						synchronized (mapView.latestSync) {
							if (mapView.latest == null
									|| bitmap.lastModified
									.after(mapView.latest)) {
								mapView.latest = bitmap.lastModified;

								if (!mapView.timeAgo) {
									Calendar cal = (Calendar) mapView.latest
											.clone();
									cal.add(Calendar.MINUTE,
											-mapView.intervalInMins);
									// With latest at minute 35, interval 5 and rate 2, the labels
									// are for minutes 30, 20, 10 and so on.
									for (int i = 0; i < mapView.animationLength; i++) {
										mapView.times[i] = mapView.prettyTimeFormat
												.format(cal.getTime());
										cal.add(Calendar.MINUTE,
												-mapView.intervalInMins
														* mapView.animationRate);
									}
									mapView.sendTime();
								}
							}
						}
					}

					bitmap.lastModified = null;

					// An interrupted thread throws away its result and resets the tile, so the
					// tile can be requested again.
					if (isInterrupted()) {
						if (bitmap != null)
							bitmap.recycle();
						synchronized (mapObject) {
							if (mapObject.bitmap != null) {
								mapObject.bitmap.recycle();
								mapObject.bitmap = null;
							}
							mapObject.loading = false;
						}
						mapView.sendLoadHandler(-1, loadExceptions);
						break;
					}
				} catch (IOException ex) {
					loadExceptions++;
				} catch (final Exception ex) {

					Throwable ex2 = ex;
					// Walks the cause chain, so an OutOfMemoryError wrapped in another exception
					// is still reported.
					while ((ex2 = ex2.getCause()) != null) {
						if (ex2 != null && ex2 instanceof OutOfMemoryError) {
							mapView.sendLoadHandlerOutOfMemory();

							break;
						}
					}

					Log.w("RainAlarm", "x " + loadObject.x + " y "
									+ loadObject.y + " z " + loadObject.index,
							ex);

					loadExceptions++;
				}

				boolean recycle = false;
				synchronized (mapObject) {
					recycle = !mapObject.loading;
				}

				// The tile was removed or abandoned during the load, so the bitmap is dropped.
				if (mapView.get(new XYObject(loadObject.x, loadObject.y), loadObject.index) == null
						|| recycle) {
					if (bitmap != null)
						bitmap.recycle();
					synchronized (mapObject) {
						if (mapObject.bitmap != null) {
							mapObject.bitmap.recycle();
							mapObject.bitmap = null;
						}
						mapObject.loading = false;
					}
					mapView.sendLoadHandler(-1, loadExceptions);
					continue;
				}

				// True only if this attempt failed.
				boolean changed = mapObject.loadExceptions < loadExceptions;

				synchronized (mapObject) {
					mapObject.loading = false;
					if (mapObject.bitmap != null && bitmap != null
							&& bitmap.bitmap != null)
						mapObject.bitmap.recycle();
					if (bitmap != null && bitmap.bitmap != null)
						mapObject.bitmap = bitmap;
					mapObject.loadExceptions = loadExceptions;
				}

				if (changed) {
					// Retry a failed tile up to three times
					if (loadExceptions < 4) {
						synchronized (mapView.loadObjects) {
							mapView.loadObjects.add(loadObject);
							mapView.loadObjects.notifyAll();
						}

						// Code 0 while the tile is queued again, -1 once it is finished.
						mapView.sendLoadHandler(0, loadExceptions);
					} else {
						mapView.sendLoadHandler(-1, loadExceptions);
					}

					continue;
				}

				boolean draw = false;

				synchronized (mapView.indexLock) {
					// Only base tiles or the frame currently shown need a redraw.
					if (bitmap != null
							&& (loadObject.index == 0 || mapView.index == loadObject.index))
						draw = true;
				}

				if (draw)
					mapView.lazyInvalidate();

				mapView.sendLoadHandler(-1, loadExceptions);
			}

		} finally {
			// Runs on every exit, so the supervisor's count and list stay accurate.
			AnimatedMapView.numberOfThreads.decrementAndGet();
			synchronized (mapView.loadThreads) {
				mapView.loadThreads.remove(this);
			}
		}
	}
}
