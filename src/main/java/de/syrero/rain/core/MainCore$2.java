/*
 * Reacts to shared preference changes: the two location keys refresh the location and may restart
 * the location service, while a change to "time" clears updating and triggers a reload through
 * loadHandler.
 */
package de.syrero.rain.core;

import android.content.Intent;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$2 implements SharedPreferences.OnSharedPreferenceChangeListener {
	final MainCore mainCore;

	MainCore$2(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
		if (key.equals("xytime_actual") || key.equals("nolocation_actual")) {
			mainCore.locationUpdated();

			// The service is started again only when it was started before and the device is
			// plugged in, asking for all locations on behalf of the app.
			if (mainCore.locationServiceStarted
					&& Util.isPlugged(mainCore.main)) {
				final Intent intent = new Intent("location", null, mainCore.main,
						LocationService.class);
				intent.putExtra("start", true);
				intent.putExtra("allLocations", true);
				intent.putExtra("byApp", true);
				mainCore.main.startService(intent);
			}
		} else if (key.equals("time")) {
			mainCore.updating = false;
			mainCore.loadHandler.sendEmptyMessage(0);
		}
	}
}
