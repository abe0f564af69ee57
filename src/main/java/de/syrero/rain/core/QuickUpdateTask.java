/*
 * Redraws one location's widgets from the values its preferences already hold, with no fetch in
 * this method, passing the current thread to AlarmDataUpdater.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.AlarmDataUpdater;
import unnamed.LocationHelper;

/**
 * Draws the location's widgets from its stored result, without fetching.
 */
class QuickUpdateTask extends UpdateTask {

	QuickUpdateTask(Context context, String locationId) {
		super(context, locationId);
	}

	@Override
	boolean update() {
		SharedPreferences p = LocationHelper.getPreferences(context, locationId);
		// Unset keys read as 0, so a location with no stored result is drawn with state 0 and
		// every value 0.
		new AlarmDataUpdater(context, locationId, Thread.currentThread(), false).updateWidgetViews(p.getInt("state", 0),
				p.getInt("strength", 0), p.getFloat("proximityNew", 0), p.getFloat("areaNew", 0),
				p.getInt("strengthBefore", 0), p.getFloat("proximityBeforeNew", 0), p.getFloat("areaBeforeNew", 0));
		// The result is true whatever the stored values are.
		return true;
	}
}
