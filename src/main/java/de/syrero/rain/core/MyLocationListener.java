/*
 * Platform LocationListener shared by every provider that AlternativeFindLocation registers; it
 * keeps the most accurate fix and ends the lookup once a good one arrives. Each better update
 * replaces src and xyTime, and with allLocations it is written to the shared preferences at once.
 * A good enough fix removes the updates and quits the looper set through setLooper. The sync flag
 * shared with ExitLooperThread ensures that the looper is quit only once.
 */
package de.syrero.rain.core;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import de.syrero.rain.core.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

class MyLocationListener implements LocationListener {

	private float[] src = null;
	private long xyTime;
	private float accuracy;
	private SharedPreferences globalPreferences;
	private boolean gps;
	private boolean allLocations;
	private AtomicBoolean sync;
	private Looper looper;
	final LocationService service;

	public MyLocationListener(LocationService service, final SharedPreferences globalPreferences, final boolean gps,
			final boolean allLocations, final AtomicBoolean sync) {
		this.service = service;
		xyTime = -1;
		// Starting at the largest float makes the first update count as better.
		accuracy = Float.MAX_VALUE;
		this.globalPreferences = globalPreferences;
		this.gps = gps;
		this.allLocations = allLocations;
		this.sync = sync;
	}

	public float[] getSrc() {
		return src;
	}

	public long getXyTime() {
		return xyTime;
	}

	@Override
	public synchronized void onLocationChanged(final Location location) {
		if (location.getAccuracy() < accuracy) {
			accuracy = location.getAccuracy();
			// Stored as longitude, then latitude, with the arrival time rather than the time of
			// the fix.
			src = new float[] {
				(float) location.getLongitude(), (float) location.getLatitude() };
			xyTime = System.currentTimeMillis();

			if (allLocations)
				if (src != null && src[0] <= 180 && src[1] <= 85 && src[0] >= -180
					&& src[1] >= -85) {
					final SharedPreferences.Editor editor = globalPreferences.edit();
					editor.putFloat("latitude_actual", src[1]);
					editor.putFloat("longitude_actual", src[0]);
					editor.putLong("xytime_actual", xyTime);
					Util.commit(editor);
				}
		}

		// accuracy is the best so far, not that of this update. With GPS on, only a GPS update can
		// end the lookup: a 40 m network fix is kept while the loop waits for GPS or the timeout.
		// Without GPS, any best fix within 500 m ends it.
		if (accuracy <= 500 && (location.getProvider().equals(LocationManager.GPS_PROVIDER) || !gps)) {
			service.locationManager.removeUpdates(this);

			// looper is null until setLooper is called; in that case only the updates are removed.
			if (looper != null)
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

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void setLooper(final Looper looper) {
		this.looper = looper;
	}
}
