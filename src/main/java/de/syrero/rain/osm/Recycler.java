/*
 * Frees tile bitmaps on a background thread fed through the mapView.recycling list, waiting on
 * that list while it is empty. A queued TileObject with map set removes the layer 0 entry,
 * otherwise each animation frame from 1 to animationLength. Pending loads for removed entries are
 * dropped and the load handler is signalled. Locks are taken in the order tiles, map object,
 * loadObjects.
 */
package de.syrero.rain.osm;

import de.syrero.rain.osm.AnimatedMapView.LoadObject;
import de.syrero.rain.osm.AnimatedMapView.MapObject;

class Recycler extends Thread {
	final AnimatedMapView mapView;
	private boolean interrupted = false;

	public Recycler(final AnimatedMapView mapView) {
		super("AnimatedMapView$Recycler");

		this.mapView = mapView;
		// Runs at the highest priority its thread group allows.
		this.setPriority(this.getThreadGroup().getMaxPriority());
	}

	@Override
	public void interrupt() {
		super.interrupt();

		// The own flag keeps the loop ending even if the thread's interrupt status is cleared
		// before it is checked.
		interrupted = true;
	}

	@Override
	public boolean isInterrupted() {
		return interrupted || super.isInterrupted();
	}

	@Override
	public void run() {
		try {
			while (!this.isInterrupted()) {

				final TileObject recycle;
				synchronized (mapView.recycling) {
					while (mapView.recycling.size() == 0) {
						mapView.recycling.wait();
					}

					recycle = mapView.recycling.remove(0);
				}

				if (recycle.map) {
					final MapObject mapObject = mapView.remove(recycle, 0);

					final boolean notify;
					if (mapObject != null) {
						synchronized (mapView.tiles) {
							synchronized (mapObject) {
								// The pending load is removed by an equal LoadObject, and notify
								// is true only if one was actually removed.
								if (mapObject.loading) {
									synchronized (mapView.loadObjects) {
										notify = mapView.loadObjects
												.remove(new LoadObject(
														recycle.x, recycle.y,
														0, 1, recycle.zoom));
									}
									mapObject.loading = false;
								} else {
									notify = false;
								}

								if (mapObject.bitmap != null) {
									mapObject.bitmap.recycle();
									mapObject.bitmap = null;
								}
							}
						}
					} else {
						notify = false;
					}

					if (notify) {
						mapView.sendLoadHandler(-1, 0);
					}
				} else {
					for (int i = 1; i <= mapView.animationLength; i++) {
						final MapObject mapObject = mapView.remove(recycle, i);

						final boolean notify;
						if (mapObject != null) {
							synchronized (mapView.tiles) {
								synchronized (mapObject) {
									if (mapObject.loading) {
										synchronized (mapView.loadObjects) {
											notify = mapView.loadObjects
													.remove(new LoadObject(
															recycle.x,
															recycle.y, i, 1,
															recycle.zoom));
										}
										mapObject.loading = false;
									} else {
										notify = false;
									}

									if (mapObject.bitmap != null) {
										mapObject.bitmap.recycle();
										mapObject.bitmap = null;
									}
								}
							}
						} else {
							notify = false;
						}

						if (notify) {
							mapView.sendLoadHandler(-1, 0);
						}
					}
				}
			}
		} catch (final InterruptedException e) {
		}
	}
}
