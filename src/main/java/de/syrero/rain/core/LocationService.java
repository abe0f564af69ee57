/*
 * Android service that runs location lookups on a background LocationServiceThread and stays alive
 * only while pending start requests need it. onStart does one of three things: it attaches the
 * start id to a running thread, stops that thread without rescheduling, or starts a new thread
 * with options read from the intent. Start ids are queued in startIds, and stopSelfResultSafely
 * releases them in arrival order. onCreate takes a partial wake lock when the screen is off, and
 * onDestroy interrupts the thread and releases the lock. The static schedule method reports
 * whether any profile wants location updates.
 */
package de.syrero.rain.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import de.syrero.rain.core.util.ServiceStart;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationService extends Service implements RainAConstants {

	public static final String KEY_BY_APP = "byApp";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_ONLY_LAST = "onlyLast";
	public static final String KEY_REPEATING = "repeating";
	public static final String KEY_START = "start";
	public static final String KEY_ALL_LOCATIONS = "allLocations";
	private static final float MIN_ACCURACY = 500f;
	LocationManager locationManager;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Lock guarding rain and startIds; LocationServiceThread also takes it when it clears rain and
	 * releases its start ids.
	 */
	Object sync = new Object();
	LocationServiceThread rain = null;
	/**
	 * ServiceStart entries in arrival order; the head is the oldest id not yet stopped.
	 */
	private List startIds = new ArrayList(1);

	/**
	 * Returns true when at least one profile has GPS or network location on and is not hidden.
	 * When instances is off, only the global profile -1 is checked, and it is hidden when it has
	 * no alarms and there are no widgets.
	 */
	public static boolean schedule(final Context context) {
		final boolean hasWidgets =
			WidgetUtil.getWidgetIds(context).length > 0;
		final SharedPreferences globalPrefs = Util.getPreferences(context, -1);
		final boolean instances = globalPrefs.getBoolean("instances", false);
		final int[] widgetIds =
			instances ? WidgetUtil.getWidgetIdsApp(context)
					: new int[] { -1 };

		boolean gpsNetwork = false;

		for (int i = 0; i < widgetIds.length; i++) {
			final int widgetId = widgetIds[i];
			final SharedPreferences gp =
				Util.getPreferences(context, widgetId);
			if (gp.getBoolean("gpsLocation", true)
				|| gp.getBoolean("networkLocation", true)) {
				final long alarmsDisabledTime =
					gp.getLong("alarmsDisabledTime", Long.MAX_VALUE);
				final boolean alarmm = gp.getBoolean("alarm", true);
				// A stored alarmsDisabledTime counts as having alarms even when alarm is false.
				final boolean alarms = alarmm || alarmsDisabledTime != Long.MAX_VALUE;
				final boolean hideForWidget =
					widgetId == -1 && !alarms && (instances || !hasWidgets);

				if (gpsNetwork || !hideForWidget)
					gpsNetwork = true;
			}
		}

		return gpsNetwork;
	}

	@Override
	public IBinder onBind(final Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		final SharedPreferences gp = Util.getPreferences(this, -1);
		final PowerManager mgr =
			(PowerManager) getSystemService(Context.POWER_SERVICE);

		// The wake lock is taken only while the screen is off, and it keeps the CPU running until
		// onDestroy releases it.
		if (!Util.isScreenOn(mgr))
			if (gp.getBoolean("instances", false)
				|| gp.getBoolean("backgroundPolicy", true)) {
				wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());

				try {
					wakeLock.acquire();
					// Not reference counted, so the single release in onDestroy frees it.
					wakeLock.setReferenceCounted(false);
				} catch (final SecurityException se) {
					Log.w("RainAlarm", se);
					wakeLock = null;
				}
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		synchronized (sync) {
			if (rain != null && rain.isAlive())
				rain.interrupt();
		}

		if (wakeLock != null)
			try {
				wakeLock.release();
			} catch (final SecurityException se) {
			}
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		synchronized (sync) {
			startIds.add(new ServiceStart(startId));

			// A null intent carries no request, so the id is released at once.
			if (intent == null) {
				stopSelfResultSafely(startId);
			} else {
				final boolean start = intent.getBooleanExtra(KEY_START, true);
				final int repeating = intent.getIntExtra(KEY_REPEATING, 0);

				// A running thread adopts the id and releases it when it finishes, so several
				// starts share one lookup.
				if (start && rain != null && rain.isAlive()) {
					rain.addStartId(startId);
				} else if (!start) {
					// interruptWoReschedule turns off rescheduling, so the thread cancels the
					// alarm instead of renewing it.
					if (rain != null && rain.isAlive())
						rain.interruptWoReschedule();

					stopSelfResultSafely(startId);
				} else {
					final boolean onlyLast =
						intent.getBooleanExtra(KEY_ONLY_LAST, false);
					final Location location =
						intent.getParcelableExtra(KEY_LOCATION);
					final boolean allLocations =
						intent.getBooleanExtra(KEY_ALL_LOCATIONS, false);
					final boolean byApp =
						intent.getBooleanExtra(KEY_BY_APP, false);
					rain =
						new LocationServiceThread(LocationService.this, startId, repeating,
							onlyLast, location, allLocations, byApp);
					rain.start();
				}
			}
		}
	}

	/**
	 * Safely stops the service.
	 *
	 * @param startId the start id of the calling service
	 * @return if service was really stopped
	 */
	boolean stopSelfResultSafely(final int startId) {
		// Only the oldest pending id can actually stop the service; a later id is only marked with
		// stop(). For example, with ids 3, 4 and 5 queued, stopping 4 marks it. Stopping 3
		// afterwards stops 3 and 4 and leaves 5 at the head.
		boolean ret = false;

		synchronized (sync) {
			final int index = startIds.indexOf(new ServiceStart(startId));

			if (index == 0) {
				startIds.remove(index);

				try {
					// stopSelfResult stops the service only when startId is the latest id it
					// received, so its result tells whether the service really stopped.
					ret = stopSelfResult(startId);
				} catch (final NullPointerException npe) {
					Log.w("RainAlarm", "stopSelfResult null");
				}

				while (startIds.size() > 0) {
					final ServiceStart s = (ServiceStart) startIds.get(0);

					if (s.isStop()) {
						startIds.remove(0);

						try {
							stopSelfResult(s.getStartId());
						} catch (final NullPointerException npe) {
							Log.w("RainAlarm", "stopSelfResult null");
						}
					} else {
						break;
					}
				}
			} else {
				((ServiceStart) startIds.get(index)).stop();
			}
		}

		return ret;
	}
}
