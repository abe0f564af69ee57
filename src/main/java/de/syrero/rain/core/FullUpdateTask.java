package de.syrero.rain.core;

import android.content.Context;

import unnamed.AlarmDataUpdater;

/**
 * Fetches the location's rain result, draws its widgets and raises its alarms.
 */
class FullUpdateTask extends UpdateTask {

	FullUpdateTask(Context context, String locationId) {
		super(context, locationId);
	}

	@Override
	boolean update() {
		return new AlarmDataUpdater(context, locationId, Thread.currentThread(), false).updateWeatherState();
	}
}
