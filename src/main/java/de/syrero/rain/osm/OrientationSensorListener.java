/*
 * Sets the map view's rotation from sensor readings and requests a sensor redraw on change.
 */
package de.syrero.rain.osm;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class OrientationSensorListener implements SensorEventListener {
	final AnimatedMapView mapView;
	private boolean firstTime;

	OrientationSensorListener(final AnimatedMapView mapView) {
		this.mapView = mapView;
		firstTime = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// E.g. a first value of 90 with orientation 0 gives 270.
		final float rotation2 = 180 + event.values[0] + mapView.orientation;

		// After the first event, shifts under one degree are skipped.
		if ((firstTime || Math.abs(rotation2 - mapView.rotation) >= 1)) {
			firstTime = false;
			mapView.rotation = rotation2;
			mapView.sensorInvalidate();
		}
	}
}
