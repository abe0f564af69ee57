package de.syrero.rain.core;

import android.content.Context;

/**
 * One update of a location's rain state, run by WidgetUpdaterService.
 */
abstract class UpdateTask {
	final Context context;
	final String locationId;

	UpdateTask(Context context, String locationId) {
		this.context = context;
		this.locationId = locationId;
	}

	/**
	 * Returns whether the update got a state.
	 */
	abstract boolean update();
}
