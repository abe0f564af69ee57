/*
 * Worker that takes tile requests from the overlay's shared loadObjects queue and builds the tile
 * URL from the frame index. It fetches the bitmap through CachedLoader, stores it on the matching
 * MapObject and reports progress through sendLoadHandler. Frame 1 responses also advance
 * overlay.latest, from which the time labels and the URLs of older frames are derived. Failures
 * are counted on the MapObject and requeued while fewer than four are recorded. The constructor
 * increments MyOverlay.numberOfThreads, and the end of run decrements it and removes the thread
 * from loadThreads.
 */
package de.syrero.rain.usa;

import android.util.Log;

import de.syrero.mutil.XYObject;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.CachedLoader.CachedBitmap;
import de.syrero.rain.core.util.Util;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;

class MyOverlay$LoadThread2 extends Thread {

	final MyOverlay overlay;

	private boolean interrupted = false;

	/**
	 * A map-exclusive thread only takes frame 0 requests from the head of the queue, and the
	 * supervisor never interrupts it when shrinking the pool.
	 */
	boolean mapExclusive = false;

	/**
	 * The load in progress, or one the supervisor hands to this waiting thread; null when idle.
	 */
	volatile MyOverlay$LoadObject loadObject;

	public MyOverlay$LoadThread2(MyOverlay overlay, int num, boolean mapExclusive) {
		super("MyOverlay$LoadThread" + num);
		this.overlay = overlay;

		this.mapExclusive = mapExclusive;

		// Priorities sit just above the minimum: MIN+4 on one core, otherwise map-exclusive
		// threads get one step more than ordinary ones (MIN+3 against MIN+2 on two cores, MIN+2
		// against MIN+1 on more).
		int cores = CachedLoader.getNumCores();
		if (cores == 1)
			setPriority(Thread.MIN_PRIORITY + 4);
		else if (cores == 2 && mapExclusive)
			setPriority(Thread.MIN_PRIORITY + 3);
		else if (cores == 2)
			setPriority(Thread.MIN_PRIORITY + 2);
		else if (mapExclusive)
			setPriority(Thread.MIN_PRIORITY + 2);
		else
			setPriority(Thread.MIN_PRIORITY + 1);

		MyOverlay.numberOfThreads.incrementAndGet();
	}

	@Override
	public void interrupt() {
		super.interrupt();

		interrupted = true;
	}

	@Override
	public boolean isInterrupted() {
		// The sticky flag keeps this thread reporting interrupted even if its interrupt status is
		// cleared later.
		return interrupted || super.isInterrupted();
	}

