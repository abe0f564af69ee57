package unnamed;

import android.content.Context;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Get access to sensor manager.
 */
public class SensorProvider {
	/**
	 * This is shared across threads. While it is set, getSensorManager returns null, so callers
	 * must handle null.
	 */
	public static final AtomicBoolean sensorsDisabled = new AtomicBoolean(false);

	/**
	 * Get the {@link SensorManager} unless sensors are disabled.
	 *
	 * @param context The context.
	 * @return The {@link SensorManager}, or null when sensors are disabled.
	 */
	public static SensorManager getSensorManager(Context context) {
		if(!sensorsDisabled.get()) {
			return (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		}
		return null;
	}
}
