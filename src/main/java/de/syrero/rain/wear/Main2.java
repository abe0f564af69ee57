package de.syrero.rain.wear;

import common.lib.android.util.Host;
import common.lib.android.util.tasks.BackgroundTask;
import common.lib.android.util.tasks.RemotePreferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;

import de.syrero.rain.usa.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class Main2 extends Activity implements Host {

	public static final int REQUEST_CODE_MAIN = 88;
	/**
	 * Parallel to PREFS_DEFAULTS: the key at index i takes the default at the same index, and both
	 * arrays hold 12 entries, so a new key needs a default in the same place; for example
	 * "transparency" at index 3 defaults to 35.
	 */
	public static final String[] PREFS_KEYS = { "animationLength",
			"animationRate", "viewingDirection", "transparency",
			"showRadius", "radiusNew", "sectorFrom",
			"sectorTo", "latitude_actual", "longitude_actual",
			"iap_wear", "mapbox" };

	/**
	 * Each default's boxed runtime type follows its literal, so 75.0f for "radiusNew" is a Float
	 * while 0 for "sectorFrom" is an Integer.
	 */
	public static final Object[] PREFS_DEFAULTS = { 4, 6, true, 35,
			false, 75.0f, 0, 0, 360.f, 360.f, false, false };

	public Handler handler;
	public RemotePreferences remotePreferences;
	public RemotePreferences.Listener callback;
	public BackgroundTask<Void, Void, Void> starter;
	/**
	 * Guards started and reallyStarted, which are read and written by lifecycle callbacks and by
	 * the background tasks.
	 */
	public Object sync = new Object();
	public boolean started = false;
	public boolean reallyStarted = false;
	/**
	 * Lock for roundSet and loaded; the layout callback and starter2 each set their flag and call
	 * tryStart under it, so whichever runs second sees both flags and launches Main.
	 */
	public Object doneSync = new Object();
	public boolean roundSet = false;
	public boolean loaded = false;
	public boolean waitForCopyrights = true;
	public boolean round = false;
	/**
	 * True once the current start's preferences and loader have been closed and released; it is
	 * also the lock under which remotePreferences and wearLoader are replaced, so cleanup runs at
	 * most once per start, whether onPause or starter2 gets there first.
	 */
	public AtomicBoolean cleanedPreferences = new AtomicBoolean(false);
	public BackgroundTask<Void, Void, Void> starter2;

	public Runnable timeout = new Runnable() {
		@Override
		public void run() {
		}
	};

	public WearLoader2 wearLoader = null;

	private void start() {

		synchronized (sync) {
			started = true;
		}
		// The preferences and loader of an earlier start were cleaned already; this start gets its own.
		synchronized (cleanedPreferences) {
			cleanedPreferences.set(false);
			remotePreferences = null;
			wearLoader = null;
		}

		starter = new BackgroundTask<Void, Void, Void>() {

			@Override
			public Void doInBackground(Void... params) {
				// A pause before this point has cleaned up already, so nothing is acquired.
				synchronized (cleanedPreferences) {
					if (cleanedPreferences.get())
						return null;
					// Takes a reference on the shared loader, which release gives back later in
					// onPause or in starter2.
					wearLoader = WearLoader2.getInstance(Main2.this);
				}
				try {
					wearLoader.sendCopyrights();
				} catch (WearLoader2.NoConnectionAvailableException2 e) {
					Log.w("RainAlarm", "no wear connection available");
					waitForCopyrights = false;
				}

				SharedPreferences prefs = WearUtils.getPreferences(Main2.this);

				remotePreferences = new RemotePreferences(Main2.this, prefs);
				callback = new RemotePreferences.Listener() {

					@Override
					public void onLongChanged(String key, long value) {
					}

					@Override
					public void onIntChanged(String key, int value) {

					}

					@Override
					public void onFloatChanged(String key, float value) {

					}

					@Override
					public void onBooleanChanged(String key, boolean value) {

						// starter2 is launched only from here: when "iap_wear" changes and
						// starter2 is not already running.
						if (key.equals("iap_wear") && starter2 != null
								&& starter2.getStatus() != AsyncTask.Status.RUNNING)
							starter2.launch(new Void[] {});
					}
				};
				// onPause may have cleaned up while this task was building the preferences; in
				// that case the new object is closed instead of registered, because no other code
				// would close it.
				synchronized (cleanedPreferences) {
					if (cleanedPreferences.get())
						remotePreferences.close();
					else
						remotePreferences.register(PREFS_KEYS, PREFS_DEFAULTS, callback);
				}

				return null;
			}

			@Override
			public void onPostExecute(Void result) {

			}

		};

		starter2 = new BackgroundTask<Void, Void, Void>() {

			@Override
			public Void doInBackground(Void... params) {
				// waitForCopyrights is false only when starter found no wear connection.
				if (waitForCopyrights)
					WearService2.waitForCopyrights();
				synchronized (doneSync) {
					loaded = true;
					tryStart(false);
				}

				// Gives back this start's references after tryStart, so a later onPause finds
				// cleanedPreferences set and skips its own cleanup.
				synchronized (cleanedPreferences) {
					if (!cleanedPreferences.get()) {
						if (remotePreferences != null)
							remotePreferences.close();
						if (wearLoader != null)
							wearLoader.release();
						cleanedPreferences.set(true);
					}
				}

				return null;
			}

		};

		starter.launch(new Void[] {});
		handler.postDelayed(timeout, 5000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request sent by realStart counts, and the activity is finished without a
		// transition animation only after reallyStarted has been set.
		if (requestCode == REQUEST_CODE_MAIN) {
			synchronized (sync) {
				if (reallyStarted) {
					finish();
					overridePendingTransition(0, 0);
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		setContentView(R.layout.activity_main);

		final WatchViewStub stub = findViewById(R.id.watch_view_stub);
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				// round is true when the inflated layout contains the text_round view.
				round = stub.findViewById(R.id.text_round) != null;

				synchronized (doneSync) {
					roundSet = true;
					tryStart(true);
				}
			}
		});

		setProgressBarIndeterminateVisibility(true);

		getWindow().setWindowAnimations(R.style.fade_in);
	}

	@Override
	public void onPause() {
		super.onPause();

		synchronized (cleanedPreferences) {
			// Unlike starter2's cleanup, this path also unregisters the callback before closing
			// the preferences.
			if (!cleanedPreferences.get()) {
				if (remotePreferences != null) {
					remotePreferences.unregister(PREFS_KEYS, callback);
					remotePreferences.close();
				}
				if (wearLoader != null)
					wearLoader.release();
				cleanedPreferences.set(true);
			}
		}

		synchronized (sync) {
			// Clearing started lets the next onResume call start again; tasks that are still
			// pending or running are cancelled.
			started = false;
			if (starter != null && starter.getStatus() != AsyncTask.Status.FINISHED)
				starter.cancel(true);
			if (starter2 != null && starter2.getStatus() != AsyncTask.Status.FINISHED)
				starter2.cancel(true);
		}
		handler.removeCallbacks(timeout);
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean ok = false;

		synchronized (sync) {
			// start runs at most once per pause and resume cycle; a second resume without a pause
			// in between does nothing.
			if (!started)
				ok = true;
		}

		if (ok) {
			start();
		}
	}

	public void realStart(boolean intent) {
		Intent i;

		Intent intent2 = null;
		if ((intent2 = getIntent()) != null) {
			// Carries over the launching intent's action, plus its locationId and notification
			// extras when they are present; the round flag is added in every case.
			i = new Intent(intent2.getAction(), null, this, Main.class);

			if (intent2.hasExtra("locationId"))
				i.putExtra("locationId", intent2.getStringExtra("locationId"));

			if (intent2.hasExtra("notification"))
				i.putExtra("notification", intent2.getBooleanExtra("notification", false));
		} else
			i = new Intent(this, Main.class);

		i.putExtra("round", round);
		startActivityForResult(i, REQUEST_CODE_MAIN);
		overridePendingTransition(0, 0);
	}

	public void tryStart(boolean intent) {

		synchronized (doneSync) {
			// Both flags must be set; they are then cleared, so a later call with no new flag does
			// nothing, and the pending timeout callback is removed before Main is opened.
			if (roundSet && loaded) {
				handler.removeCallbacks(timeout);

				roundSet = false;
				loaded = false;
				synchronized (sync) {
					reallyStarted = true;
				}
				realStart(intent);
			}
		}
	}
}
