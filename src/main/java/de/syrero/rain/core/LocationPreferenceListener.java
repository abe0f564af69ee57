/*
 * Releases an UpdateServiceThread that waits for a location: when the "xytime_actual" or
 * "nolocation_actual" preference changes, it unregisters itself, clears waitForLocation and calls
 * notifyAll while holding that thread's monitor.
 */
package de.syrero.rain.core;

import android.content.SharedPreferences;

class LocationPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

	final UpdateServiceThread thread;

	LocationPreferenceListener(UpdateServiceThread thread) {
		this.thread = thread;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(RainAConstants.PREFERENCES_XYTIME_ACTUAL) || key.equals(RainAConstants.PREFERENCES_NOLOCATION_ACTUAL)) {
			synchronized (thread) {
				thread.updateService.globalPreferences.unregisterOnSharedPreferenceChangeListener(this);
				thread.waitForLocation = false;
				thread.notifyAll();
			}
		}
	}

}
