package app.shared.core.common.prefs.sync;

/**
 * Receives a preference value that the phone sent to the watch (WearService2 calls it once per
 * registration).
 */
public interface PreferenceCallback {

	void onBooleanPreference(String key, boolean value);

	void onIntPreference(String key, int value);

	void onLongPreference(String key, long value);

	void onFloatPreference(String key, float value);
}
