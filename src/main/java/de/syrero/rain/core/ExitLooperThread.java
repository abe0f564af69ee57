/*
 * Acts as a watchdog for a LocationManager lookup. It sleeps for a fixed time, removes the
 * listener's updates, and then quits the lookup's looper unless the shared sync flag shows that
 * this was already done.
 */
package de.syrero.rain.core;

import android.location.LocationListener;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

class ExitLooperThread extends Thread {

	private LocationListener locationListener;
	private Looper looper;
	private boolean firstLocation;
	private boolean gps;
	private boolean allLocations;
	private AtomicBoolean sync;
	final LocationService service;

	public ExitLooperThread(LocationService service, LocationListener locationListener, Looper looper,
			final boolean firstLocation, final boolean gps, final boolean allLocations,
			final AtomicBoolean sync) {
		super();
		this.service = service;
		this.locationListener = locationListener;
		this.looper = looper;
		this.firstLocation = firstLocation;
		this.gps = gps;
		this.allLocations = allLocations;
		this.sync = sync;
	}

	@Override
	public void run() {
		long timeout;

		// Timeouts in milliseconds: 225 s when firstLocation is set, 45 s for GPS or all-locations
		// lookups, otherwise 10 s.
		if (firstLocation)
			timeout = 225000;
		else if (gps || allLocations)
			timeout = 45000;
		else
			timeout = 10000;

		try {
			// An interrupt only ends the wait early; the cleanup below still runs.
			sleep(timeout);
		} catch (final InterruptedException e) {
		}

		service.locationManager.removeUpdates(locationListener);

		// The check and set happen under the same lock the listener and the lookup thread use, so
		// the looper is quit at most once.
		synchronized (sync) {
			if (!sync.get()) {
				try {
					looper.quit();
				} catch (final Throwable e) {
				}

				sync.set(true);
			}
		}
	}
}
