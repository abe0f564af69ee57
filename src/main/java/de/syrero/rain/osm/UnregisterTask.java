/*
 * Unregisters a sensor listener on a background task, while a companion UnregisterTask2 can cancel
 * it if the call outlasts its timeout.
 */
package de.syrero.rain.osm;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.util.Log;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.SensorManagerHelper;
import de.syrero.rain.core.util.Util;

class UnregisterTask extends ParallelAsyncTask<Object, Void, Void> {
	final AnimatedMapView mapView;

	UnregisterTask(final AnimatedMapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Expects params as listener, sensor and the UnregisterTask2 watchdog. The watchdog is
	 * cancelled once unregistering returns; any Throwable from it is logged.
	 */
	@Override
	protected Void doInBackground(final Object... params) {
		Util.prepareCatcher(mapView.getContext());

		try {
			// The UNREGISTERING flag is raised only for the duration of the call and is reset in
			// finally, even when unregistering throws.
			SensorManagerHelper.UNREGISTERING.set(true);
			mapView.sensorManager.unregisterListener(
					(SensorEventListener) params[0], (Sensor) params[1]);
		} catch (final Throwable t) {
			Log.e("AnimatedMapView", "unregisterListener failed", t);
		} finally {
			SensorManagerHelper.UNREGISTERING.set(false);
		}

		((UnregisterTask2) params[2]).cancel(true);

		return null;
	}

	@Override
	protected synchronized void onPostExecute(final Void v) {
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
