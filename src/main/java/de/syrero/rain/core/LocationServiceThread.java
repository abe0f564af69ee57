/*
 * Runs one location lookup for LocationService and then schedules the next one. run() loads the
 * stored coordinates and decides from their age and validity, the enabled providers and airplane
 * mode whether a fresh fix is needed. findLocation first takes the platform's last known location
 * and, when needed, runs a blocking lookup on a looper through Google Play services or
 * AlternativeFindLocation. The result is validated and written to preferences, with the stored
 * position as fallback. In a finally block, checkReschedule renews or cancels the repeating alarm,
 * clears service.rain and releases the collected start ids.
 */
package de.syrero.rain.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.LastLocationGetter;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WidgetUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

class LocationServiceThread extends Thread {

	/**
	 * Longitude at index 0, latitude at index 1; 360 lies outside the valid range and stands for
	 * no position.
	 */
	float[] src = new float[] { 360, 360 };
	long xyTime = -1;
	private boolean allLocations;
	private boolean instances;
	private boolean onlyLast;
	private boolean byApp;
	private Location location;
	private SharedPreferences globalPreferences;
	private int repeating;
	/**
	 * Kept next to the thread's interrupt status so isInterrupted() stays true even after that
	 * status is cleared, for example by an InterruptedException in a wait.
	 */
	private boolean interrupted = false;
	/**
	 * Cleared by interruptWoReschedule, so an interrupted run cancels the alarm instead of
	 * rescheduling it.
	 */
	private boolean rescheduleInterrupted = true;
	/**
	 * Integer start ids that this thread releases when it finishes; addStartId appends more while
	 * it runs.
	 */
	private ArrayList startIds = new ArrayList(1);
	/**
	 * Guards rainExitLoop between the lookup code that creates it and interrupt(), which may run
	 * on another thread.
	 */
	private Object rainExitLoopSync = new Object();
	private Thread rainExitLoop;
	final LocationService service;

	public LocationServiceThread(LocationService service, final int startId, final int repeating, final boolean onlyLast,
			final Location location, final boolean allLocations, final boolean byApp) {
		super("LocationServiceThread");
		this.service = service;

		startIds.add(Integer.valueOf(startId));
		this.repeating = repeating;
		this.onlyLast = onlyLast;
		this.location = location;
		this.allLocations = allLocations;
		this.byApp = byApp;
	}

