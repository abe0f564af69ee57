package de.syrero.rain.core.util;

public class Utils {

	/**
	 * Purchase gates on the state InAppBilling keeps: ads are gone with either remove-ads product
	 * or any full product.
	 */
	public static boolean isAdFree(android.content.Context context) {
		return unnamed.ConnectivityUtil.isUnlocked(context, "remove_ads")
				|| unnamed.ConnectivityUtil.isUnlocked(context, "sub_remove_ads_yearly_23");
	}

	public static boolean isFullVersion(android.content.Context context) {
		return unnamed.ConnectivityUtil.isFullVersion(context);
	}

	// --- settings: icons, alarm channels and the intensity / area texts of the alarm screens ---

	/**
	 * A drawable tinted with the theme's secondary text colour, so that white icons show on light
	 * and dark themes.
	 */
	public static android.graphics.drawable.Drawable getTintedDrawable(android.content.Context context, int resId) {
		android.graphics.drawable.Drawable d = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId).mutate();
		android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		d.setTint(a.getColor(0, android.graphics.Color.GRAY));
		a.recycle();
		return d;
	}

	/** The icon of a locked setting: a faded copy. */
	public static android.graphics.drawable.Drawable getDisabledIcon(android.graphics.drawable.Drawable icon) {
		android.graphics.drawable.Drawable d = icon.getConstantState().newDrawable().mutate();
		d.setAlpha(0x61);
		return d;
	}

	/** Sets a zoom button's icon to 24 dp at the given density. */
	public static void applyDensity(com.google.android.material.button.MaterialButton button, float density) {
		button.setIconSize(Math.round(24 * density));
	}

	/** Queries the locality of a location again in the background, at once when forced. */
	public static void refreshLocation(final android.content.Context context, final String locationId, boolean force) {
		if (force) {
			unnamed.LocationHelper.getPreferences(context, locationId).edit().remove("locality").apply();
		}
		new Thread(() -> unnamed.LocationHelper.queryLocality(context, locationId)).start();
	}

	/** Lets an alarm sound again: its last alarm time and values are those of a new alarm. */
	public static void clearAlarmState(android.content.Context context, String locationId, int alarmId, boolean commitNow) {
		AlarmDatabase db = new AlarmDatabase(context, locationId);
		for (int id : db.getIds()) {
			if (id == alarmId) {
				AlarmDatabase.Alarm alarm = db.getAlarm(id);
				alarm.lastAlarmTime = -1;
				alarm.lastProximity = 100;
				alarm.lastStrength = 0;
				alarm.lastArea = 0;
				db.save(alarm, commitNow);
			}
		}
	}

	/** The streams of volumeStream_entries: notification, ringtone, alarm. */
	public static final int[] VOLUME_STREAMS = { android.media.AudioManager.STREAM_NOTIFICATION, android.media.AudioManager.STREAM_RING, android.media.AudioManager.STREAM_ALARM };

	/**
	 * Sets up the notification channel of an alarm (Android 8+) from the given values: no sound for
	 * silence or speech, high importance for notification types 2 and 3. A channel keeps its sound
	 * and importance once created, so with recreate all channels of the location move to the next
	 * channel number ("locationNotiChannel"), the other alarms keeping their stored values.
	 */
	public static void updateAlarm(android.content.Context context, String locationId, int alarmId, String name, int notificationType, int color, String soundUri, int stream, boolean recreate) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			return;
		}
		android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
		android.content.SharedPreferences prefs = unnamed.LocationHelper.getPreferences(context, locationId);
		AlarmDatabase db = new AlarmDatabase(context, locationId);
		if (recreate) {
			for (int id : db.getIds()) {
				manager.deleteNotificationChannel(unnamed.DeviceUtil.getAlarmName(context, Integer.toString(id), locationId));
			}
			prefs.edit().putInt("locationNotiChannel", prefs.getInt("locationNotiChannel", 0) + 1).commit();
			for (AlarmDatabase.Alarm alarm : db.getAlarms()) {
				if (alarm.id != alarmId) {
					createAlarmChannel(context, locationId, alarm.id, alarm.name, alarm.notificationType, alarm.notificationColor, alarm.soundUri, stream);
				}
			}
		}
		createAlarmChannel(context, locationId, alarmId, name, notificationType, color, soundUri, stream);
	}

	static void createAlarmChannel(android.content.Context context, String locationId, int alarmId, String name, int notificationType, int color, String soundUri, int stream) {
		android.app.NotificationChannel channel = new android.app.NotificationChannel(unnamed.DeviceUtil.getAlarmName(context, Integer.toString(alarmId), locationId),
				name == null ? context.getString(de.syrero.rain.core.R.string.app_name) : name,
				notificationType >= 2 ? android.app.NotificationManager.IMPORTANCE_HIGH : android.app.NotificationManager.IMPORTANCE_DEFAULT);
		channel.enableLights(true);
		channel.setLightColor(color);
		// Speech is marked by an http URI and spoken by the alarm service, so its channel is silent.
		if (soundUri == null || soundUri.startsWith("http:")) {
			channel.setSound(null, null);
		} else {
			channel.setSound(android.net.Uri.parse(soundUri), new android.media.AudioAttributes.Builder()
					.setLegacyStreamType(stream >= 0 && stream < VOLUME_STREAMS.length ? VOLUME_STREAMS[stream] : stream).build());
		}
		context.getSystemService(android.app.NotificationManager.class).createNotificationChannel(channel);
	}

	/**
	 * The scale intensities are shown on: 1 to 10 with notification style "0", percent otherwise.
	 * Intensities are kept as percent.
	 */
	public static int getAlarmScale(android.content.Context context) {
		return unnamed.LocationHelper.getPreferences(context, null).getString("notificationStyle", "0").equals("0") ? 10 : 100;
	}

	public static float toDisplayValue(android.content.Context context, float percent) {
		return percent * getAlarmScale(context) / 100f;
	}

	public static String getIntensityUnit(android.content.Context context) {
		return getAlarmScale(context) == 10 ? "/10" : "%";
	}

	public static String formatIntensityWithUnit(android.content.Context context, String value) {
		return value + getIntensityUnit(context);
	}

	/** An intensity in percent on the shown scale: 70 gives "7/10" or "70%". */
	public static String formatIntensity(android.content.Context context, double percent) {
		return formatIntensityWithUnit(context, new java.text.DecimalFormat("0.#").format(toDisplayValue(context, (float) percent)));
	}

	public static String formatArea(android.content.Context context, double percent) {
		return new java.text.DecimalFormat("0.#").format(percent) + "%";
	}

	public static String formatIntensitySpeech(android.content.Context context, double percent) {
		String value = new java.text.DecimalFormat("0.#").format(toDisplayValue(context, (float) percent));
		return getAlarmScale(context) == 10 ? value + " / 10" : formatAreaSpeech(context, percent);
	}

	public static String formatAreaSpeech(android.content.Context context, double percent) {
		return new java.text.DecimalFormat("0.#").format(percent) + " " + context.getString(de.syrero.rain.core.R.string.unitLong_percent);
	}

	/** The example in the notification help: intensity 70 % and area 50 %. */
	public static String getNotificationHelpValue(android.content.Context context) {
		return formatIntensity(context, 70) + " / " + formatArea(context, 50);
	}

	// --- core: the app's variant, device id, distances and radius limits, channels, widgets ---

	public static Class<?> getMainActivityClass(android.content.Context context) {
		return de.syrero.rain.core.MyVariant.getInstance(context).getMainClass();
	}

	public static boolean isPlusVersion(android.content.Context context) {
		return Util.isPlus(context);
	}

	public static int getAppNameRes(android.content.Context context) {
		return Util.getAppName(context);
	}

	public static String getAppTitle(android.content.Context context) {
		return context.getString(getAppNameRes(context));
	}

	public static boolean isDarkTheme(android.content.Context context) {
		return unnamed.DeviceUtil.isDarkTheme(context, "0");
	}

	public static boolean isTouchscreen(android.content.Context context) {
		return Util.hasTouchscreen(context);
	}

	/** The id of this installation, sent as the seed of the server requests. */
	public static String getDeviceId(android.content.Context context) {
		return Util.getDeviceId(context);
	}

	public static String getDeviceSeed(android.content.Context context) {
		return getDeviceId(context);
	}

	public static String getUserAgent(android.content.Context context) {
		return getDeviceId(context);
	}

	public static String getRequestOptions(android.content.Context context) {
		return getDeviceId(context);
	}

	/** The radius limits of an alarm in km, as the radius map offers them. */
	public static float getDefaultRadius(android.content.Context context) {
		return de.syrero.rain.core.RainAConstants.DEFAULT_RADIUS;
	}

	public static float getMinRadius(android.content.Context context) {
		return 35;
	}

	public static float getMaxRadius(android.content.Context context) {
		return 300;
	}

	/** The distance unit setting "units2": 0 km, 1 miles. */
	static int getUnits(android.content.Context context) {
		return Integer.parseInt(unnamed.LocationHelper.getPreferences(context, null).getString("units2", "" + Util.getDefaultUnits()));
	}

	/** km in the user's unit: 16.09344 km gives 10 miles. */
	public static float convertDistance(android.content.Context context, float km) {
		return getUnits(context) == 1 ? km / 1.609344f : km;
	}

	public static double convertDistance(android.content.Context context, double km) {
		return getUnits(context) == 1 ? km / 1.609344 : km;
	}

	public static float formatDistance(android.content.Context context, float km) {
		return convertDistance(context, km);
	}

	public static String getDistanceUnit(android.content.Context context) {
		return context.getString(getUnits(context) == 1 ? de.syrero.rain.core.R.string.unit_miles : de.syrero.rain.core.R.string.unit_km);
	}

	public static String getUnitLabel(android.content.Context context) {
		return getDistanceUnit(context);
	}

	/** The spoken unit word of a distance value: the speech text puts it after the value. */
	public static String formatValueWithUnit(android.content.Context context, String value) {
		return context.getString(getUnits(context) == 1 ? de.syrero.rain.core.R.string.unitLong_miles : de.syrero.rain.core.R.string.unitLong_km);
	}

	public static String formatDistance(android.content.Context context, String value) {
		return formatValueWithUnit(context, value);
	}

	/** The texts of an alarm under the names the alarm schedulers use. */
	public static String formatStrength(android.content.Context context, double percent) {
		return formatIntensity(context, percent);
	}

	public static String getStrengthText(android.content.Context context, double percent) {
		return formatIntensity(context, percent);
	}

	public static String getAreaText(android.content.Context context, double percent) {
		return formatArea(context, percent);
	}

	public static String getStrengthSpeech(android.content.Context context, double percent) {
		return formatIntensitySpeech(context, percent);
	}

	public static String formatIntensityLabel(android.content.Context context, double percent) {
		return formatIntensitySpeech(context, percent);
	}

	public static String getAreaSpeech(android.content.Context context, double percent) {
		return formatAreaSpeech(context, percent);
	}

	public static String formatAreaLabel(android.content.Context context, double percent) {
		return formatAreaSpeech(context, percent);
	}

	/** The map palette "palette": 0 intensity (rain layer), 1 precipitation type. */
	public static int getPalette(android.content.SharedPreferences preferences) {
		return Integer.parseInt(preferences.getString("palette", "1"));
	}

	public static int getOverlayMode(android.content.SharedPreferences preferences) {
		return getPalette(preferences);
	}

	/** The label of the radar source on the map, off unless set. */
	public static boolean isSourceLabelEnabled(android.content.Context context) {
		return unnamed.LocationHelper.getPreferences(context, null).getBoolean("showSource", false);
	}

	public static java.text.DateFormat getTimeFormat(android.content.Context context) {
		return Util.getPrettyTimeFormat(context);
	}

	/** The scan time in the radar tile names: HHmm in UTC. */
	public static java.text.DateFormat getFileDateFormat() {
		return Util.getServerTimeFormat();
	}

	public static boolean isNetworkAvailable(android.content.Context context) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Data Saver restricts this app's background data. */
	public static boolean isConnectionRestricted(android.content.Context context) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.getRestrictBackgroundStatus() == android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	public static boolean hasLocationPermission(android.content.Context context) {
		return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
				|| androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	/** The background check runs once the privacy policy is accepted and a location has its alarm on. */
	public static boolean isEnabled(android.content.Context context) {
		if (!unnamed.LocationHelper.getPreferences(context, null).getBoolean("privacyPolicy", false)) {
			return false;
		}
		for (String locationId : unnamed.LocationHelper.getLocationIds(context)) {
			if (unnamed.LocationHelper.getPreferences(context, locationId).getBoolean("alarm", true)) {
				return true;
			}
		}
		return false;
	}

	/** Notes the arrival of rain data, as the diagnostics read it. */
	public static void markDataReceived(android.content.Context context) {
		android.content.SharedPreferences global = unnamed.LocationHelper.getPreferences(context, null);
		android.content.SharedPreferences.Editor editor = global.edit();
		long now = System.currentTimeMillis();
		if (!global.contains("gcm_firstReceived")) {
			editor.putLong("gcm_firstReceived", now);
		}
		editor.putLong("gcm_lastReceived", now).apply();
	}

	/** Redraws every widget from the data of its location. */
	public static void refreshWidgets(android.content.Context context) {
		for (String locationId : unnamed.LocationHelper.getLocationIds(context, unnamed.AlarmScheduler.getAppWidgetIds(context))) {
			de.syrero.rain.core.WidgetUpdaterService.enqueueOneTimeUpdate(context, locationId, System.currentTimeMillis());
		}
	}

	public static void updateWidgets(android.content.Context context) {
		refreshWidgets(context);
	}

	/** Sets up the periodic widget updates. */
	public static void scheduleUpdates(android.content.Context context) {
		de.syrero.rain.core.WidgetUpdaterService.enqueueAllPeriodicUpdates(context);
	}

	public static void refreshAfterRestore(android.content.Context context) {
		refreshWidgets(context);
		scheduleUpdates(context);
	}

	public static String getWeatherShortcutId(android.content.Context context) {
		return "weather";
	}

	/** Pushes the weather shortcut again where the setting has it. */
	public static void updateShortcuts(android.content.Context context) {
		if (unnamed.LocationHelper.getPreferences(context, null).getBoolean("weather_shortcut", false)) {
			unnamed.DeviceUtil.setShortcut(context, getWeatherShortcutId(context), true);
		}
	}

	/** The general channel "-1_0" and the channels of every alarm (Android 8+). */
	public static void createNotificationChannels(android.content.Context context) {
		createChannels(context, false);
	}

	/** All channels anew, under the next channel numbers. */
	public static void updateChannels(android.content.Context context) {
		createChannels(context, true);
	}

	static void createChannels(android.content.Context context, boolean recreate) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			return;
		}
		context.getSystemService(android.app.NotificationManager.class).createNotificationChannel(new android.app.NotificationChannel(
				de.syrero.android.core.util.NotifyUtil.GENERAL_CHANNEL, context.getString(de.syrero.rain.core.R.string.app_name), android.app.NotificationManager.IMPORTANCE_LOW));
		for (String locationId : unnamed.LocationHelper.getLocationIds(context)) {
			createLocationChannels(context, locationId, recreate);
		}
	}

	/** The channels of a location's alarms; recreate moves them all to the next channel number. */
	public static void createLocationChannels(android.content.Context context, String locationId, boolean recreate) {
		int stream = unnamed.DeviceUtil.getPreferenceValue(unnamed.LocationHelper.getPreferences(context, locationId));
		for (AlarmDatabase.Alarm alarm : new AlarmDatabase(context, locationId).getAlarms()) {
			updateAlarm(context, locationId, alarm.id, alarm.name, alarm.notificationType, alarm.notificationColor, alarm.soundUri, stream, recreate);
			if (recreate) {
				// updateAlarm has moved all channels of the location at once
				break;
			}
		}
	}
}
