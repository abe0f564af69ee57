/*
 * Runs one background refresh for a widget, or for the app-wide instance when the widget id is -1.
 * The refresh can wait for a fresh location, fetch a normalized rain result, draw the widgets,
 * fire matching alarms and store the new readings in the widget's preferences. It then re-arms or
 * cancels the periodic update alarm. run() drives these steps and always ends in runFinally, which
 * stops every collected start id and unregisters the location listener. addStartId can be called
 * by the owning service while run is in progress; it redraws the widgets from the values cached
 * under widgetsSync.
 */
package de.syrero.rain.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.syrero.mutil.MMath;
import de.syrero.rain.core.config.RainAlarmFragment;
import de.syrero.rain.core.smartwatch.SWService;
import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.ConnectivityReceiver;
import de.syrero.rain.core.util.ExternalStorageReceiver;
import de.syrero.rain.core.util.Licensing;
import de.syrero.rain.core.util.Loader;
import de.syrero.rain.core.util.NormalizedRainResult;
import de.syrero.rain.core.util.Updater;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WidgetUtil;
import unnamed.LocationHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

class UpdateServiceThread extends Thread {

	/**
	 * The owning service, which supplies the context, the global preferences, the locks syncUpdate
	 * and sync, and the threads registry that runFinally removes this widget id from.
	 */
	final UpdateService updateService;

	/**
	 * Search radius read from "radiusNew" (default 75) in run before getResult. It feeds the
	 * Loader query, the distance text of alarms and the distance shown by style-2 widgets.
	 */
	private float radius = 0;
	/**
	 * -1 selects the app-wide path: smartwatch updates, the global "next" time,
	 * ExternalStorageReceiver and alarm-window scheduling. Any other value draws only that one
	 * widget.
	 */
	private int widgetId = 0;
	/**
	 * Set from RainAppWidgetProvider.enable at the start of run; when true, reschedule uses 1
	 * minute instead of the interval for the next update.
	 */
	private boolean firstRun = false;
	/**
	 * Raw list of Integer start ids. Each one is passed to stopSelfResultSafely in runFinally's
	 * finally block, so ids added through addStartId are stopped too.
	 */
	private ArrayList startIds = new ArrayList(1);
	/**
	 * Kept next to the platform flag because catching InterruptedException clears the platform
	 * flag; isInterrupted ORs both so runFinally and getResult still see the interruption.
	 */
	private boolean interrupted = false;
	/**
	 * Defaults to true, so an interrupted thread still reschedules in runFinally; only
	 * interruptWoReschedule turns it off.
	 */
	private boolean rescheduleInterrupted = true;
	/**
	 * Global "instances" preference. When it is set, the app-wide thread draws no widgets, and
	 * runFinally and reschedule cancel its schedule once alarms are off.
	 */
	private boolean instances = false;
	private boolean plus = false;
	private boolean plusAndLicensed = false;

	/**
	 * Lock for the widgets* cache below and for all widget drawing, so a redraw from addStartId
	 * cannot interleave with run's drawing.
	 */
	private Object widgetsSync = new Object();
	/**
	 * Becomes true after the first complete updateWidgets pass; until then updateWidgetsForTheme
	 * draws only the placeholder.
	 */
	private boolean widgetsUpdated = false;

	/**
	 * -5 means no result has been cached yet. updateWidgets overwrites it with the result's state,
	 * which can be 0 or one of -1, -2 or -3.
	 */
	private int widgetsState = -5;
	/**
	 * Current readings as last drawn, after the display thresholds of updateWidgets have been
	 * applied.
	 */
	private int widgetsStrength = 0;
	private float widgetsProximity = 0;
	private float widgetsArea = 0;
	/**
	 * Previous readings as passed to updateWidgets, stored before its thresholds zero them, so a
	 * redraw applies the thresholds again.
	 */
	private int widgetsPreviousStrength = 0;
	private float widgetsPreviousProximity = 0;
	private float widgetsPreviousArea = 0;

	/**
	 * Per-widget preferences, read once in the constructor; run, runFinally and reschedule all
	 * read and write through this instance.
	 */
	private SharedPreferences preferences = null;

	/**
	 * Interval in minutes that the current repeating alarm was armed with. reschedule re-arms only
	 * when the new interval or the next delay differs from it.
	 */
	private int repeating = 0;
	boolean waitForLocation = false;
	private boolean triggerAlarm = true;
	/**
	 * Set by an alarm that reschedule armed with reset; it keeps the previous readings even when
	 * the last update is older than two intervals.
	 */
	private boolean doNotReset = false;

	/**
	 * Set once run has called enable. Before that, addStartId only records the id and does not
	 * redraw.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);

	/**
	 * Reads the plus flags, the global "instances" switch and the widget's preferences eagerly, so
	 * they are fixed for the whole run; the thread name carries the widget id.
	 */
	public UpdateServiceThread(UpdateService updateService, int widgetId, int startId, int repeating,
							   boolean waitForLocation, boolean triggerAlarm, boolean doNotReset) {
		super("UpdateServiceThread" + widgetId);

		this.updateService = updateService;

		plus = Util.isPlus(updateService);
		plusAndLicensed = plus && Util.isPlusAndLicensed(updateService);

		this.widgetId = widgetId;
		startIds.add(startId);
		this.repeating = repeating;
		this.waitForLocation = waitForLocation;
		this.triggerAlarm = triggerAlarm;
		this.doNotReset = doNotReset;

		instances = updateService.globalPreferences.getBoolean("instances", false);

		preferences = Util.getPreferences(updateService, widgetId);
	}


	/**
	 * Registers another start id, which is stopped when this run ends. If run has already begun,
	 * it redraws the widgets from the cached values so that theme changes show without a new
	 * fetch.
	 */
	public void addStartId(int startId) {
		startIds.add(startId);

		boolean isInitialized;
		synchronized (initialized) {
			isInitialized = initialized.get();
		}

		if (isInitialized) {
			updateWidgetsForTheme(preferences);
		}
	}

	/**
	 * Sets the own flag after the platform interrupt. A wait or sleep that catches the exception
	 * clears the platform flag, but this flag keeps isInterrupted true.
	 */
	@Override
	public void interrupt() {
		super.interrupt();

		interrupted = true;
	}


	/**
	 * Interrupts and also makes runFinally skip its whole rescheduling block, because the
	 * condition there is !isInterrupted() || rescheduleInterrupted.
	 */
	protected void interruptWoReschedule() {
		rescheduleInterrupted = false;

		interrupt();
	}


	/**
	 * Instance override, used by runFinally and by getResult's checks between blocking steps.
	 */
	@Override
	public boolean isInterrupted() {
		return interrupted || super.isInterrupted();
	}