	public void run() {
		MyOverlay$LoadObject loadObj;
		CachedBitmap bitmap;
		int errors;
		MyOverlay$MapObject mapObject;
		boolean live;
		boolean forceLoad;

		try {
			CachedLoader cachedLoader = overlay.getCachedLoader();

			DateFormat sdf = Util.getServerTimeFormat();

			while (!isInterrupted()) {
				// Clearing the field marks this thread idle, so any request placed here afterwards
				// is picked up in the loop below.
				loadObject = null;

				synchronized (overlay.loadObjects) {
					try {
						while (true) {
							try {
								// A request placed directly in loadObject takes precedence over
								// the queue.
								if (loadObject != null) {
									loadObj = loadObject;
									break;
								}

								// The thread waits in two-second slices when the queue is empty,
								// or when it is map-exclusive and the head is not frame 0. Each
								// wake-up lets it notice recycling, a direct assignment or new
								// queue entries.
								if (overlay.loadObjects.size() == 0 || (mapExclusive
										&& ((MyOverlay$LoadObject) overlay.loadObjects.get(0)).index != 0)) {
									overlay.loadObjects.wait(2000);
								} else {
									loadObj = (MyOverlay$LoadObject) overlay.loadObjects.remove(0);
									loadObject = loadObj;
									break;
								}

								if (overlay.recycled) {
									return;
								}
							} catch (InterruptedException e) {
								return;
							}
						}
					} finally {
						// notifyAll on every exit wakes the other waiting workers so they re-check
						// the queue, for example a map-exclusive one after the head has changed.
						overlay.loadObjects.notifyAll();
					}
				}

				mapObject = overlay.get(new XYObject(loadObj.x, loadObj.y), loadObj.index);
				// The tile no longer has a MapObject, so the request is dropped and reported to
				// sendLoadHandler with -1 and zero errors.
				if (mapObject == null) {
					overlay.sendLoadHandler(-1, 0);
					continue;
				}

				// fresh is consumed once: it is passed as forceLoad for this load only and then
				// cleared.
				synchronized (mapObject) {
					errors = mapObject.loadExceptions;
					forceLoad = mapObject.fresh;
					if (mapObject.fresh)
						mapObject.fresh = false;
				}

				// Earlier failures add a 500 ms back-off before the retry. An interrupt here
				// discards the tile's bitmap and ends the thread.
				if (errors > 0) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						synchronized (mapObject) {
							if (mapObject.bitmap != null) {
								mapObject.bitmap.recycle();
								mapObject.bitmap = null;
							}

							mapObject.loading = false;
						}

						overlay.sendLoadHandler(-1, errors);

						break;
					}
				}

				bitmap = null;

				try {
					Calendar c = null;
					URL url;
					// Frame 0 uses the map path with mapPrefix, and frame 1 an image without a
					// timestamp. Higher frames use a timestamped image. x/8 and y/8 give the
					// directory, so tile 13,21 lies under 1_2.
					if (loadObj.index == 0)
						url = new URL("http://osm.weathertiles.example/rain/g2/" + overlay.mapPrefix + loadObj.realZoom + "/"
								+ loadObj.x + "/" + loadObj.y + ".png");
					else if (loadObj.index == 1) {
						url = new URL("http://images.weathertiles.example/rain/g2/z" + loadObj.realZoom + "/" + loadObj.x / 8
								+ "_" + loadObj.y / 8 + "/" + loadObj.x + "_" + loadObj.y + ".png");
					} else {
						synchronized (overlay.latestSync) {
							if (overlay.latest != null)
								c = (Calendar) overlay.latest.clone();
						}
						if (c == null) {
							// no latest time known yet, retry later
							synchronized (overlay.loadObjects) {
								overlay.loadObjects.add(loadObj);
								overlay.loadObjects.notifyAll();
							}

							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								synchronized (mapObject) {
									if (mapObject.bitmap != null) {
										mapObject.bitmap.recycle();
										mapObject.bitmap = null;
									}

									mapObject.loading = false;
								}

								overlay.sendLoadHandler(-1, errors);

								break;
							}

							// The request is back in the queue, so the tile's loading flag is left
							// as it is.
							continue;
						}

						// Frame n goes back intervalInMins * (n-1) * animationRate minutes from
						// latest; with interval 5, rate 2 and frame 3, that is 20 minutes earlier.
						c.add(Calendar.MINUTE, -overlay.intervalInMins * (loadObj.index - 1) * overlay.animationRate);
						String key = sdf.format(c.getTime());
						url = new URL("http://images.weathertiles.example/rain/g2/z" + overlay.realZoom + "/" + loadObj.x / 8
								+ "_" + loadObj.y / 8 + "/" + loadObj.x + "_" + loadObj.y + "_" + key + ".png");
					}

					bitmap = cachedLoader.getBitmap(url, loadObj.sampleSize, overlay.realZoom, loadObj.index, forceLoad,
							overlay.hd);
					// Frame 1 timestamps are rounded down to the interval, so 14:37 with interval
					// 5 becomes 14:35, and a newer timestamp replaces latest.
					if (loadObj.index == 1 && bitmap.lastModified != null) {
						int min = bitmap.lastModified.get(Calendar.MINUTE);
						if (min % overlay.intervalInMins != 0)
							bitmap.lastModified.add(Calendar.MINUTE, 0 - (min % overlay.intervalInMins));

						synchronized (overlay.latestSync) {
							if (overlay.latest == null || bitmap.lastModified.after(overlay.latest)) {
								overlay.latest = bitmap.lastModified;

								// Unless relative times are shown, the labels are rebuilt so that
								// label i is latest minus interval * (1 + i * animationRate)
								// minutes. With interval 5 and rate 2 they read 5, 15 and 25
								// minutes before latest.
								if (!overlay.timeAgo) {
									c = (Calendar) overlay.latest.clone();
									c.add(Calendar.MINUTE, -overlay.intervalInMins);

									for (int i = 0; i < overlay.animationLength; i++) {
										overlay.times[i] = overlay.prettyTimeFormat.format(c.getTime());
										c.add(Calendar.MINUTE, -overlay.intervalInMins * overlay.animationRate);
									}

									overlay.sendTime();
								}
							}
						}
					}

					bitmap.lastModified = null;

					// An interrupt during the download discards both the new and the stored bitmap
					// and ends the thread.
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

						overlay.sendLoadHandler(-1, errors);

						break;
					}
				} catch (IOException e) {
					// The cause chain is walked so that a wrapped OutOfMemoryError is reported
					// separately, and the failure still counts as one error.
					Throwable j = e;
					do {
						j = j.getCause();

						if (j != null && j instanceof OutOfMemoryError) {
							overlay.sendLoadHandlerOutOfMemory();
							break;
						}
					} while (j != null);

					Log.w("RainAlarm", "x " + loadObj.x + " y " + loadObj.y + " z " + loadObj.index, e);

					errors++;
				} catch (Exception e) {
					Throwable j = e;
					do {
						j = j.getCause();

						if (j != null && j instanceof OutOfMemoryError) {
							overlay.sendLoadHandlerOutOfMemory();
							break;
						}
					} while (j != null);

					Log.w("RainAlarm", "x " + loadObj.x + " y " + loadObj.y + " z " + loadObj.index, e);

					errors++;
				}

				synchronized (mapObject) {
					// live is true when loading is already false, meaning the flag was cleared
					// elsewhere while this load ran.
					live = !mapObject.loading;
				}

				// drop the result if the tile was removed or reset meanwhile
				if (overlay.get(new XYObject(loadObj.x, loadObj.y), loadObj.index) == null || live) {
					if (bitmap != null)
						bitmap.recycle();

					synchronized (mapObject) {
						if (mapObject.bitmap != null) {
							mapObject.bitmap.recycle();
							mapObject.bitmap = null;
						}

						mapObject.loading = false;
					}

					overlay.sendLoadHandler(-1, errors);

					continue;
				}

				// This is true only when this attempt added a failure, and it is read before
				// loadExceptions is overwritten below.
				boolean exception = mapObject.loadExceptions < errors;

				synchronized (mapObject) {
					mapObject.loading = false;

					// A failed load leaves the previous bitmap in place, and only a successful one
					// recycles and replaces it.
					if (mapObject.bitmap != null && bitmap != null && bitmap.bitmap != null) {
						mapObject.bitmap.recycle();
					}

					if (bitmap != null && bitmap.bitmap != null)
						mapObject.bitmap = bitmap;

					mapObject.loadExceptions = errors;
				}

				if (exception) {
					// The third recorded failure still requeues the request, while the fourth
					// gives up and reports with -1.
					if (errors < 4) {
						synchronized (overlay.loadObjects) {
							overlay.loadObjects.add(loadObj);
							overlay.loadObjects.notifyAll();
						}
						overlay.sendLoadHandler(0, errors);
					} else
						overlay.sendLoadHandler(-1, errors);
				} else {
					boolean found;
					synchronized (overlay.indexLock) {
						// A redraw is needed only when the tile is on screen: frame 0 while the
						// map is shown, or the animation frame currently displayed.
						found = bitmap != null && (loadObj.index == 0 && overlay.showMap || overlay.index == loadObj.index);
					}

					if (found) {
						overlay.lazyInvalidate();
					}
					overlay.sendLoadHandler(-1, errors);
				}
			}
		} finally {
			// This runs on every exit, including returns and uncaught errors, so the thread count
			// and loadThreads stay in step with the running workers.
			MyOverlay.numberOfThreads.decrementAndGet();

			synchronized (overlay.loadThreads) {
				overlay.loadThreads.remove(this);
			}
		}
	}
}