	/**
	 * Builds the same service PendingIntent as reschedule (action location, request code 0), so
	 * AlarmManager matches it and removes the repeating alarm; extras play no part in the match.
	 */
	private void cancel() {
		final AlarmManager am =
			(AlarmManager) service.getSystemService(service.ALARM_SERVICE);
		final Intent alarm = new Intent("location", null, service, LocationService.class);
		final PendingIntent operation =
			PendingIntent.getService(service, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(operation);
	}

	/**
	 * A positive locationInterval leads to the per-profile check below, but only on a run that was
	 * not interrupted or was interrupted with rescheduling allowed; otherwise the alarm is
	 * cancelled. Exceptions are only logged. The finally block always detaches this thread from
	 * the service and releases its start ids, so the service can stop.
	 */
	private void checkReschedule(final int locationInterval) {
		try {
			if (locationInterval > 0 && (!isInterrupted() || rescheduleInterrupted)) {
				final boolean hasWidgets =
					WidgetUtil.getWidgetIds(service).length > 0;
				final int[] widgetIds =
					instances ? WidgetUtil.getWidgetIdsApp(service)
							: new int[] { -1 };
				// gpsNetwork[i] is true when profile i has a location source on and is not hidden;
				// gNetwork records whether any profile is.
				final boolean[] gpsNetwork = new boolean[widgetIds.length];
				boolean gNetwork = false;

				for (int i = 0; i < widgetIds.length; i++) {
					final int widgetId = widgetIds[i];
					final SharedPreferences gp =
						Util.getPreferences(service, widgetId);
					if (gp.getBoolean("gpsLocation", true)
						|| gp.getBoolean("networkLocation", true)) {
						final long alarmsDisabledTime =
							gp.getLong("alarmsDisabledTime", Long.MAX_VALUE);
						final boolean alarm = gp.getBoolean("alarm", true);
						final boolean alarms = alarm || alarmsDisabledTime != Long.MAX_VALUE;
						final boolean hideForWidget =
							widgetId == -1 && !alarms && (instances || !hasWidgets);

						if (!gNetwork && !hideForWidget)
							gNetwork = true;

						gpsNetwork[i] = !hideForWidget;
					}
				}

				if (gNetwork)
					reschedule(hasWidgets, widgetIds, gpsNetwork);
				else
					cancel();
			} else {
				cancel();
			}
		} catch (final Exception e) {
			Log.w("RainAlarm", e);
		} finally {
			// Holding service.sync means onStart cannot hand a new start id to this thread between
			// clearing rain and releasing the ids.
			synchronized (service.sync) {
				service.rain = null;

				for (Object i : startIds) {
					final int startId = ((Integer) i).intValue();
					service.stopSelfResultSafely(startId);
				}
			}
		}
	}

	private void findLocation(final boolean older30min, final boolean older1hr,
			final boolean gpsFound, final boolean networkFound, final boolean useGps,
			final boolean useNetwork) {
		// A live lookup is wanted only when onlyLast is off, one of the two age flags is set and
		// an enabled provider was found; otherwise only the platform's last known location is
		// used.
		boolean needLocation = false;

		if (!onlyLast && (older30min || older1hr)) {
			if (gpsFound || networkFound)
				needLocation = true;
		}

		GoogleApiClient lc = null;
		Location l = null;

		if (useGps || useNetwork) {
			final LastLocationGetter lastLocationGetter =
				new LastLocationGetter(service, service.locationManager, useGps,
					useNetwork, false, !needLocation);
			l = lastLocationGetter.getLocation();

			if (needLocation) {
				// The client from LastLocationGetter is handed to the fused listener so it can be
				// reused.
				lc = lastLocationGetter.getLocationClient();
			}
		}

		// A last known fix is taken only when it is newer than the stored one, compared by the
		// fix's own time.
		if (l != null && l.getTime() > xyTime) {
			src = new float[] {
				(float) l.getLongitude(), (float) l.getLatitude() };
			xyTime = l.getTime();

			if (allLocations)
				if (src != null && src[0] <= 180 && src[1] <= 85 && src[0] >= -180
					&& src[1] >= -85) {
					final SharedPreferences.Editor editor = globalPreferences.edit();
					editor.putFloat("latitude_actual", (float) l.getLatitude());
					editor.putFloat("longitude_actual", (float) l.getLongitude());
					// The preferences get the current time here, while xyTime keeps the time of
					// the fix.
					editor.putLong("xytime_actual", System.currentTimeMillis());
					Util.commit(editor);
				}
		}

		if (needLocation) {
			boolean noGoogleServices = true;
			// set once this thread's looper has been prepared for the Google Play services request
			boolean googleServicesTried = false;
			final AtomicBoolean sync = new AtomicBoolean(false);

			// On the fused-provider path, this thread's own looper runs until the listener gets a
			// fix within 125 m or the exit thread times out. The timeout is 225 s when older1hr is
			// set, otherwise 45 s.
			if (Util.isGooglePlayServicesAvailable(service))
				try {
					Looper.prepare();

					googleServicesTried = true;

					final GooglePlayServicesLocationListener lListener =
						new GooglePlayServicesLocationListener(service, lc,
							globalPreferences, allLocations, 11250, sync, Looper
								.myLooper());

					synchronized (rainExitLoopSync) {
						rainExitLoop =
							new GooglePlayServicesExitLooperThread(service, lListener,
								Looper.myLooper(), older1hr, sync);
						rainExitLoop.start();
					}

					Looper.loop();

					// Stop is repeated here in case the loop ended some other way; stop() ignores
					// a second call.
					lListener.stop();

					synchronized (rainExitLoopSync) {
						if (rainExitLoop != null && rainExitLoop.isAlive())
							rainExitLoop.interrupt();
					}

					src = lListener.getSrc();
					xyTime = lListener.getXyTime();

					// The platform providers are used next when the client failed or gave no fix;
					// a null src here makes run() fall back to the stored coordinates.
					noGoogleServices = lListener.isFailed() || src == null;

					synchronized (sync) {
						if (!sync.get()) {
							try {
								Looper.myLooper().quit();
							} catch (final Throwable e) {
							}

							sync.set(true);
						}
					}
				} catch (NoSuchMethodError e) {
					Log.w("RainAlarm", "ignoring new GooglePlayServicesLocationListener "
						+ e.getMessage());
				}

			if (noGoogleServices) {
				final AtomicBoolean endSync = new AtomicBoolean(false);

				Runnable alternativeLocationGetter =
					new AlternativeFindLocation(service, globalPreferences, useGps, useNetwork,
						allLocations, older1hr, 11250, rainExitLoopSync, endSync);

				// this thread's looper is already in use, so run on a separate thread
				if (googleServicesTried) {
					// Waits for endSync, which AlternativeFindLocation sets at the end of run,
					// before reading the result; an interrupt ends the wait early.
					final Thread t = new Thread(alternativeLocationGetter, "LocationServiceThread2");
					t.start();
					synchronized (endSync) {
						if (!endSync.get())
							try {
								endSync.wait();
							} catch (final InterruptedException e) {
							}
					}
				} else {
					// Run inline, so it prepares this thread's still unused looper itself.
					alternativeLocationGetter.run();
				}

				src = ((AlternativeFindLocation) alternativeLocationGetter).getSrc();
				xyTime = ((AlternativeFindLocation) alternativeLocationGetter).getXyTime();
			}
		}
	}

	private void reschedule(final boolean hasWidgets, final int[] widgetIds,
			final boolean[] gpsNetwork) {
		// newInex is the configured interval in minutes; nextInex starts equal to it and may be
		// stretched until the earliest time window starts.
		final int newInex = globalPreferences.getInt("locationInterval", -1);
		int nextInex = newInex;

		boolean gpsEnabled = false;

		// only the last entry counts, and only if no earlier entry is set
		for (int i = 0; i < gpsNetwork.length; i++) {
			boolean g = gpsNetwork[i];
			if (i < gpsNetwork.length - 1) {
				if (g) {
					break;
				}
			} else {
				gpsEnabled = g;
			}
		}

		boolean inactiveWarning = true;

		// Time windows from the alarms database are checked only when gpsEnabled is set and
		// instances is on or there are no widgets. now is the minute of day of the next run; for
		// example, 22:50 plus a 15 minute interval gives 1385.
		if (gpsEnabled && (instances || !hasWidgets)) {
			final Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, newInex);
			final int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			inactiveWarning = false;
			Cursor c = null;
			final AlarmsDB alarmsDB = new AlarmsDB(service);
			alarmsDB.open();

			try {
				c = alarmsDB.getAll(-1);

				final ArrayList timesUntilChanges = new ArrayList(c.getCount());

				// The loop stops as soon as one row sets inactiveWarning.
				while (c.moveToNext() && !inactiveWarning) {
					final String cityName = c.getString(11);
					final int id = c.isNull(12) ? -1 : c.getInt(12);
					final boolean widenEnabled =
						!c.isNull(13) && c.getInt(13) == 1 ? true : false;

					// Skips rows whose column 2 is not 1, and rows that have no id, no city name
					// and column 13 off.
					if (c.getInt(2) != 1 || id == -1 && cityName == null && !widenEnabled)
						continue;

					final String sHStart = c.getString(3);
					final String sHEnd = c.getString(4);

					// A row that lacks either time counts as always active.
					if (sHStart == null || sHEnd == null) {
						inactiveWarning = true;
						break;
					}

					int hStart = 0, hEnd;
					// Times are parsed in the short German format, so 07:30 gives 450 minutes. A
					// parse failure sets hEnd to 0, and also leaves hStart at 0 if the start time
					// failed.
					DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);
					Calendar c2;

					try {
						c2 = Calendar.getInstance();
						c2.setTime(df.parse(sHStart));
						hStart = c2.get(Calendar.HOUR_OF_DAY) * 60 + c2.get(Calendar.MINUTE);
						c2 = Calendar.getInstance();
						c2.setTime(df.parse(sHEnd));
						hEnd = c2.get(Calendar.HOUR_OF_DAY) * 60 + c2.get(Calendar.MINUTE);
					} catch (final ParseException e) {
						hEnd = 0;
					}

					if (hStart == hEnd) {
						//nothing
					} else if (hStart < hEnd) {
						// For a window from 480 to 1200 with newInex 15: now 600 lies inside and
						// keeps the normal interval, now 1300 waits 1440-1300+15+480=635 minutes,
						// and now 300 waits 480-300+15=195.
						if (hStart <= now && now < hEnd) {
							inactiveWarning = true;
						} else if (hStart <= now) {
							int newTime = 1440 - now + newInex + hStart;
							timesUntilChanges.add(Integer.valueOf(newTime));
						} else if (now < hEnd) {
							// now already includes newInex, so adding it back gives the minutes
							// from the current time to the window start.
							int newTime = hStart - now + newInex;
							timesUntilChanges.add(Integer.valueOf(newTime));
						}
					} else if (hStart > hEnd) {
						// A window that crosses midnight, for example 1320 to 360, is active
						// unless now lies between its end and its start.
						if (hStart > now && now >= hEnd) {
							int newTime = hStart - now + newInex;
							timesUntilChanges.add(Integer.valueOf(newTime));
						} else {
							inactiveWarning = true;
						}
					}
				}

				if (!inactiveWarning && timesUntilChanges.size() > 0) {
					Collections.sort(timesUntilChanges);
					// The smallest wait wins, so the first run after this one falls at the
					// earliest window start.
					nextInex = ((Integer) timesUntilChanges.get(0)).intValue();
				}
			} finally {

				if (c != null) {
					c.close();
				}

				alarmsDB.close();
			}
		}

