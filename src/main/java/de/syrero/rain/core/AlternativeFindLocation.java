/*
 * Gets a location fix from the platform LocationManager rather than the fused provider. run()
 * prepares a Looper when the first provider is registered and sends passive, network and GPS
 * updates into one MyLocationListener. It then starts an ExitLooperThread that ends the loop after
 * a timeout. The listener or the timeout thread, whichever first sets the shared sync flag, quits
 * the looper. Afterwards run() copies the best fix into src and xyTime and sets endSync, so a
 * waiting caller can read them through getSrc and getXyTime.
 */
package de.syrero.rain.core;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;

import de.syrero.rain.core.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

class AlternativeFindLocation implements Runnable {

	SharedPreferences globalPreferences;
	boolean gps;
	boolean network;
	boolean allLocations;
	boolean firstLocation;
	long interval;
	Object rainExitLoopSync;
	AtomicBoolean endSync;
	/**
	 * Longitude at index 0, latitude at index 1; stays null when no loop ran or no fix arrived.
	 */
	float[] src;
	long xyTime;
	final LocationService service;

	public AlternativeFindLocation(LocationService service,
			final SharedPreferences globalPreferences, final boolean gps, final boolean network,
			final boolean allLocations, final boolean firstLocation, final long interval,
			final Object rainExitLoopSync, final AtomicBoolean endSync) {
		this.service = service;
		this.src = null;
		this.xyTime = 0;
		this.globalPreferences = globalPreferences;
		this.gps = gps;
		this.network = network;
		this.allLocations = allLocations;
		this.firstLocation = firstLocation;
		this.interval = interval;
		this.rainExitLoopSync = rainExitLoopSync;
		this.endSync = endSync;
	}

	public float[] getSrc() {
		return src;
	}

	public long getXyTime() {
		return xyTime;
	}

	@Override
	public void run() {
		// Looper.prepare may run only once per thread, so the first provider registered prepares
		// the looper and later providers reuse it.
		boolean prepared = false;

		final AtomicBoolean sync = new AtomicBoolean(false);

		final MyLocationListener locationListener =
			new MyLocationListener(service, globalPreferences, gps, allLocations, sync);

		if (Util.isProviderEnabled(service.locationManager, LocationManager.PASSIVE_PROVIDER)) {
			Looper.prepare();
			locationListener.setLooper(Looper.myLooper());
			prepared = true;
			// interval is the minimum time between updates in milliseconds and 125 the minimum
			// distance in meters.
			service.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
				interval, 125, locationListener);
		}

		if (network) {
			if (!prepared) {
				Looper.prepare();
				locationListener.setLooper(Looper.myLooper());
				prepared = true;
			}

			service.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				interval, 125, locationListener);
		}

		if (gps) {
			if (!prepared) {
				Looper.prepare();
				locationListener.setLooper(Looper.myLooper());
				prepared = true;
			}

			service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval,
				125, locationListener);
		}

		Thread exitLoopThread = null;

		// When no provider was registered there is no loop to run, so src stays null and only
		// endSync is signalled.
		if (prepared) {
			// Uses the lock passed in by the caller, so starting the exit thread is serialized
			// with other holders of that lock.
			synchronized (rainExitLoopSync) {
				exitLoopThread =
					new ExitLooperThread(service, locationListener, Looper.myLooper(), firstLocation,
						gps, allLocations, sync);
				exitLoopThread.start();
			}

			// Blocks until the listener gets a good enough fix or the ExitLooperThread times out;
			// either one quits this looper.
			Looper.loop();
			service.locationManager.removeUpdates(locationListener);

			synchronized (rainExitLoopSync) {
				// The interrupt cuts the timeout thread's sleep short. It then removes updates
				// again and finds sync already set, so it does not quit this looper a second time.
				if (exitLoopThread != null && exitLoopThread.isAlive())
					exitLoopThread.interrupt();
			}

			src = locationListener.getSrc();
			xyTime = locationListener.getXyTime();

			// Sets sync if neither the listener nor the exit thread did, so no later quit reaches
			// this looper.
			synchronized (sync) {
				if (!sync.get()) {
					try {
						Looper.myLooper().quit();
					} catch (final Throwable e) {
					}

					sync.set(true);
				}
			}
		}

		// Reached whether or not a provider was registered, so a caller waiting on endSync is
		// woken in both cases.
		synchronized (endSync) {
			endSync.set(true);
			endSync.notifyAll();
		}
	}
}
