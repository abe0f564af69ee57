/*
 * Sensor listener that adds 180, the first event value and the overlay's orientation offset, and
 * stores the sum as the overlay's rotation before requesting a redraw.
 */
package de.syrero.rain.usa;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class RotationSensorListener implements SensorEventListener {

	final MyOverlay overlay;

	private boolean firstTime = true;

	RotationSensorListener(MyOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		float orientation = event.values[0];
		float delta = 180.f + orientation + overlay.orientation;

		// Changes smaller than 1 are ignored so jitter causes no redraws, but the first event is
		// always applied.
		if (firstTime || Math.abs(delta - overlay.rotation) >= 1) {

			firstTime = false;

			overlay.rotation = delta;

			overlay.sensorInvalidate();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