		final long now1 = System.currentTimeMillis();
		final long now2 = SystemClock.elapsedRealtime();
		// nextInex minutes from now on the elapsed-realtime clock.
		long alarmTime = now2 + 60000 * nextInex;

		// now1 - now2 converts the wall-clock alarmsEnabledTime to elapsed realtime. If that time
		// comes before the next run, the alarm is cancelled instead of renewed.
		if (gpsEnabled && (instances || !hasWidgets)
			&& globalPreferences.getLong("alarmsEnabledTime", Long.MAX_VALUE) - (now1 - now2) < alarmTime) {
			cancel();
		} else if (repeating != newInex || nextInex != newInex) {
			AlarmManager am =
				(AlarmManager) service.getSystemService(service.ALARM_SERVICE);
			Intent alarm = new Intent("location", null, service, LocationService.class);
			alarm.putExtra(LocationService.KEY_START, true);
			alarm.putExtra(LocationService.KEY_REPEATING, newInex);
			PendingIntent operation =
				PendingIntent.getService(service, 0, alarm,
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(operation);

			if (inactiveWarning && nextInex > 1) {
				final int change = nextInex - newInex / 2;
				// 30000 ms times newInex moves the first run earlier by half an interval; for
				// example, a 30 minute interval moves it 15 minutes earlier.
				alarmTime -= 30000 * newInex;
			}

			// The first trigger always lies at least 2 s in the future.
			final long now2a = SystemClock.elapsedRealtime() + 2000;
			if (alarmTime < now2a) {
				alarmTime = now2a;
			}

			// Wakes the device only when backgroundPolicy is on; later runs repeat inexactly every
			// newInex minutes.
			am.setInexactRepeating(globalPreferences.getBoolean("backgroundPolicy", true)
				? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME,
				alarmTime, 60000 * newInex, operation);
		}
	}

