/*
 * Runs one background update thread per widget id and stops the service only in start-id order.
 * onStart records every start id and then, depending on the Intent extras, hands the id to a live
 * thread for that widget, stops that widget's thread, or starts a new UpdateServiceThread; sync
 * guards both threads and startIds. onCreate may take a partial wake lock that is held until
 * onDestroy, which also interrupts all live threads.
 */
package de.syrero.rain.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import de.syrero.rain.core.util.ExternalStorageReceiver;
import de.syrero.rain.core.util.ServiceStart;
import de.syrero.rain.core.util.Util;

import java.util.ArrayList;
import java.util.List;

public class UpdateService extends Service implements RainAConstants {
	public static final String KEY_WAIT_FOR_LOCATION = "waitForLocation";
	public static final String KEY_TRIGGER_ALARM = "triggerAlarm";
	public static final String KEY_REPEATING = "repeating";

	public static final String KEY_SOURCE = "source";

	public static final String KEY_START = "start";
	public static final String KEY_DONOTRESET = "doNotReset";
	private static final int RETRIES = 1;
	private static final int RETRY_PAUSE = 15000;
	private PowerManager.WakeLock wakeLock;
	SharedPreferences globalPreferences;
	/**
	 * Lock for threads and startIds in onStart, onDestroy and stopSelfResultSafely.
	 */
	Object sync = new Object();
	Object syncUpdate = new Object();
	SparseArray threads = new SparseArray();
	private List startIds = new ArrayList(1);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		globalPreferences = Util.getPreferences(this, -1);

		// create the wakelock while the screen is off
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock is taken only when the screen is off and either instances or the
		// background policy is on, so the CPU keeps running while threads update.
		if (pm != null && !Util.isScreenOn(pm) && (globalPreferences.getBoolean(PREFERENCES_INSTANCES, DEFAULT_INSTANCES) || globalPreferences.getBoolean(PREFERENCES_BACKGROUND_POLICY, DEFAULT_BACKGROUND_POLICY))) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());

			try {
				wakeLock.acquire();
				// With reference counting off, the single release in onDestroy frees the lock.
				wakeLock.setReferenceCounted(false);
			} catch (SecurityException e) {
				Log.w(TAG, e);
				wakeLock = null;
			} catch (NullPointerException e) {
				Log.w(TAG, e);
				wakeLock = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		synchronized (sync) {
			final int N = threads.size();
			for (int i = 0; i < N; i++) {
				Thread thread = (Thread) threads.valueAt(i);
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
			}
		}

		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (SecurityException e) {

			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		ExternalStorageReceiver.check(this);

		synchronized (sync) {
			startIds.add(new ServiceStart(startId));

			// The id was already recorded above, so even a null Intent goes through the ordered
			// stop.
			if (intent == null) {
				stopSelfResultSafely(startId);
				return;
			}

			final int widgetId = intent.getIntExtra(KEY_WIDGET_ID, -1);
			UpdateServiceThread thread = (UpdateServiceThread) threads.get(widgetId);
			boolean start = intent.getBooleanExtra(KEY_START, true);
			int repeating = intent.getIntExtra(KEY_REPEATING, 0);
			boolean doNotReset = intent.getBooleanExtra(KEY_DONOTRESET, false);

			// A second start for a widget whose thread is alive hands over the id instead of
			// starting another thread.
			if (start && thread != null && thread.isAlive()) {
				thread.addStartId(startId);
			} else if (!start) {
				if (thread != null && thread.isAlive()) {
					thread.interruptWoReschedule();
				}
				stopSelfResultSafely(startId);
				threads.remove(widgetId);
			} else {
				boolean waitForLocation = intent.getBooleanExtra(KEY_WAIT_FOR_LOCATION, false);
				boolean triggerAlarm = intent.getBooleanExtra(KEY_TRIGGER_ALARM, true);

				// Replaces any dead thread kept under this widget id.
				thread = new UpdateServiceThread(this, widgetId, startId, repeating, waitForLocation, triggerAlarm, doNotReset);
				threads.put(widgetId, thread);
				thread.start();
			}
		}

		return;
	}

	/**
	 * Stops the service for the given start id only once all earlier start ids are stopped; later
	 * start ids that were already marked as stopped are stopped right after.
	 */
	boolean stopSelfResultSafely(int startId) {
		synchronized (sync) {
			// A new ServiceStart is searched for, so this lookup needs ServiceStart equality to
			// compare start ids.
			int index = startIds.indexOf(new ServiceStart(startId));
			// E.g. with ids [3, 4, 5] where 4 was already marked: stopping 3 removes it and calls
			// stopSelfResult(3), then the loop removes and stops 4 and breaks at the unmarked 5.
			if (index == 0) {
				startIds.remove(index);

				boolean result = false;

				try {
					result = stopSelfResult(startId);
				} catch (NullPointerException e) {
					Log.w(TAG, "stopSelfResult null");
				}

				while (startIds.size() > 0) {
					ServiceStart ss = (ServiceStart) startIds.get(0);
					if (ss.isStop()) {
						startIds.remove(0);
						try {
							stopSelfResult(ss.getStartId());
						} catch (NullPointerException e) {
							Log.w(TAG, "stopSelfResult null");
						}
					} else {
						break;
					}
				}

				return result;
			} else {
				((ServiceStart) startIds.get(index)).stop();
				return false;
			}
		}
	}
}
