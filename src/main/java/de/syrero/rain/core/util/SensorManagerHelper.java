/*
 * returns the sensor service, or null while UNREGISTERING is set or when testing on SDK 8 or
 * lower, so every caller has to handle a null result
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SensorManagerHelper {

	public static final AtomicBoolean UNREGISTERING = new AtomicBoolean(false);

	public static SensorManager getSensorManager(Context context) {
		return UNREGISTERING.get() || (Util.isTesting() && Util.getSdk() <= 8) ? null
				: (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

}