	public void addStartId(final int startId) {
		startIds.add(Integer.valueOf(startId));
	}

	@Override
	public void interrupt() {
		// Also interrupts rainExitLoop, the fused-lookup timeout thread; when it wakes early it
		// stops the listener and quits the looper that run() is blocked in.
		super.interrupt();
		interrupted = true;

		synchronized (rainExitLoopSync) {
			if (rainExitLoop != null && rainExitLoop.isAlive())
				rainExitLoop.interrupt();
		}
	}

	protected void interruptWoReschedule() {
		rescheduleInterrupted = false;
		interrupt();
	}

	@Override
	public boolean isInterrupted() {
		return interrupted || super.isInterrupted();
	}

	@Override
	public void run() {
		final int locationInterval;
		Util.prepareCatcher(service, this);

		globalPreferences = Util.getPreferences(service, -1);

		// Without consent no lookup runs; the start ids are released before returning.
		if (!globalPreferences.getBoolean("privacyPolicy", false)) {
			synchronized (service.sync) {
				service.rain = null;
				for (Object i : startIds)
					service.stopSelfResultSafely(((Integer) i).intValue());
			}
			return;
		}

		RainAppWidgetProvider.enable(service, -1);

		instances = globalPreferences.getBoolean("instances", false);

		// A stored coordinate may be a float or, as the newer location code stores it, text; the
		// text form is read on ClassCastException.
		try {
			src[1] = globalPreferences.getFloat("latitude_actual", 360);
		} catch (ClassCastException cce) {
			src[1] = Float.parseFloat(globalPreferences.getString("latitude_actual", "360"));
		}

		try {
			src[0] = globalPreferences.getFloat("longitude_actual", 360);
		} catch (ClassCastException cce) {
			src[0] = Float.parseFloat(globalPreferences.getString("longitude_actual", "360"));
		}

		xyTime = globalPreferences.getLong("xytime_actual", -1);

		// Copy of the stored position, restored when the lookup gives nothing valid.
		float[] oldSrc = new float[] {
			src[0], src[1] };
		final long oldXyTime = xyTime;

		locationInterval = globalPreferences.getInt("locationInterval", -1);

		try {
			// A location passed in the intent is used as it is, without a lookup.
			if (location != null) {
				src = new float[] {
					(float) location.getLongitude(), (float) location.getLatitude() };
				xyTime = location.getTime();
			} else {
				// 360, or any value outside ±180 longitude and ±85 latitude, marks the stored
				// position as invalid.
				final boolean failed =
					src[0] > 180 || src[1] > 85 || src[0] < -180 || src[1] < -85;
				// True when the app asked, when no time is stored, or when the fix will be older
				// than the interval by the next run, with 225 s plus 60 s added. With a 15 minute
				// interval, a fix 11 minutes old gives 660000+285000=945000, which exceeds 900000,
				// so the result is true.
				final boolean old1hr =
					byApp || xyTime == -1 || xyTime == 0
						|| (locationInterval != -1 ? (System.currentTimeMillis() - xyTime + 225000 + 60000 > locationInterval * 60000)
								: false);
				boolean agpsEnabled = byApp;
				final int[] ids =
					instances ? WidgetUtil.getWidgetIdsApp(service)
							: new int[] { -1 };

				boolean useGps = false;
				boolean useNetwork = false;

				// Sources are OR-ed across all profiles, so one profile asking for GPS turns it on
				// for the lookup.
				for (int i = 0; i < ids.length; i++) {
					final SharedPreferences gp =
						Util.getPreferences(service, ids[i]);
					useGps = useGps || gp.getBoolean("gpsLocation", true);
					useNetwork = useNetwork || gp.getBoolean("networkLocation", true);
					agpsEnabled = agpsEnabled || gp.getBoolean("ignoreAirplane", false);
				}

				final boolean gpsFound =
					useGps ? Util.isProviderEnabled(service.locationManager, LocationManager.GPS_PROVIDER)
							: false;
				final boolean networkFound =
					useNetwork ? Util.isProviderEnabled(service.locationManager, LocationManager.NETWORK_PROVIDER)
							: false;
				final boolean airplaneIgnored = agpsEnabled;
				final int airPlaneMode =
					android.provider.Settings.System.getInt(service
						.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
				// Airplane mode blocks the lookup unless the app asked or a profile sets
				// ignoreAirplane; in that case src becomes null and the stored position is kept.
				final boolean databaseUpdated = airPlaneMode == 1 && !airplaneIgnored;

				// old1hr is passed as older30min, and failed as older1hr, which also selects the
				// longer timeouts.
				if (!databaseUpdated && (gpsFound || networkFound || useGps || useNetwork))
					findLocation(old1hr, failed, gpsFound, networkFound, useGps, useNetwork);
				else
					src = null;
			}

			// An unchanged time means no newer fix was found, so the stored position is reused.
			if (src == null || xyTime == oldXyTime || src[0] > 180 || src[1] > 85 || src[0] < -180 || src[1] < -85)
				src = oldSrc;

			final SharedPreferences.Editor editor = globalPreferences.edit();

			if (src != null && src[0] <= 180 && src[1] <= 85 && src[0] >= -180 && src[1] >= -85) {
				editor.putFloat("latitude_actual", (float) src[1]);
				editor.putFloat("longitude_actual", (float) src[0]);
				// A reused position keeps its old time; a new one is stamped with the current
				// time.
				editor.putLong("xytime_actual", src == oldSrc ? oldXyTime : System.currentTimeMillis());
			}
			if (src == oldSrc) {
				// Flips between 0 and 1 on each run that ends with the stored position.
				editor.putInt("nolocation_actual", globalPreferences.getInt("nolocation_actual", 0) == 0 ? 1 : 0);
			}

			Util.commit(editor);
		} catch (final Exception ibe) {
            Log.w("RainAlarm", ibe);
		} finally {
			// Runs even after an exception, so the alarm and the start ids are still handled.
			checkReschedule(locationInterval);
		}
	}
}