	/**
	 * run waits on this thread's own monitor; a change to the stored actual latitude or longitude
	 * wakes it before the timeout, so the fetch uses the new fix.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferencesListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// wake up the thread waiting for the current location
			if ("latitude_actual".equals(key) || "longitude_actual".equals(key)) {
				synchronized (UpdateServiceThread.this) {
					UpdateServiceThread.this.notifyAll();
				}
			}
		}

	};

	/**
	 * Errors before the result is known leave state at -1 and strength at -1, so runFinally
	 * reschedules as if nothing had changed.
	 */
	@Override
	public void run() {
		Util.prepareCatcher(updateService, this);

		int state = -1;

		float proximity = 0;
		float area = 0;

		int previousStrength = -1;
		float previousProximity = -1;
		float previousArea = -1;

		int strength = -1;

		long now = -1;

		// Stays null unless checkAlarms runs; reschedule then treats the alarms as not all fired.
		Boolean[] alarmsAdded = null;

		boolean refreshingWidgets = false;
		boolean airplaneMode = false;

		firstRun = RainAppWidgetProvider.enable(updateService, widgetId);

		// Set before the location wait, so start ids added during the wait already redraw the
		// widgets.
		synchronized (initialized) {
			initialized.set(true);
		}

		// If an actual location is needed and no wait was requested, this starts LocationService,
		// asking only for the last known fix when the device is not plugged in. When the caller
		// already set waitForLocation, only the listener is registered.
		if (!waitForLocation && Util.isActualLocationNeeded(updateService, preferences)) {
			waitForLocation = true;

			updateService.globalPreferences.registerOnSharedPreferenceChangeListener(preferencesListener);

			Intent serviceIntent = new Intent("location", null, updateService, LocationService.class);
			serviceIntent.putExtra("start", true);
			serviceIntent.putExtra("onlyLast", !Util.isPlugged(updateService));
			updateService.startService(serviceIntent);

		} else if (waitForLocation) {
			updateService.globalPreferences.registerOnSharedPreferenceChangeListener(preferencesListener);
		}

		// The version migration is serialized across threads by the service's syncUpdate lock. It
		// runs only when both the installed and the stored "lastVersion" codes are known and
		// differ; an unset stored code (-1) skips it.
		synchronized (updateService.syncUpdate) {
			int versionCode = -1;
			try {
				versionCode = updateService.getPackageManager().getPackageInfo(
						updateService.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e1) {
				//Can not happen
			}

			int lastVersionCode = updateService.globalPreferences.getInt("lastVersion", -1);

			if (versionCode != -1 && lastVersionCode != -1 && lastVersionCode != versionCode) {
				Updater.doUpdate(updateService, versionCode, lastVersionCode);
			}

		}


		// The app-wide run with a licensed plus build pushes to the smartwatch before fetching;
		// any failure there is only logged, so the refresh goes on.
		if (widgetId == -1 && plusAndLicensed) {
			try {
				SWService.updateWidgets(updateService);
			} catch (Throwable e) {
				Log.w("RainAlarm", e);
			}
		}

		Licensing licensing = Licensing.getInstance(updateService);

		// A licensing check runs when the plus build is not in a fine state, and otherwise on
		// roughly one run in fifty at random.
		if (plus && (!licensing.isFine(updateService) || new Random().nextInt(50) == 42)) {
			licensing.check(updateService, true);
		}

		airplaneMode = Settings.System.getInt(updateService.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;

		// When airplane mode is on, a stored "ignoreAirplane" decides the matter. Otherwise the
		// device counts as offline only when there is no active network or Wi-Fi is disabled.
		// Offline skips the fetch and makes runFinally cancel the schedule.
		if (airplaneMode) {
			if (preferences.contains("ignoreAirplane")) {
				airplaneMode = !preferences.getBoolean("ignoreAirplane", false);
			} else {

				WifiManager wifiManager = (WifiManager)updateService.getSystemService(Context.WIFI_SERVICE);

				NetworkInfo info =
						((ConnectivityManager)updateService.getSystemService(Context.CONNECTIVITY_SERVICE)).
								getActiveNetworkInfo();
				airplaneMode = info == null || !wifiManager.isWifiEnabled();
			}
		}

		try {
			// Waits while holding this thread's monitor, which the listener's notifyAll needs. An
			// out-of-range stored location, meaning no usable fix yet, allows a longer wait.
			// Example: an in-range fix gives 45000 + 5000 = 50000 ms, and an out-of-range one
			// gives 230000 ms.
			synchronized (this) {
				if (waitForLocation) {
					double[] xy = LocationHelper.queryCurrentLocation(updateService, null);
					float latitude = (float) xy[1];
					float longitude = (float) xy[0];
					boolean out = latitude > 85 || longitude > 180 || latitude < -85 || longitude < -180;

					long timeWait = out ? 225000 : 45000;
					timeWait += 5000;

					try {
						wait(timeWait);
					} catch (InterruptedException e) {
						interrupted = true;

						// The return still passes through the outer finally, so runFinally runs
						// and stops the start ids.
						return;
					}

				}
			}

			// Shows the refresh placeholder before the network fetch, which can take tens of
			// seconds.
			updateWidgetsInitially(preferences);

			NormalizedRainResult srr = new NormalizedRainResult();

			// The fetch is blocked without a basic or fine license, or until the "privacyPolicy"
			// preference is set.
			boolean restricted = (!licensing.isBasic(updateService) && !licensing.isFine(updateService)) ||
					!updateService.globalPreferences.getBoolean("privacyPolicy", false);

			boolean backgroundAllowedAlways = ((ConnectivityManager)updateService.
					getSystemService(Context.CONNECTIVITY_SERVICE)).getBackgroundDataSetting() ||
					preferences.getBoolean("ignoreSystemBackground", false);

			radius = preferences.getFloat("radiusNew", 75f);

			// If any gate blocks the fetch, srr stays the freshly constructed result and its
			// default state and values are drawn and stored.
			if (!airplaneMode && !restricted && backgroundAllowedAlways) {
				srr = getResult(preferences, srr);
			}

			state = srr.getState();
			strength = srr.getStrength();
			proximity = srr.getProximity();
			area = srr.getArea();

			now = System.currentTimeMillis();


			// The interval preference is counted in steps of 5 minutes, so the default 6 gives 30
			// minutes.
			int intervalPeriod = preferences.getInt("interval", 6) * 5;

			int previousState = preferences.getInt("state", 0);
			previousStrength = preferences.getInt("strength", 0);

			previousProximity = preferences.getFloat("proximityNew", 0f);
			previousArea = preferences.getFloat("areaNew", 0f);

			long intervalPeriodInMin = intervalPeriod * 60000;
			long lastUpdateTime = preferences.getLong("time", 0);

			// Previous readings older than two intervals are dropped, so the trend arrows compare
			// against zero. Example: with 30-minute steps, a last update 61 minutes ago resets
			// them. doNotReset overrides this.
			if (now - lastUpdateTime > 2 * intervalPeriodInMin && !doNotReset) {
				previousStrength = 0;
				previousProximity = 0;
				previousArea = 0;
			}

			if (widgetId == -1 && plusAndLicensed) {
				try {
					SWService.updateWidgets(updateService, state, strength, proximity, area, previousStrength,
							previousProximity, previousArea);
				} catch (Throwable e1) {
					Log.w("RainAlarm", e1);
				}
			}

			// Returns true while any drawn widget's "widgetReset" time lies in the future. The
			// alarm check and the storing of readings are then skipped, and runFinally only
			// schedules a quick refresh.
			refreshingWidgets = updateWidgets(preferences, state, strength, proximity,
					area, previousStrength, previousProximity, previousArea);

			// The previous run stored triggerAlarm false, so it checked no alarms. The older
			// baseline from before that run is used, so a rise since the last checked reading can
			// still fire.
			if (!preferences.getBoolean("triggerAlarm", true)) {
				previousProximity = preferences.getFloat("proximityBeforeNew", previousProximity);
				lastUpdateTime = preferences.getLong("timeBefore", lastUpdateTime);
			}

			if (!refreshingWidgets) {
				// Alarms are checked only when this run may trigger them and more than 240000 ms
				// (4 minutes) have passed since the baseline. Any state other than 0 clears the
				// alarms instead of checking them.
				if (triggerAlarm && (now - lastUpdateTime) > 240000) {
					if (state != 0) {
						clearAlarms();
					} else {
						alarmsAdded = checkAlarms(preferences, strength, proximity, area, previousProximity);
					}
				}

				// "strengthBefore", "proximityBeforeNew", "areaBeforeNew" and "timeBefore" keep
				// the baseline. They are the values that a later run with triggerAlarm false falls
				// back to.
				SharedPreferences.Editor pe = preferences.edit();
				pe.putString("serverMessage", srr.getMessage());
				pe.putBoolean("serverMessageOnce", srr.isMessageOnce());

				pe.putInt("state", state);
				pe.putInt("strengthBefore", previousStrength);
				pe.putInt("strength", strength);

				pe.putFloat("proximityBeforeNew", previousProximity);
				pe.putFloat("proximityNew", proximity);
				pe.putFloat("areaBeforeNew", previousArea);
				pe.putFloat("areaNew", area);

				pe.putBoolean("triggerAlarm", triggerAlarm);

				pe.putLong("time", now);
				pe.putLong("timeBefore", lastUpdateTime);

				Util.commit(pe);
			}

			// ConnectivityReceiver is enabled when the state turns to -1 and disabled when it
			// leaves -1. When the state stays -1 and no network is active, airplane is set, so
			// runFinally cancels the periodic alarm.
			if (!WidgetUtil.isTouchWiz444(updateService)) {
				if (state == -1 && state != previousState) {
					ComponentName receiver = new ComponentName(updateService, ConnectivityReceiver.class);
					PackageManager pm = updateService.getPackageManager();

					pm.setComponentEnabledSetting(receiver,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);

				} else if (previousState == -1 && state != previousState) {
					ComponentName receiver = new ComponentName(updateService, ConnectivityReceiver.class);
					PackageManager pm = updateService.getPackageManager();

					pm.setComponentEnabledSetting(receiver,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);

				} else if (state == -1 && state == previousState) {
					NetworkInfo info =
							((ConnectivityManager)updateService.getSystemService(Context.CONNECTIVITY_SERVICE)).
									getActiveNetworkInfo();
					airplaneMode = info == null;
				}
			}

		} catch (InterruptedException e) {
			interrupted = true;
		} catch (Throwable t) {
			Log.w("RainAlarm", t);
		} finally {
			runFinally(refreshingWidgets, airplaneMode, state, strength, alarmsAdded);
		}

	}

	/**
	 * Skips all scheduling when the thread was interrupted without reschedule. The finally block
	 * always unregisters the listener, removes this widget id from the service's threads under its
	 * sync lock and stops every collected start id, even after the early returns.
	 */
	private void runFinally(boolean refreshingWidgets, boolean airplane, int state, int strength, Boolean[] alarmsAdded) {
		try {
			if (!isInterrupted() || rescheduleInterrupted) {
				int[] ids = WidgetUtil.getWidgetIds(updateService);

				// A widget id that is no longer placed on the home screen has its update alarm
				// cancelled and is handed to widgetMinus, and nothing is rescheduled.
				if (widgetId != -1) {
					boolean found = false;

					for (int i = 0; i < ids.length && !found; i++) {
						if (ids[i] == widgetId) {
							found = true;
						}
					}

					if (!found) {
						cancel();

						RainAppWidgetProvider.widgetMinus(updateService, widgetId, false);

						return;
					}
				}

				// Alarms count as on when the switch is set or a timed toggle is pending. With no
				// widgets visible, they count as on only if some stored alarm row has its enabled
				// column (index 2) set to 1.
				long alarmsTime = preferences.getLong("alarmsDisabledTime", Long.MAX_VALUE);
				boolean on = preferences.getBoolean("alarm", true) || alarmsTime != Long.MAX_VALUE;
				boolean visible = ids.length > 0;
				if (on && !visible) {
					on = false;

					AlarmsDB db = new AlarmsDB(updateService);

					db.open();

					Cursor cursor = null;
					try {
						cursor = db.getAll(widgetId);

						while (cursor.moveToNext() && !on) {
							on =  cursor.getInt(2) == 1;
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}

						db.close();
					}
				}

				// While a widget is still resetting, a refresh is requested 15000 ms later through
				// the provider instead of the regular schedule.
				if (refreshingWidgets) {
					RainAppWidgetProvider.initiateBackgroundShifted(updateService, preferences,
							preferences.getBoolean("backgroundPolicy", true),
							widgetId, 15000, "UpdateService.refreshSoon");
					return;
				}

				// The app-wide schedule stops when alarms are off and either instances are used or
				// no widget is visible. Any thread stops it when offline.
				if ((widgetId == -1 && !on && (instances || !visible)) || airplane) {
					cancel();

					return;
				}

				// Because && binds tighter than ||, this is true for "no rain" (state 0 with
				// strength 0) or for state -1; reschedule may lengthen the interval in both cases.
				reschedule(preferences, visible, state == 0 && strength == 0 || state == -1, alarmsAdded);
			}
		} catch (Exception e) {
			Log.w("RainAlarm", e);

		} finally {
			updateService.globalPreferences.unregisterOnSharedPreferenceChangeListener(preferencesListener);

			synchronized(updateService.sync) {
				updateService.threads.remove(widgetId);

				for (int startId : (ArrayList<Integer>)startIds) {
					updateService.stopSelfResultSafely(startId);
				}
			}
		}
	}

	/**
	 * The PendingIntent is rebuilt with the same action, component and request code 0 that
	 * reschedule uses, which is what makes it match the armed one. The app-wide id also clears the
	 * global "next" time and disables ExternalStorageReceiver.
	 */
	private void cancel() {

		if (widgetId == -1) {
			SharedPreferences.Editor ed = updateService.globalPreferences.edit();

			ed.putLong("next", 0);

			Util.commit(ed);

			ExternalStorageReceiver.disable(updateService);
		}

		AlarmManager am = (AlarmManager)updateService.getSystemService(Context.ALARM_SERVICE);

		Intent alarm = new Intent("update_" + Integer.toString(widgetId), null,
				updateService, UpdateService.class);

		am.cancel(PendingIntent.getService(updateService,
				0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Returns one flag per alarm row plus a final slot. A row flag is null when alarms are off or
	 * the row is disabled, false when the row did not fire or was held back, and true when it
	 * fired. After merging, the array is shorter by one per merged pair, and the final slot tells
	 * whether a notification alarm fired.
	 */
	private Boolean[] checkAlarms(SharedPreferences appWidgetPreferences, int strength, float proximity, float area, float proximityBefore) {
		long alarmsEnable = appWidgetPreferences.getLong("alarmsEnabledTime", Long.MAX_VALUE);
		long alarmsDisable = appWidgetPreferences.getLong("alarmsDisabledTime", Long.MAX_VALUE);
		long now = System.currentTimeMillis();

		// Any alarm still playing for this widget is stopped first.
		Intent serviceIntent = new Intent("alarm_" + Integer.toString(widgetId),
				null, updateService, AlarmService.class);
		serviceIntent.putExtra("widgetId", widgetId);
		serviceIntent.putExtra("stop", true);
		updateService.startService(serviceIntent);

		// When the proximity changed, the smartwatch notifications are cleared, and inside the
		// loop each row's notification, whose id is the row id plus a fixed offset, is cancelled.
		if (proximity != proximityBefore) {
			try {
				Intent serviceIntent2 = new Intent("de.syrero.rain.notification_clear",
						null, updateService, SWService.class);
				serviceIntent2.putExtra("widgetId", widgetId);
				updateService.startService(serviceIntent2);
			} catch (Throwable e) {
				Log.w("RainAlarm", e);
			}
		}

		NotificationManager nm = (NotificationManager)updateService.
				getSystemService(Context.NOTIFICATION_SERVICE);

		boolean widgetAlarm = appWidgetPreferences.getBoolean("alarm", true);
		// On when the widget's "alarm" switch is set and its enabled-time has not passed, or when
		// its disabled-time has passed. reschedule flips the switch when those times arrive.
		boolean on = (widgetAlarm && alarmsEnable >= now) || (alarmsDisable < now);

		AlarmsDB db = new AlarmsDB(updateService);

		db.open();

		StringBuilder log = new StringBuilder();

		Cursor cursor = null;

		Boolean[] alarmsAdded = null;

		boolean notified = false;

		try {
			cursor = db.getAll(widgetId);

			// The extra final slot of alarmsAdded is written only at the end, with the notified
			// flag.
			alarmsAdded = new Boolean[cursor.getCount() + 1];
			Boolean[] addNotification = new Boolean[cursor.getCount()];
			Boolean[] alarmsNoti = new Boolean[cursor.getCount()];

			Calendar calendar = Calendar.getInstance();
			// Minutes since midnight; for example 14:30 gives 870.
			int minutesOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

			ArrayList<Intent> intentsAlarm = new ArrayList<Intent>(2);

			while(cursor.moveToNext()) {
				int id = cursor.getInt(0);

				Intent intent = null;

				try {
					if (proximity != proximityBefore) {
						nm.cancel(cursor.getInt(0) + 1979);
					}
					String uri = cursor.getString(11);
					int vibPattern = cursor.isNull(12)
							? -1
							: cursor.getInt(12);

					boolean tts = !cursor.isNull(13) && cursor.getInt(13) == 1;

					// Every enabled row starts with false flags when alarms are on, so the merge
					// step below can tell enabled rows from disabled ones.
					if (on && cursor.getInt(2) == 1) {
						alarmsAdded[cursor.getPosition()] = false;

						addNotification[cursor.getPosition()] = false;

						alarmsNoti[cursor.getPosition()] = false;
					}

					// Only a real rise in proximity, beyond a 0.0001 float tolerance, can fire.
					// The row must also have at least one output: a vibration pattern, a sound URI
					// or a notification.
					if (proximity > proximityBefore + 0.0001f && on && cursor.getInt(2) == 1 &&
							(vibPattern != -1 || uri != null || tts)) {
						String timeFrom = cursor.getString(3);
						String timeTo = cursor.getString(4);

						int minutesTo = 0;
						int minutesFrom = 0;

						// Times are parsed in a fixed locale's short format. A parse failure
						// leaves both bounds at 0, and equal bounds mean no time restriction.
						if (timeFrom != null && timeTo != null) {
							try {
								DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);
								Calendar calendarFrom = Calendar.getInstance();
								Date dateFrom = timeFormat.parse(timeFrom);
								calendarFrom.setTime(dateFrom);
								minutesFrom = calendarFrom.get(Calendar.HOUR_OF_DAY) * 60 + calendarFrom.get(Calendar.MINUTE);
								Calendar calendarTo = Calendar.getInstance();
								Date dateTo = timeFormat.parse(timeTo);
								calendarTo.setTime(dateTo);
								minutesTo = calendarTo.get(Calendar.HOUR_OF_DAY) * 60 + calendarTo.get(Calendar.MINUTE);

							} catch (ParseException e) {
								/*NOP*/
							}

							// outside of the alarm's time window
							if (minutesFrom != minutesTo &&
									((minutesFrom < minutesTo && (minutesFrom > minutesOfDay || minutesOfDay >= minutesTo))
											|| (minutesFrom > minutesTo && minutesFrom > minutesOfDay && minutesOfDay >= minutesTo))) {
								// Example for 08:00 to 20:00 (480 to 1200): at 21:00 (1260) the
								// row is skipped. An overnight 22:00 to 06:00 window (1320 to 360)
								// skips at 12:00 (720) but not at 23:00. The continue still runs
								// the finally below.
								continue;
							}
						}

						int proximityFrom = cursor.getInt(5);
						int proximityTo = cursor.getInt(6);
						// The row's proximity range is compared with the inverted value. Example:
						// proximity 80 gives 20, which passes a 0..30 range. A null or -1 bound
						// turns each of these range checks off.
						float currentProximity = 100 - proximity;

						if (!(cursor.isNull(5) || cursor.isNull(6) || proximityFrom == -1 || proximityTo == -1)
								&& !(proximityFrom <= currentProximity && currentProximity <= proximityTo)) {
							continue;
						}

						int strengthFrom = cursor.getInt(7);
						int strengthTo = cursor.getInt(8);

						if (!(cursor.isNull(7) || cursor.isNull(8) || strengthFrom == -1 || strengthTo == -1)
								&& !(strengthFrom <= strength && strength <= strengthTo)) {
							continue;
						}

						float areaFrom = cursor.getFloat(9);
						float areaTo = cursor.getFloat(10);

						if (!(cursor.isNull(9) || cursor.isNull(10) || areaFrom == -1 || areaTo == -1)
								&& !(areaFrom <= area && area <= areaTo)) {
							continue;
						}

						// The action carries the row id, so each row's PendingIntent stays
						// distinct even though all use request code 0.
						intent = new Intent("alarm_" + Integer.toString(id), null,
								updateService, AlarmService.class);
						intent.putExtra("widgetId", widgetId);
						intent.putExtra("when", now);
						intent.putExtra("id", id);
						intent.putExtra("stop", false);

						boolean vibration = false;
						boolean sound = false;
						boolean noti = false;

						String name = cursor.getString(1);

						if (instances && widgetId != -1) {
							name = Util.getInstanceName(updateService, widgetId, appWidgetPreferences) + " " + name;
						}

						String formattedRainValue = null;
						String formattedRainUnit = null;
						String formattedRainUnitLong = null;
						String formattedArea = null;
						String formattedStrength = null;
						float railValue = 0;

						// The texts are formatted only for speech or notification output. The
						// distance is radius × (100 − proximity) / 100; for example, radius 75 and
						// proximity 80 give 15. Strength and area below 1 are shown as 1.
						if (tts || RainAlarmFragment.SPEECH_URI_STRING.equals(uri)) {
							railValue = radius * currentProximity / 100f;

							int currentStrength = strength;
							float currentArea = area;

							if (currentStrength < 1) {
								currentStrength = 1;
							}

							if (currentArea < 1) {
								currentArea = 1;
							}

							formattedRainValue = RainAConstants.FLOAT_FORMAT.format(Util.getValue(appWidgetPreferences, railValue));
							formattedRainUnit = Util.getUnit(updateService, appWidgetPreferences);
							formattedRainUnitLong = Util.getUnitLong(updateService, appWidgetPreferences, formattedRainValue);
							formattedStrength = RainAConstants.PERCENTAGE_FORMAT.format(currentStrength);
							formattedArea = RainAConstants.PERCENTAGE_FORMAT.format(currentArea);
							formattedStrength += Util.getUnitLongPercentage(updateService, appWidgetPreferences, formattedStrength);
							formattedArea += Util.getUnitLongPercentage(updateService, appWidgetPreferences, formattedArea);
						}

						intent.putExtra("vibration", vibPattern > 0);
						// The vibration factor rises with proximity in quarters; for example, 80 /
						// 25 rounded up gives 4 and 10 gives 1.
						intent.putExtra("vibFactor", (int)FloatMath.ceil(proximity / 25f));
						intent.putExtra("vibPattern", vibPattern);
						if (vibPattern > 0) {
							vibration = true;

							log.append("vibration,");
						}

						if (uri != null) {
							sound = true;

							log.append("sound,");

							intent.putExtra("soundUri", uri);

							if (RainAlarmFragment.SPEECH_URI_STRING.equals(uri)) {
								// The zero variant of the text is used when the distance is 0,
								// that is when proximity is 100.
								int resId = railValue == 0 ? R.string.alarm_speechTextZero : R.string.alarm_speechText;
								String speechText = updateService.getText(resId).toString();

								speechText = String.format(speechText,	formattedRainValue,
										formattedRainUnitLong, formattedStrength, formattedArea, name);
								intent.putExtra("speechText", speechText);
							}

						}

						if (tts) {
							noti = true;

							log.append("noti,");

							String notiTicker = updateService.getText(railValue == 0
									? R.string.alarm_notificationValueTickerZero
									: R.string.alarm_notificationValueTicker).toString();
							notiTicker = String.format(notiTicker, formattedRainValue,
									formattedRainUnit, formattedStrength,
									formattedArea, name);
							intent.putExtra("notiTicker", notiTicker);

							String notiText = updateService.getText(R.string.alarm_notificationValueText2).
									toString();
							notiText = String.format(notiText, formattedStrength, formattedArea);
							intent.putExtra("notiText", notiText);

							// The title also switches to its zero variant when the formatted
							// distance reads "0" after rounding.
							String notiTitle = updateService.getText(railValue == 0 ||
									formattedRainValue.equals("0")
									? R.string.alarm_notificationValueTitle2Zero
									: R.string.alarm_notificationValueTitle2).
									toString();
							notiTitle = String.format(notiTitle, name, formattedRainValue, formattedRainUnit);
							intent.putExtra("notiTitle", notiTitle);

							intent.putExtra("notiColor", cursor.getInt(14));
						}

						// Vibration counts here only for a pattern above 0. A row whose only
						// output is pattern 0 passed the earlier check but keeps a null intent and
						// a false flag.
						if (vibration || sound || noti) {
							long lastAlarmTime = cursor.getLong(15);
							// With "intervalDynamicNew", a row that fired less than 3600000 ms
							// (one hour) ago is held back as false. addNotification stays true, so
							// a later merge can still release it.
							if (appWidgetPreferences.getBoolean("intervalDynamicNew", true) && lastAlarmTime > 0 &&
									now - lastAlarmTime < 3600000L) {
								alarmsAdded[cursor.getPosition()] = false;
							} else {
								if (tts) {
									notified = true;
								}

								alarmsAdded[cursor.getPosition()] = true;
							}

							addNotification[cursor.getPosition()] = true;

							alarmsNoti[cursor.getPosition()] = tts;

							log.append("name=" + name + ",");
							log.append(now + ";");
						} else {
							intent = null;
						}

					}
				} finally {
					// every row gets an entry, so the list stays aligned with the flag arrays
					intentsAlarm.add(intent);

					// A row whose flag ends true gets its last-alarm time set to now, which drives
					// the one-hour hold-back on later runs.
					Boolean addedOld = alarmsAdded[cursor.getPosition()];

					if (addedOld != null && addedOld) {
						db.update(id, now);
					}
				}
			}

			// unite alarms that do not collide in sound, vibration and notification
			for (int i = 0; i < intentsAlarm.size(); i++) {
				Intent intent = intentsAlarm.get(i);

				if (intent == null || alarmsAdded[i] == null) {
					continue;
				}

				String soundUri = intent.getStringExtra("soundUri");
				boolean vibration = intent.getBooleanExtra("vibration", false);
				String notiTicker = intent.getStringExtra("notiTicker");

				for (int j = i + 1; j < intentsAlarm.size(); j++) {
					Intent intent2 = intentsAlarm.get(j);

					if (intent2 == null || alarmsAdded[j] == null) {
						continue;
					}

					String soundUri2 = intent2.getStringExtra("soundUri");
					boolean vibration2 = intent2.getBooleanExtra("vibration", false);
					String notiTicker2 = intent2.getStringExtra("notiTicker");

					if ((soundUri != null && soundUri2 != null)
							|| (vibration && vibration2)
							|| (notiTicker != null && notiTicker2 != null)
							|| !addNotification[i] || !addNotification[j]) {
						continue;
					}

					// If exactly one of the pair fired and one is a notification alarm, the pair
					// is merged. The pair stays silent when the fired one is the non-notification,
					// and both count as fired otherwise. Example: a fired notification plus a
					// held-back sound both fire together.
					if (!alarmsAdded[i] || !alarmsAdded[j]) {
						boolean unite = false;

						if (alarmsAdded[i] ^ alarmsAdded[j] && (alarmsNoti[i] || alarmsNoti[j])) {
							if ((alarmsAdded[i] && !alarmsNoti[i] && alarmsNoti[j]) ||
									(alarmsAdded[j] && alarmsNoti[i] && !alarmsNoti[j])) {
								alarmsAdded[i] = false;
								alarmsAdded[j] = false;
							} else {
								alarmsAdded[i] = true;
								alarmsAdded[j] = true;
							}

							alarmsNoti[i] = true;
							alarmsNoti[j] = true;

							unite = true;
						}

						if (!unite) {
							continue;
						}
					}

					if (soundUri == null && soundUri2 != null) {
						intent.putExtra("soundUri", soundUri2);
						String msgTemp = intent2.getStringExtra("speechText");
						if (msgTemp != null) {
							intent.putExtra("speechText", msgTemp);
						}
					}

					if (!vibration && vibration2) {
						intent.putExtra("vibration", vibration2);
						intent.putExtra("vibFactor", intent2.getIntExtra("vibFactor", -1));
						intent.putExtra("vibPattern", intent2.getIntExtra("vibPattern", -1));
					}

					if (notiTicker == null && notiTicker2 != null) {
						intent.putExtra("notiTicker", notiTicker2);
						intent.putExtra("notiText", intent2.getStringExtra("notiText"));
						intent.putExtra("notiTitle", intent2.getStringExtra("notiTitle"));
						intent.putExtra("notiColor", intent2.getIntExtra("notiColor", -1));
					}

					// alarmsAdded is one longer than the other two arrays because of its final
					// slot. The k < alarmsNoti.length guard copies the shorter arrays without
					// reading past their end.
					Boolean[] alarmsAdded2 = new Boolean[alarmsAdded.length - 1];
					Boolean[] alarmsNoti2 = new Boolean[alarmsAdded.length - 1];
					Boolean[] addNotification2 = new Boolean[alarmsAdded.length - 1];

					for (int k = 0; k < j; k++) {
						alarmsAdded2[k] = alarmsAdded[k];

						if (k < alarmsNoti.length) {
							alarmsNoti2[k] = alarmsNoti[k];
							addNotification2[k] = addNotification[k];
						}
					}

					for (int k = j + 1; k < alarmsAdded.length; k++) {
						alarmsAdded2[k - 1] = alarmsAdded[k];

						if (k < alarmsNoti.length) {
							alarmsNoti2[k - 1] = alarmsNoti[k];
							addNotification2[k - 1] = addNotification[k];
						}
					}

					intentsAlarm.remove(j);
					alarmsAdded = alarmsAdded2;
					alarmsNoti = alarmsNoti2;

					addNotification = addNotification2;

					break;
				}

			}

			// The first intent starts at once if it fired. Later fired intents are queued on
			// wake-up alarms 2 s apart, at +2 s, +4 s and so on, and any earlier identical
			// PendingIntent is cancelled first.
			if (intentsAlarm.size() > 0) {
				if (alarmsAdded[0] != null && alarmsAdded[0]) {
					Intent serviceIntent1 = intentsAlarm.get(0);

					updateService.startService(serviceIntent1);
				}

				AlarmManager am = (AlarmManager)updateService.getSystemService(Context.ALARM_SERVICE);
				long timeNow = SystemClock.elapsedRealtime() + 2000;

				for (int i = 1; i < intentsAlarm.size(); i++) {
					if (alarmsAdded[i] == null || !alarmsAdded[i]) {
						continue;
					}

					Intent serviceIntent1 = intentsAlarm.get(i);

					PendingIntent serviceIntent2 = PendingIntent.getService(updateService,
							0, serviceIntent1, PendingIntent.FLAG_UPDATE_CURRENT);

					am.cancel(serviceIntent2);

					am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeNow, serviceIntent2);

					timeNow += 2000;
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}

			db.close();
		}

		// A summary of each fired row's outputs, name and time is kept in "lastAlarm".
		if (log.length() > 0) {
			SharedPreferences.Editor ed = appWidgetPreferences.edit();

			ed.putString("lastAlarm", log.toString());

			Util.commit(ed);
		}

		alarmsAdded[alarmsAdded.length - 1] = notified;

		return alarmsAdded;
	}

	private void checkAndroidWearContextualCard(
			SharedPreferences appWidgetPreferences, int strength, float proximity, float area) {
		int strengthFrom = appWidgetPreferences.getInt("widgetStrengthFrom", -1);
		float areaFrom = appWidgetPreferences.getFloat("widgetAreaFrom", 0.5f);
	}

	/**
	 * Unlike checkAlarms, this stops the running alarm, clears the smartwatch notifications and
	 * cancels every row's notification unconditionally. It is used when the state is not 0.
	 */
	private void clearAlarms() {
		Cursor cursor = null;

		Intent serviceIntent = new Intent("alarm_" + Integer.toString(widgetId),
				null, updateService, AlarmService.class);
		serviceIntent.putExtra("widgetId", widgetId);
		serviceIntent.putExtra("stop", true);
		updateService.startService(serviceIntent);

		try {
			Intent serviceIntent2 = new Intent("de.syrero.rain.notification_clear",
					null, updateService, SWService.class);
			serviceIntent2.putExtra("widgetId", widgetId);
			updateService.startService(serviceIntent2);
		} catch (Throwable e) {
			Log.w("RainAlarm", e);
		}

		NotificationManager nm = (NotificationManager)updateService.
				getSystemService(Context.NOTIFICATION_SERVICE);

		AlarmsDB db = new AlarmsDB(updateService);

		db.open();

		try {
			cursor = db.getAll(widgetId);

			while (cursor.moveToNext()) {
				nm.cancel(cursor.getInt(0) + 1979);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			db.close();
		}
	}

	/**
	 * Returns the passed result unchanged when no location-valid fetch succeeds. An out-of-range
	 * location (longitude beyond ±180 or latitude beyond ±85) sets state -3 instead.
	 */
	private NormalizedRainResult getResult(SharedPreferences appWidgetPreferences, NormalizedRainResult srr)
			throws InterruptedException {
		int sectorFrom = appWidgetPreferences.getInt("sectorFrom", 0);
		int sectorTo = appWidgetPreferences.getInt("sectorTo", 0);

		float[] location = new float[2];

		// The widget's fixed coordinates are used only when both GPS and network location are off;
		// otherwise the main location as LocationHelper reads it (the last actual position, or the
		// newer settings' manual place, as text or number). Index 0 holds longitude and index 1
		// latitude.
		if (!appWidgetPreferences.getBoolean("gpsLocation", true) &&
				!appWidgetPreferences.getBoolean("networkLocation", true)) {
			double[] xy = LocationHelper.queryManualLocation(appWidgetPreferences);
			location[0] = (float) xy[0];
			location[1] = (float) xy[1];
		} else {
			double[] xy = LocationHelper.queryCurrentLocation(updateService, null);
			location[0] = (float) xy[0];
			location[1] = (float) xy[1];
		}

		// Each blocking step is followed by an interrupt check, so run's catch can mark the thread
		// interrupted and skip storing.
		if (isInterrupted()) {
			throw new InterruptedException();
		}

		if (!(location[0] > 180 || location[1] > 85 || location[0] < -180 || location[1] < -85)) {
			NormalizedRainResult result = Loader.getResult(updateService, location[0], location[1], radius,
					sectorFrom, sectorTo);

			if (isInterrupted()) {
				throw new InterruptedException();
			}

			// second try after waking up the wifi connection
			if (result == null && appWidgetPreferences.getBoolean("wifiPolicy", false)) {
				WifiManager wifiManager = (WifiManager)updateService.getSystemService(Context.WIFI_SERVICE);

				NetworkInfo info =
						((ConnectivityManager)updateService.getSystemService(Context.CONNECTIVITY_SERVICE)).
								getActiveNetworkInfo();
				// The retry runs only when no network is active but Wi-Fi is enabled. It holds a
				// Wi-Fi lock, reconnects and waits 15000 ms before the second query. The lock is
				// released and Wi-Fi disconnected afterwards, also on interruption.
				if (info == null && wifiManager.isWifiEnabled()) {
					WifiManager.WifiLock lock = wifiManager.createWifiLock("rainLock");
					lock.acquire();

					wifiManager.reconnect();

					try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {
						lock.release();
						wifiManager.disconnect();

						throw e;
					}

					result = Loader.getResult(updateService, location[0], location[1], radius,
							sectorFrom, sectorTo);

					lock.release();
					wifiManager.disconnect();
				}
			}

			if (isInterrupted()) {
				throw new InterruptedException();
			}

			// A null result keeps the caller's default result, whose values are then drawn and
			// stored.
			if (result != null) {
				Util.addSig(updateService);

				srr = result;
			}
		} else {
			srr.setState(-3);
		}

		// refresh the providers once a week
		long providersTime = updateService.globalPreferences.getLong("providers", 0);

		// 604800000 ms is seven days. The time is stored only when getProviders returns true, so a
		// failed refresh is retried on the next run; this also happens for out-of-range locations.
		if (System.currentTimeMillis() - providersTime >= 604800000L && Loader.getProviders(updateService)) {
			SharedPreferences.Editor ed = updateService.globalPreferences.edit();
			ed.putLong("providers", System.currentTimeMillis());

			Util.commit(ed);
		}

		return srr;
	}

	/**
	 * Computes the next delay in minutes and arms an inexact repeating update alarm. allAdded
	 * ignores the final slot and counts null rows as fired; a null array makes it false.
	 */
	private void reschedule(SharedPreferences appWidgetPreferences, boolean visible, boolean sameMessage, Boolean[] alarmsAdded) {
		boolean allAdded = alarmsAdded != null;

		if (alarmsAdded != null) {
			for (int i = 0; allAdded && i < alarmsAdded.length - 1; i++) {
				allAdded = alarmsAdded[i] == null ? true : alarmsAdded[i];
			}
		}

		boolean reset = false;

		boolean touchWiz444 = WidgetUtil.isTouchWiz444(updateService);

		int interval = appWidgetPreferences.getInt("interval", 6);
		interval = interval * 5;
		// The interval grows only while not charging. Example steps: 10 → 20, 15 → 22, 30 → 45, 50
		// → 75, and anything from 55 to 90 → 90; intervals above 90 stay as they are.
		if (appWidgetPreferences.getBoolean("intervalDynamic", true) && sameMessage && !touchWiz444) {
			if (Util.isPlugged(updateService)) {
				//Don't increase the interval, device is charging
			} else if (interval == 10) {
				interval = 20;
			} else if (interval > 50 && interval <= 90) {
				interval = 90;
			} else if (interval > 90) {
				// long intervals stay as they are
			} else {
				interval = MMath.floor(interval * 1.5);
			}
		} else if (appWidgetPreferences.getBoolean("intervalDynamicNew", true) && !visible && allAdded
				&& !touchWiz444) {
			if (interval == 10) {
				interval = 20;
			} else if (interval > 50 && interval <= 90) {
				interval = 90;
			} else if (interval > 90) {
				// long intervals stay as they are
			} else {
				interval = MMath.floor(interval * 1.75);
			}

			reset = true;
		}

		boolean found = true;
		int next;
		// A widget, or the app-wide thread drawing visible widgets without instances, uses the
		// interval. Otherwise the delay is chosen from the nearest alarm time window.
		if (firstRun) {
			next = 1;
		} else if (widgetId != -1 || (!instances && visible)) {
			next = interval;
		} else {
			// minutes until the next time window of an alarm
			Calendar calendar = Calendar.getInstance();
			// Time of day one interval from now; with now at 05:00 and an interval of 30, this is
			// 05:30 (330).
			calendar.add(Calendar.MINUTE, interval);
			int minutesNextInterval = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

			AlarmsDB db = new AlarmsDB(updateService);

			db.open();

			Cursor cursor = null;
			ArrayList<Integer> minutesAlarm;
			try {
				cursor = db.getAll(widgetId);
				found = false;
				minutesAlarm = new ArrayList<Integer>(cursor.getCount());

				while (cursor.moveToNext() && !found) {
					String uri = cursor.getString(11);
					int vibPattern = cursor.isNull(12)
							? -1
							: cursor.getInt(12);

					boolean tts = !cursor.isNull(13) && cursor.getInt(13) == 1;

					if (cursor.getInt(2) != 1 || (vibPattern == -1 && uri == null && !tts)) {
						continue;
					}

					String timeFrom = cursor.getString(3);
					String timeTo = cursor.getString(4);

					int minutesTo = 0;
					int minutesFrom = 0;

					if (timeFrom != null && timeTo != null) {
						try {
							DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);
							Calendar calendarFrom = Calendar.getInstance();
							Date dateFrom = timeFormat.parse(timeFrom);
							calendarFrom.setTime(dateFrom);
							minutesFrom = calendarFrom.get(Calendar.HOUR_OF_DAY) * 60 + calendarFrom.get(Calendar.MINUTE);
							Calendar calendarTo = Calendar.getInstance();
							Date dateTo = timeFormat.parse(timeTo);
							calendarTo.setTime(dateTo);
							minutesTo = calendarTo.get(Calendar.HOUR_OF_DAY) * 60 + calendarTo.get(Calendar.MINUTE);

						} catch (ParseException e) {
							/*NOP*/
						}

						// Continuing that example, a 07:00 to 09:00 window gives 420 − 330 + 30 =
						// 120 minutes. A window that has already ended today is counted from
						// tomorrow by adding 1440. Equal bounds, including parse failures, add
						// nothing.
						if (minutesFrom != minutesTo && minutesFrom < minutesTo) {
							if (minutesFrom <= minutesNextInterval && minutesNextInterval < minutesTo) {
								found = true;
							} else {
								if (minutesFrom <= minutesNextInterval) {
									minutesAlarm.add(minutesFrom + 60 * 24 - minutesNextInterval + interval);
								} else if (minutesNextInterval < minutesTo) {
									minutesAlarm.add(minutesFrom - minutesNextInterval + interval);
								}
							}
						} else if (minutesFrom > minutesTo) {
							// An overnight window that does not contain the next time is counted
							// from its start; otherwise the next time falls inside the window and
							// the plain interval is used.
							if (minutesFrom > minutesNextInterval && minutesNextInterval >= minutesTo) {
								minutesAlarm.add(minutesFrom - minutesNextInterval + interval);
							} else {
								found = true;

								continue;
							}
						}
					} else {
						// A row without a time window can fire at any time, so the plain interval
						// is kept.
						found = true;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				db.close();
			}
			if (!found && minutesAlarm.size() > 0) {
				Collections.sort(minutesAlarm);
				next = minutesAlarm.get(0);
			} else {
				next = interval;
			}
		}

		long now = System.currentTimeMillis();
		long elapsed = SystemClock.elapsedRealtime();

		// Stored wall-clock times are converted to the elapsed-realtime base used by AlarmManager
		// by subtracting (now − elapsed).
		long alarmsEnable = appWidgetPreferences.getLong("alarmsEnabledTime", Long.MAX_VALUE) -
				(now - elapsed);
		long alarmsDisable = appWidgetPreferences.getLong("alarmsDisabledTime", Long.MAX_VALUE) -
				(now - elapsed);

		long time = elapsed + (60000 * next);

		// An enabled-time that falls before the next update switches alarms off and clears both
		// times. An app-wide run that then has no widgets to draw cancels its schedule.
		if (alarmsEnable < time) {
			SharedPreferences.Editor ed = appWidgetPreferences.edit();
			ed.putBoolean("alarm", false);
			ed.remove("alarmsEnabledTime");
			ed.remove("alarmsDisabledTime");

			Util.commit(ed);

			if (widgetId == -1 && (instances || !visible)) {
				cancel();

				return;
			}

		} else if (alarmsDisable < time) {
			SharedPreferences.Editor ed = appWidgetPreferences.edit();
			ed.putBoolean("alarm", true);
			ed.remove("alarmsEnabledTime");
			ed.remove("alarmsDisabledTime");

			Util.commit(ed);
		}

		// Example: repeating 30, interval 30 and next 30 leave the armed alarm untouched. A
		// changed interval or an alarm-window delay re-arms it.
		if (repeating != interval || next != interval) {

			AlarmManager am = (AlarmManager)updateService.getSystemService(Context.ALARM_SERVICE);

			Intent alarm = new Intent("update_" + Integer.toString(widgetId), null,
					updateService, UpdateService.class);
			alarm.putExtra("widgetId", widgetId);
			alarm.putExtra("start", true);
			alarm.putExtra("repeating", interval);
			alarm.putExtra("source", "UpdateService.reschedule");
			if (reset) {
				alarm.putExtra("doNotReset", reset);
			}

			// With FLAG_NO_CREATE the call returns null when no matching alarm exists, so a run
			// with triggerAlarm false keeps any existing schedule.
			if (!triggerAlarm && PendingIntent.getService(updateService,
					0, alarm, PendingIntent.FLAG_NO_CREATE) != null) {
				return;
			}

			PendingIntent pi = PendingIntent.getService(updateService, 0, alarm,
					PendingIntent.FLAG_UPDATE_CURRENT);

			am.cancel(pi);

			long timeOffset = interval * 60000;

			// With the default found, the first update comes half an interval earlier; for
			// example, interval 30 fires after 15 minutes and then every 30. A delay taken from an
			// alarm window is not moved.
			if (found && next > 1) {
				next = next - (interval / 2);
				time -= timeOffset / 2;
			}

			// The first trigger is at least 2 s in the future. The device is woken only when
			// "backgroundPolicy" is set.
			long timeNow = SystemClock.elapsedRealtime() + 2000;
			if (time < timeNow) {
				time = timeNow;
			}

			am.setInexactRepeating(
					(appWidgetPreferences.getBoolean("backgroundPolicy", true) ?
							AlarmManager.ELAPSED_REALTIME_WAKEUP :
							AlarmManager.ELAPSED_REALTIME),
					time, timeOffset, pi);
		}

		// The global "next" is written even when the alarm was not re-armed.
		if (widgetId == -1) {
			SharedPreferences.Editor ed = updateService.globalPreferences.edit();
			ed.putLong("next", System.currentTimeMillis() + 60000 * next);

			Util.commit(ed);

			ExternalStorageReceiver.enable(updateService);
		}

	}

	/**
	 * Readings below "widgetStrengthFrom" (-1 turns this check off) or below "widgetAreaFrom"
	 * (default 0.5) are drawn as no rain, with current and previous readings handled separately.
	 * Example: area 0.3 zeroes strength, proximity and area.
	 */
	private boolean updateWidgets(SharedPreferences appWidgetPreferences, int state, int strength,
								  float proximity, float area, int previousStrength, float previousProximity, float previousArea) {
		synchronized (widgetsSync) {
			boolean refreshing = false;

			AppWidgetManager awm = null;
			try {
				awm = AppWidgetManager.getInstance(updateService);
			} catch (Exception e) {
				Log.w("RainAlarm", "AppWidgetManager.getInstance", e);

				return false;
			}


			widgetsPreviousStrength = previousStrength;
			widgetsPreviousProximity = previousProximity;
			widgetsPreviousArea = previousArea;

			int strengthFrom = appWidgetPreferences.getInt("widgetStrengthFrom", -1);
			float areaFrom = appWidgetPreferences.getFloat("widgetAreaFrom", 0.5f);

			if ((strengthFrom != -1 && strength < strengthFrom) || (areaFrom != -1 && area < areaFrom)) {
				strength = 0;
				proximity = 0;
				area = 0;
			}

			if ((strengthFrom != -1 && previousStrength < strengthFrom) || (areaFrom != -1 && previousArea < areaFrom)) {
				previousStrength = 0;
				previousProximity = 0;
				previousArea = 0;
			}

			widgetsState = state;
			widgetsStrength = strength;
			widgetsProximity = proximity;
			widgetsArea = area;

			boolean textForEachWidgetEnabled = appWidgetPreferences.getBoolean("widgetText", false);


			// Only the own widget is drawn, or for the app-wide id every placed widget unless
			// instances are used, in which case none are drawn.
			int[] widgets = new int[0];

			if (widgetId != -1) {
				widgets = new int[]{widgetId};
			} else if (!instances) {
				widgets = WidgetUtil.getWidgetIds(updateService);
			}
			int[] smallWidgets = WidgetUtil.getWidgetIdsThin(updateService);

			int alternativeMargins = WidgetUtil.isProbablyAlternativeWidgetMargins(updateService);

			long now = System.currentTimeMillis();

			for (int i = 0; i < widgets.length; i++) {
				SharedPreferences prefs;

				if (widgetId == widgets[i]) {
					prefs = appWidgetPreferences;
				} else {
					prefs = Util.getPreferences(updateService, widgets[i]);
				}

				// A widget whose "widgetReset" time lies in the future makes the method return
				// true for the whole pass.
				boolean notReset = now >= prefs.getLong("widgetReset", 0);
				refreshing = refreshing || !notReset;

				int widgetBackgroundMode = prefs.getInt("widgetTheme_bg", 0);
				int widgetStyle = prefs.getInt("widgetTheme_type", 2);
				boolean background = widgetBackgroundMode == 0 || widgetBackgroundMode == 2;

				CharSequence message = null;
				int icon = -1;

				if (state == -3) {
					message = updateService.getText(R.string.strength_3);
				} else if (state == -2) {
					message = updateService.getText(R.string.strength_2);
				} else if (state == -1) {
					if (background) {
						icon = R.drawable.widget_connectivity_thin;
					} else {
						icon = R.drawable.widget_connectivity_thin_black;
					}

					message = updateService.getText(R.string.strength_1);
				} else if (strength == 0 || proximity == 0) {
					message = updateService.getText(R.string.strength0);

					// This flag is read from the thread's own preferences, not from each widget's.
					if (appWidgetPreferences.getBoolean("widgetNoRain", false)) {
						if (background) {
							icon = R.drawable.widget_0;
						} else {
							icon = R.drawable.widget_0_black;
						}
					}
				}

				// Arrays.binarySearch expects the thin widget ids in ascending order.
				boolean small = Arrays.binarySearch(smallWidgets, widgets[i]) >= 0;
				boolean lw = WidgetUtil.isLockscreenWidget(awm, widgets[i]);

				RemoteViews view = WidgetUtil.getWidgetRemoteViews(updateService,
						alternativeMargins, lw, small, background, widgetStyle);

				// Thin style-0 widgets show a proximity bucket icon; for example, proximity 60
				// falls in the 50 to 75 bucket. Thin styles 1 and 2 get an icon only when offline.
				if (small && state != -3 && state != -2) {
					if (background && widgetStyle == 0) {

						if (state == -1) {
							icon = R.drawable.widget_connectivity_thin;
						} else if (strength == 0 || proximity == 0) {
							icon = R.drawable.widget_thin_0;
						} else if (proximity > 0 && proximity <= 25) {
							icon = R.drawable.widget_thin_25;
						} else if (proximity > 25 && proximity <= 50) {
							icon = R.drawable.widget_thin_50;
						} else if (proximity > 50 && proximity <= 75) {
							icon = R.drawable.widget_thin_75;
						} else if (proximity > 75) {
							icon = R.drawable.widget_thin_100;
						}
					} else if (!background && widgetStyle == 0) {

						if (state == -1) {
							icon = R.drawable.widget_connectivity_thin_black;
						} else if (strength == 0 || proximity == 0) {
							icon = R.drawable.widget_thin_0_black;
						} else if (proximity > 0 && proximity <= 25) {
							icon = R.drawable.widget_thin_25_black;
						} else if (proximity > 25 && proximity <= 50) {
							icon = R.drawable.widget_thin_50_black;
						} else if (proximity > 50 && proximity <= 75) {
							icon = R.drawable.widget_thin_75_black;
						} else if (proximity > 75) {
							icon = R.drawable.widget_thin_100_black;
						}
					} else if (background && (widgetStyle == 1 || widgetStyle == 2)) {

						if (state == -1) {
							icon = R.drawable.widget_connectivity_thin;
						}
					} else if (!background && (widgetStyle == 1 || widgetStyle == 2)) {

						if (state == -1) {
							icon = R.drawable.widget_connectivity_thin_black;
						}
					}
				}

				view.setTextViewText(R.id.message, message);

				// Error states always show the message. With "widgetText", offline and no-rain
				// states also show it, except on thin style-0 widgets. Otherwise an icon, if one
				// was chosen, replaces the bars.
				if (state == -3 || state == -2 ||
						(textForEachWidgetEnabled &&  (!(small && widgetStyle == 0) && (state == -1 || strength == 0 || proximity == 0)))) {
					view.setViewVisibility(R.id.messageParent, View.VISIBLE);
					view.setViewVisibility(R.id.widget_icon, View.GONE);
					view.setViewVisibility(R.id.displays, View.GONE);

				} else if (icon != -1) {
					view.setViewVisibility(R.id.messageParent, View.GONE);
					view.setViewVisibility(R.id.widget_icon, View.VISIBLE);
					view.setViewVisibility(R.id.displays, View.GONE);

					view.setImageViewResource(R.id.widget_icon2, icon);
				} else {
					view.setViewVisibility(R.id.messageParent, View.GONE);
					view.setViewVisibility(R.id.widget_icon, View.GONE);
					view.setViewVisibility(R.id.displays, View.VISIBLE);

				}

				// Proximity is rounded up and area truncated for the 0 to 100 bars; for example,
				// 0.2 shows 1 and 0.9 shows 0.
				int proximityInt = (int)FloatMath.ceil(proximity);

				view.setProgressBar(R.id.proximity, 100, proximityInt, false);
				view.setProgressBar(R.id.strength, 100, strength, false);
				view.setProgressBar(R.id.area, 100, (int)area, false);

				if (widgetStyle == 1) {
					view.setProgressBar(R.id.proximity_more, 100, proximityInt, false);
					view.setProgressBar(R.id.proximity_less, 100, proximityInt, false);
					view.setProgressBar(R.id.strength_more, 100, strength, false);
					view.setProgressBar(R.id.strength_less, 100, strength, false);
					view.setProgressBar(R.id.area_more, 100, (int)area, false);
					view.setProgressBar(R.id.area_less, 100, (int)area, false);
				}

				if (widgetStyle == 0) {
					if (background) {
						// Proximity trends use a 0.0001 tolerance for float noise. Strength is
						// compared exactly, and area as an exact float.
						if (proximity > previousProximity + 0.0001f) {
							view.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3more);
						} else if (proximity < previousProximity - 0.0001f) {
							view.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3less);
						} else {
							view.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3);
						}
						if (strength > previousStrength) {
							view.setImageViewResource(R.id.strength_drop, R.drawable.drop3more);
						} else if (strength < previousStrength) {
							view.setImageViewResource(R.id.strength_drop, R.drawable.drop3less);
						} else {
							view.setImageViewResource(R.id.strength_drop, R.drawable.drop3);
						}
						if (area > previousArea) {
							view.setImageViewResource(R.id.area_cloud, R.drawable.cloud3more);
						} else if (area < previousArea) {
							view.setImageViewResource(R.id.area_cloud, R.drawable.cloud3less);
						} else {
							view.setImageViewResource(R.id.area_cloud, R.drawable.cloud3);
						}
					} else {
						if (proximity > previousProximity + 0.0001f) {
							view.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3more_black);
						} else if (proximity < previousProximity - 0.0001f) {
							view.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3less_black);
						} else {
							view.setImageViewResource(R.id.proximity_arrow, R.drawable.arrow3_black);
						}
						if (strength > previousStrength) {
							view.setImageViewResource(R.id.strength_drop, R.drawable.drop3more_black);
						} else if (strength < previousStrength) {
							view.setImageViewResource(R.id.strength_drop, R.drawable.drop3less_black);
						} else {
							view.setImageViewResource(R.id.strength_drop, R.drawable.drop3_black);
						}
						if (area > previousArea) {
							view.setImageViewResource(R.id.area_cloud, R.drawable.cloud3more_black);
						} else if (area < previousArea) {
							view.setImageViewResource(R.id.area_cloud, R.drawable.cloud3less_black);
						} else {
							view.setImageViewResource(R.id.area_cloud, R.drawable.cloud3_black);
						}
					}
				} else if (widgetStyle == 1) {
					if (proximity > previousProximity + 0.0001f) {
						view.setViewVisibility(R.id.proximity_x, View.GONE);
						view.setViewVisibility(R.id.proximity_more_x, View.VISIBLE);
						view.setViewVisibility(R.id.proximity_less_x, View.GONE);
					} else if (proximity < previousProximity - 0.0001f) {
						view.setViewVisibility(R.id.proximity_x, View.GONE);
						view.setViewVisibility(R.id.proximity_more_x, View.GONE);
						view.setViewVisibility(R.id.proximity_less_x, View.VISIBLE);
					} else {
						view.setViewVisibility(R.id.proximity_x, View.VISIBLE);
						view.setViewVisibility(R.id.proximity_more_x, View.GONE);
						view.setViewVisibility(R.id.proximity_less_x, View.GONE);
					}
					if (strength > previousStrength) {
						view.setViewVisibility(R.id.strength_x, View.GONE);
						view.setViewVisibility(R.id.strength_more_x, View.VISIBLE);
						view.setViewVisibility(R.id.strength_less_x, View.GONE);
					} else if (strength < previousStrength) {
						view.setViewVisibility(R.id.strength_x, View.GONE);
						view.setViewVisibility(R.id.strength_more_x, View.GONE);
						view.setViewVisibility(R.id.strength_less_x, View.VISIBLE);
					} else {
						view.setViewVisibility(R.id.strength_x, View.VISIBLE);
						view.setViewVisibility(R.id.strength_more_x, View.GONE);
						view.setViewVisibility(R.id.strength_less_x, View.GONE);
					}
					if (area > previousArea) {
						view.setViewVisibility(R.id.area_x, View.GONE);
						view.setViewVisibility(R.id.area_more_x, View.VISIBLE);
						view.setViewVisibility(R.id.area_less_x, View.GONE);
					} else if (area < previousArea) {
						view.setViewVisibility(R.id.area_x, View.GONE);
						view.setViewVisibility(R.id.area_more_x, View.GONE);
						view.setViewVisibility(R.id.area_less_x, View.VISIBLE);
					} else {
						view.setViewVisibility(R.id.area_x, View.VISIBLE);
						view.setViewVisibility(R.id.area_more_x, View.GONE);
						view.setViewVisibility(R.id.area_less_x, View.GONE);
					}
				} else if (widgetStyle == 2) {
					int theme = updateService.getResources().getColor(background? R.color.discrete_light : R.color.discrete_dark);
					int theme2 = background ? -1 : -16777216;

					// Distance as in checkAlarms; for example, proximity 80 with radius 75 gives
					// 15. The text is blank at 0 or at the full radius, which is the no-rain
					// proximity of 0.
					float value = (100 - proximity) * radius / 100f;

					String formatted;

					formatted = RainAConstants.FLOAT_FORMAT.format(Util.getValue(appWidgetPreferences, value));

					String formattedUnit = Util.getUnit(updateService, appWidgetPreferences);

					view.setTextViewText(R.id.proximityValue, value != 0 && !(value >= radius) ?
							String.format("\u2248%1$s%2$s", formatted, formattedUnit) : "");
					view.setTextColor(R.id.proximityValue, theme);
					view.setTextColor(R.id.proximityText, theme);

					String trend;

					if (proximity > previousProximity + 0.0001f) {
						trend = ">";
					} else if (proximity < previousProximity - 0.0001f) {
						trend = "<";
					} else {
						trend = "=";
					}

					view.setTextViewText(R.id.proximityTrend, trend);

					if (value >= radius) {
						view.setTextColor(R.id.proximityTrend, theme);
					} else {
						view.setTextColor(R.id.proximityTrend, theme2);
					}

					formatted = RainAConstants.PERCENTAGE_FORMAT.format(strength) + "%";
					view.setTextViewText(R.id.strengthValue, strength != 0 ? formatted : "");
					view.setTextColor(R.id.strengthValue, theme);
					view.setTextColor(R.id.strengthText, theme);

					if (strength > previousStrength) {
						trend = ">";
					} else if (strength < previousStrength) {
						trend = "<";
					} else {
						trend = "=";
					}

					view.setTextViewText(R.id.strengthTrend, trend);

					if (strength == 0) {
						view.setTextColor(R.id.strengthTrend, theme);
					} else {
						view.setTextColor(R.id.strengthTrend, theme2);
					}

					formatted = RainAConstants.PERCENTAGE_FORMAT.format(area) + "%";
					view.setTextViewText(R.id.areaValue, area != 0 ? formatted : "");
					view.setTextColor(R.id.areaValue, theme);
					view.setTextColor(R.id.areaText, theme);

					if (area > previousArea) {
						trend = ">";
					} else if (area < previousArea) {
						trend = "<";
					} else {
						trend = "=";
					}

					view.setTextViewText(R.id.areaTrend, trend);

					if (area == 0) {
						view.setTextColor(R.id.areaTrend, theme);
					} else {
						view.setTextColor(R.id.areaTrend, theme2);
					}
				}

				view.setOnClickPendingIntent(R.id.viewx_background,	Util.getPendingIntent(updateService, widgets[i]));
				WidgetUtil.applyWidgetTheme(widgetStyle, widgetBackgroundMode, view);
				awm.updateAppWidget(widgets[i], view);

			}

			// Lets updateWidgetsForTheme redraw from the cache instead of showing the placeholder.
			widgetsUpdated = true;

			return refreshing;
		}
	}

	/**
	 * Redraws for a new start id: the refresh placeholder until a result has been drawn, then the
	 * cached readings with the current theme settings.
	 */
	private void updateWidgetsForTheme(SharedPreferences preferences) {
		synchronized (widgetsSync) {
			if (!widgetsUpdated) {
				updateWidgetsInitially(preferences);
			} else if (widgetsState == -5) {
				updateWidgetsInitially(preferences);
			} else {
				updateWidgets(preferences, widgetsState, widgetsStrength, widgetsProximity,
						widgetsArea, widgetsPreviousStrength, widgetsPreviousProximity, widgetsPreviousArea);
			}
		}
	}


	/**
	 * Draws the refresh placeholder on the same set of widgets that updateWidgets draws. With
	 * "widgetText" it shows the updating text, except on thin style-0 widgets, which get the
	 * refresh icon instead.
	 */
	private void updateWidgetsInitially(SharedPreferences preferences) {
		AppWidgetManager awm;
		try {
			awm = AppWidgetManager.getInstance(updateService);
		} catch (Exception e) {
			Log.w("RainAlarm", "AppWidgetManager.getInstance", e);

			return;
		}

		if (awm == null) {
			return;
		}

		synchronized (widgetsSync) {
			int[] widgets = new int[0];

			if (widgetId != -1) {
				widgets = new int[]{widgetId};
			} else if (!instances) {
				widgets = WidgetUtil.getWidgetIds(updateService);
			}

			int[] smallWidgets = WidgetUtil.getWidgetIdsThin(updateService);

			int alternativeMargins = WidgetUtil.isProbablyAlternativeWidgetMargins(updateService);

			for (int i = 0; i < widgets.length; i++) {
				SharedPreferences prefs;

				if (widgetId != widgets[i] || preferences == null) {
					prefs = Util.getPreferences(updateService, widgets[i]);
				} else {
					prefs = preferences;
				}

				int widgetBackgroundMode = prefs.getInt("widgetTheme_bg", 0);
				int widgetStyle = prefs.getInt("widgetTheme_type", 2);
				boolean background = widgetBackgroundMode == 0 || widgetBackgroundMode == 2;

				CharSequence message = null;

				if (preferences.getBoolean("widgetText", false)) {
					message = updateService.getText(R.string.updating);
				}

				int icon = background ? R.drawable.widget_refresh : R.drawable.widget_refresh_black;

				boolean small = Arrays.binarySearch(smallWidgets, widgets[i]) >= 0;
				boolean lw = WidgetUtil.isLockscreenWidget(awm, widgets[i]);

				RemoteViews view = WidgetUtil.getWidgetRemoteViews(updateService,
						alternativeMargins, lw, small, background, widgetStyle);

				view.setOnClickPendingIntent(R.id.viewx_background,
						Util.getPendingIntent(updateService, widgets[i]));

				WidgetUtil.applyWidgetTheme(widgetStyle, widgetBackgroundMode, view);
				if (message != null && (widgetStyle != 0 || !small)) {

					view.setTextViewText(R.id.message, message);
					view.setViewVisibility(R.id.messageParent, View.VISIBLE);
					view.setViewVisibility(R.id.widget_icon, View.GONE);

				} else {

					view.setImageViewResource(R.id.widget_icon2, icon);
					view.setViewVisibility(R.id.messageParent, View.GONE);
					view.setViewVisibility(R.id.widget_icon, View.VISIBLE);

				}

				view.setViewVisibility(R.id.displays, View.GONE);

				awm.updateAppWidget(widgets[i], view);
			}

		}
	}
}
