package common.lib.android.util.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.shared.core.common.prefs.sync.PreferenceCallback;

import de.syrero.rain.wear.WearLoader2;
import de.syrero.rain.wear.WearService2;

import java.util.HashMap;

/**
 * The phone's preferences on the watch. register asks the phone for the keys (their defaults tell the
 * types); WearService2 stores the answer in the local copy and hands each value to the listener. With no
 * phone connected, the listener gets the local copy: the value last received, else the default.
 */
public class RemotePreferences {

	public interface Listener {
		void onLongChanged(String key, long value);

		void onIntChanged(String key, int value);

		void onFloatChanged(String key, float value);

		void onBooleanChanged(String key, boolean value);
	}

	private final Context context;
	private final SharedPreferences prefs;
	private final HashMap<Listener, PreferenceCallback> callbacks = new HashMap<Listener, PreferenceCallback>();
	private WearLoader2 wearLoader;

	public RemotePreferences(Context context, SharedPreferences prefs) {
		this.context = context;
		this.prefs = prefs;
	}

	/** Blocks until the request is sent or no phone is found; call it off the main thread. */
	public void register(String[] keys, Object[] defaults, final Listener listener) {
		PreferenceCallback callback = new PreferenceCallback() {
			@Override
			public void onBooleanPreference(String key, boolean value) {
				listener.onBooleanChanged(key, value);
			}

			@Override
			public void onIntPreference(String key, int value) {
				listener.onIntChanged(key, value);
			}

			@Override
			public void onLongPreference(String key, long value) {
				listener.onLongChanged(key, value);
			}

			@Override
			public void onFloatPreference(String key, float value) {
				listener.onFloatChanged(key, value);
			}
		};
		WearLoader2 loader;
		synchronized (callbacks) {
			callbacks.put(listener, callback);
			if (wearLoader == null)
				wearLoader = WearLoader2.getInstance(context);
			loader = wearLoader;
		}
		for (String key : keys)
			WearService2.registerPreferenceCallback(key, callback);

		try {
			loader.sendPreferences(keys, defaults);
		} catch (WearLoader2.NoConnectionAvailableException2 e) {
			Log.w("RainAlarm", "no wear connection available, using the stored preferences");
			for (int i = 0; i < keys.length; i++) {
				WearService2.unregisterPreferenceCallback(keys[i], callback);
				if (defaults[i] instanceof Boolean)
					listener.onBooleanChanged(keys[i], prefs.getBoolean(keys[i], (Boolean) defaults[i]));
				else if (defaults[i] instanceof Integer)
					listener.onIntChanged(keys[i], prefs.getInt(keys[i], (Integer) defaults[i]));
				else if (defaults[i] instanceof Long)
					listener.onLongChanged(keys[i], prefs.getLong(keys[i], (Long) defaults[i]));
				else if (defaults[i] instanceof Float)
					listener.onFloatChanged(keys[i], prefs.getFloat(keys[i], (Float) defaults[i]));
			}
		}
	}

	public void unregister(String[] keys, Listener listener) {
		PreferenceCallback callback;
		synchronized (callbacks) {
			callback = callbacks.remove(listener);
		}
		if (callback != null)
			for (String key : keys)
				WearService2.unregisterPreferenceCallback(key, callback);
	}

	public void close() {
		synchronized (callbacks) {
			if (wearLoader != null) {
				wearLoader.release();
				wearLoader = null;
			}
		}
	}
}
