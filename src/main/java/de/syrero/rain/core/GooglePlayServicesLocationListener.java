/*
 * Collects fused-provider location updates through a GoogleApiClient and keeps the most accurate
 * fix. The constructor reuses a client that is already connected, or builds and connects a new one
 * whose onConnected callback starts the request. An update replaces src and xyTime only if it is
 * more accurate. Once accuracy reaches 125 meters the listener stops itself and quits the caller's
 * looper, coordinating through the shared sync flag with GooglePlayServicesExitLooperThread. A
 * failed or suspended connection sets failed, which the caller reads after the loop ends.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.syrero.rain.core.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

class GooglePlayServicesLocationListener
		implements
			ConnectionCallbacks,
			OnConnectionFailedListener,
			LocationListener {

	private float[] src;
	private long xyTime = -1;
	/**
	 * Starts at the largest float, so the first update with a finite accuracy is always taken.
	 */
	private float accuracy = Float.MAX_VALUE;
	private int interval = -1;
	private boolean allLocations;
	private SharedPreferences globalPreferences;
	GoogleApiClient lc = null;
	boolean failed = false;
	boolean stopped = false;
	private Looper looper;
	private AtomicBoolean sync;

	public GooglePlayServicesLocationListener(final Context context, final GoogleApiClient lc,
			final SharedPreferences globalPreferences, final boolean allLocations,
			final int interval, final AtomicBoolean sync, final Looper looper) {
		this.lc = lc;
		this.globalPreferences = globalPreferences;
		this.allLocations = allLocations;
		this.interval = interval;
		this.sync = sync;
		this.looper = looper;

		// A connected client passed in by the caller is used at once; otherwise the request waits
		// for onConnected.
		if (lc != null && lc.isConnected()) {
			startRequest();
		} else {
			this.lc =
				new GoogleApiClient.Builder(context).addApi(LocationServices.API)
					.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

			this.lc.connect();
		}
	}

	private void startRequest() {
		LocationRequest mLocationRequest = LocationRequest.create();

		// Asks for updates every interval milliseconds but accepts them as often as every 500 ms.
		mLocationRequest.setInterval(interval);
		mLocationRequest.setFastestInterval(500);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		LocationServices.FusedLocationApi.requestLocationUpdates(lc, mLocationRequest, this);
	}

	public float[] getSrc() {
		return src;
	}

	public long getXyTime() {
		return xyTime;
	}

	public boolean isFailed() {
		return failed;
	}

	@Override
	public void onConnected(final Bundle bundle) {
		startRequest();
	}

	@Override
	public void onConnectionFailed(final ConnectionResult connectionResult) {
		failed = true;
	}

	@Override
	public void onConnectionSuspended(final int i) {
		failed = true;
	}

	@Override
	public void onLocationChanged(final Location location) {
		if (location.getAccuracy() < accuracy) {
			accuracy = location.getAccuracy();
			// Stored as longitude, then latitude, the order that the rest of the code reads.
			src = new float[] {
				(float) location.getLongitude(), (float) location.getLatitude() };
			// The stored time is when the update arrived, not the time of the fix itself.
			xyTime = System.currentTimeMillis();

			// Only coordinates within ±180 longitude and ±85 latitude are written to the shared
			// preferences.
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

		// Accuracy is in meters. For example, a best fix of 90 m ends the lookup at once, while
		// 300 m keeps the loop running until a better fix arrives or the timeout fires.
		if (accuracy <= 125) {
			stop();

			synchronized (sync) {
				if (!sync.get()) {
					try {
						looper.quit();
					} catch (Throwable e) {
					}

					sync.set(true);
				}
			}
		}
	}

	/**
	 * Synchronized and guarded by stopped, so the listener and the exit thread can both call it
	 * while the client is disconnected only once. An IllegalStateException from removing the
	 * updates is ignored so the disconnect still runs.
	 */
	public synchronized void stop() {
		if (!stopped) {
			try {
				LocationServices.FusedLocationApi.removeLocationUpdates(lc, this);
			} catch (IllegalStateException e) {
			}

			lc.disconnect();
			stopped = true;
		}
	}
}
