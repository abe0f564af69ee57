/*
 * Runs eight background checks (location, map coverage, alarm, push messaging, connectivity,
 * widget, time and app update) and shows each result as a status icon plus an optional description
 * in its own row. Tapping a finished row either posts the first fix action among its entries or
 * opens an advice dialog, and a contact dialog composes a feedback email holding a large key=value
 * dump of device, app, preference and check state. onCreate binds the views, and onResume calls
 * stopPermissions and then checkPermissions, which recreates and starts all eight tasks. Each task
 * is handed the shared ResultHandler and the checkPermissionsDone runnable, which counts finished
 * tasks to drive the progress bar and reveal the contact bar. Returns from settings screens, the
 * map picker and the permission flow all rerun the checks by reposting the checkPermissions
 * runnable on the shared Handler.
 */
package de.syrero.rain.core;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import com.gc.materialdesign.views.ProgressBarDeterminate;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.CloudRegistration;
import de.syrero.rain.core.util.Utils;
import de.syrero.rain.usa.config.MapMaps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnimationRes;
import unnamed.AppConstants;
import unnamed.ColorResources;
import unnamed.ConnectivityUtil;
import unnamed.DeviceUtil;
import unnamed.DiagnosisEntry;
import unnamed.DiagnosisResult;
import unnamed.DiagnosisTask;
import unnamed.DrawableResources;
import unnamed.ErrorInfo;
import unnamed.ErrorReporter;
import unnamed.GcmRegistry;
import unnamed.GcmStatus;
import unnamed.HttpClientUtil;
import unnamed.LayoutIds2;
import unnamed.LocationHelper;
import unnamed.LocationPermissionDialog;
import unnamed.LocationPermissions;
import unnamed.NetUtils;
import unnamed.PermissionUtils;
import unnamed.ResultCallback;
import unnamed.StringRes;
import unnamed.UnitPrefs;
import unnamed.ViewIds;
import unnamed.ViewStyler;
import unnamed.WidgetIdLookup;
import unnamed.AlarmScheduler;
import unnamed.AlarmState;
import unnamed.Analytics;

/**
 * Diagnose problems.
 */
public class HelpDiagnose extends AppCompatActivity implements AppConstants,
		ActivityCompat.OnRequestPermissionsResultCallback, LocationPermissionDialog.LocationPermissionListener {

	/**
	 * Ids of the managed dialogs built in onCreateDialog; DIALOG_RESOLVE expects a Bundle carrying
	 * its advice text and the entry key under the two keys declared next.
	 */
	private static final int DIALOG_MESSAGE = 137;
	private static final int DIALOG_RESOLVE = 136;
	private static final String DIALOG_RESOLVE_ID = "id";
	private static final String DIALOG_RESOLVE_TEXT = "text";

	/**
	 * Number of diagnosis tasks; checkPermissionsDone compares its count of finished tasks with
	 * this, so adding or removing a task means changing this value too, or the contact bar never
	 * appears.
	 */
	private static final int PROGRESS_MAX = 8;

	/**
	 * Used only by the time check, which passes it through AlarmScheduler.fetchUrl before asking
	 * NetUtils whether server and device time agree.
	 */
	private final static String PING_URL =
			"https://app.service.example/RainProxy/RainProxy?a=ping";
	/**
	 * Used by the connectivity check's SSL ping, after being passed through
	 * AlarmScheduler.fetchUrl.
	 */
	private final static String PING_URL_SSL =
			"https://app.service.example/RainProxy/RainProxy?a=ping";

	/**
	 * Image fetched by the connectivity check; it is only requested when the SSL ping succeeded.
	 */
	private final static String PING_URL_IMAGE =
			"https://images.service.example/rain/g2hd/z6/1_2/10_21.png";

	/**
	 * Request codes dispatched in onActivityResult; returning from the email chooser finishes this
	 * activity.
	 */
	private static final int REQUEST_CODE_EMAIL = 9;

	/**
	 * Returning from the location source settings reruns the checks; returning from the map picker
	 * stores the chosen location first.
	 */
	private static final int REQUEST_CODE_LOCATION_SOURCE_SETTINGS = 0;
	private static final int REQUEST_CODE_MANUAL_LOCATION = 5;

	/**
	 * Returning from the date settings screen reruns the checks so the time row reflects the new
	 * clock.
	 */
	private static final int REQUEST_CODE_TIME = 7;

	/**
	 * Each check owns a clickable row holder, its current task, a description TextView and a
	 * status icon; getDiagnosisTitle matches holders by identity, and the tasks are replaced on
	 * every checkPermissions call.
	 */
	View connectivity;
	DiagnosisTask connectivityTask;
	TextView connectivityDescription;
	ImageView connectivityIcon;
	/**
	 * Analytics instance set in onCreate; click, menu, dialog and snackbar events are logged
	 * through it.
	 */
	Analytics appTracker;
	View contact;
	View contactBar;

	/**
	 * Preferences for the main (null id) location, loaded once in onCreate and read by the
	 * location and push messaging checks.
	 */
	SharedPreferences global;
	View location;
	DiagnosisTask locationTask;

	TextView locationDescription;
	ImageView locationIcon;
	/**
	 * Location ids loaded once in onCreate and iterated by the location, coverage and push
	 * messaging checks; locationTask treats a null id as the main location.
	 */
	String locationIds[];

	/**
	 * Created with the activity on the main thread; reruns, delayed keyboard display, contact bar
	 * hiding and fix actions are all posted to it.
	 */
	Handler handler = new Handler();

	/**
	 * Progress runs from 0 to PROGRESS_MAX; stopPermissions resets it and checkPermissionsDone
	 * advances it.
	 */
	ProgressBarDeterminate progressBar = null;
	View progressBarHolder = null;
	View coverage;
	ImageView coverageIcon;
	TextView coverageDescription;
	DiagnosisTask coverageTask;
	View alarm;
	DiagnosisTask alarmTask;
	TextView alarmDescription;
	ImageView alarmIcon;
	View gcm;
	DiagnosisTask gcmTask;
	TextView gcmDescription;
	ImageView gcmIcon;

	View widget;
	DiagnosisTask widgetTask;
	TextView widgetDescription;
	ImageView widgetIcon;

	View time;
	DiagnosisTask timeTask;
	TextView timeDescription;
	ImageView timeIcon;

	View update;
	DiagnosisTask updateTask;
	TextView updateDescription;
	ImageView updateIcon;

	/**
	 * Loaded lazily on first use and then reused for every later slide of the contact bar.
	 */
	Animation slideIn;
	Animation slideOut;

	/**
	 * Location id whose preferences receive the map picker result; locationTask sets it in the
	 * background when a location is invalid, and onManual clears it to mean the main location.
	 */
	String manualLocationId = null;

	/**
	 * Cancels any unfinished tasks and starts a fresh set; callers remove pending copies before
	 * posting so that several triggers collapse into a single rerun.
	 */
	Runnable checkPermissions = new Runnable() {
		@Override
		public void run() {
			HelpDiagnose.this.stopPermissions();
			HelpDiagnose.this.checkPermissions();
		}
	};

	/**
	 * Handed to every task so that progress and the contact bar can be updated as results arrive.
	 */
	Runnable checkPermissionsDone = new Runnable() {
		@Override
		public void run() {
			HelpDiagnose.this.checkPermissionsDone();
		}
	};

	/**
	 * Set once the permission flow ends without location or background location access and no
	 * rationale is due; from then on the permission fix opens the app details settings instead of
	 * the dialog.
	 */
	boolean locationPermissionDenied;

	/**
	 * Shared by all tasks to render success or failure into their icon and description; created in
	 * onCreate before any task exists.
	 */
	ResultHandler successAndFailureHandler;

	/**
	 * Compares the holder by reference with each row field and returns the matching localized
	 * title, or null for any other view so callers can skip it.
	 */
	private String getDiagnosisTitle(View holder) {
		String title = null;
		if (holder == location) {
			title = getString(StringRes.config_location);
		} else if (holder == coverage) {
			title = getString(StringRes.help_mapCoverage);
		} else if (holder == alarm) {
			title = getString(StringRes.config_alarm);
		} else if (holder == gcm) {
			title = getString(StringRes.gcm);
		} else if (holder == connectivity) {
			title = getString(StringRes.diagnose_connectivity);
		} else if (holder == widget) {
			title = getString(StringRes.help_widgetGenerally);
		} else if (holder == time) {
			title = getString(StringRes.diagnose_time);
		} else if (holder == update) {
			title = getString(StringRes.diagnose_update);
		}
		return title;
	}

	/**
	 * Concatenates the user message, a localized header, one line per finished task, then device,
	 * app, preference, widget, per-location and shop state as key=value lines, and finally the
	 * header and message again. Any exception stops the dump early; it is logged and the partial
	 * text built up to that point is returned, so the user message is never lost.
	 */
	private String getFeedback(String message) {
		StringBuilder builder = new StringBuilder(message);
		builder.append("\n\n");

		try {
			String messageStr =
					getText(StringRes.help_diagnosticMessage).toString();
			String dataStr = getText(StringRes.help_diagnosticData).toString();
			builder.append(messageStr + "\n\n---------- " + dataStr +
					" ----------\n");

			// A task is described only when its status is FINISHED, so checks that are still
			// running are left out of the dump.
			if (locationTask != null &&
					locationTask.getStatus() == Status.FINISHED) {
				builder.append("\ndiag.locationTask=").append(
						NetUtils.buildDescription(locationTask));
			}

			if (coverageTask != null &&
					coverageTask.getStatus() == Status.FINISHED) {
				builder.append("\ndiag.coverageTask=").append(
						NetUtils.buildDescription(coverageTask));
			}

			if (alarmTask != null && alarmTask.getStatus() == Status.FINISHED) {
				builder.append("\ndiag.alarmTask=").append(
						NetUtils.buildDescription(alarmTask));
			}

			if (gcmTask != null && gcmTask.getStatus() == Status.FINISHED) {
				builder.append("\ndiag.gcmTask=").append(
						NetUtils.buildDescription(gcmTask));
			}

			if (connectivityTask != null &&
					connectivityTask.getStatus() == Status.FINISHED) {
				builder.append("\ndiag.connectivityTask=").append(
						NetUtils.buildDescription(connectivityTask));
			}

			if (widgetTask != null &&
					widgetTask.getStatus() == Status.FINISHED) {
				builder.append("\ndiag.widgetTask=").append(
						NetUtils.buildDescription(widgetTask));
			}

			if (timeTask != null && timeTask.getStatus() == Status.FINISHED) {
				builder.append("\ndiag.timeTask=").append(
						NetUtils.buildDescription(timeTask));
			}

			if (updateTask != null && updateTask.getStatus() == Status.FINISHED) {
				builder.append("\ndiag.updateTask=").append(
						NetUtils.buildDescription(updateTask));
			}

			builder.append("\n");

			// The same preferences as the global field, looked up again so this method does not
			// depend on onCreate having set them.
			SharedPreferences preferences = LocationHelper.getPreferences(this, null);

			Locale locale = Locale.getDefault();

			builder.append("\ndevice.lang=").append(locale.getLanguage()).append(
					'_').append(locale.getCountry());
			builder.append("\ndevice.android=").append(Build.VERSION.RELEASE);
			builder.append("\ndevice.android.level=").append(
					DeviceUtil.getSdkLevel());
			builder.append("\ndevice.model=").append(Build.MODEL);
			builder.append("\ndevice.manufacturer=").append(Build.MANUFACTURER);
			builder.append("\ndevice.brand=").append(Build.BRAND);

			// The seed line is written only when one exists.
			String deviceSeed = Utils.getDeviceSeed(this);
			if (deviceSeed != null) {
				builder.append("\ndevice.seed=").append(deviceSeed);
			}

			// Provider lookup failures are swallowed here so the remaining device lines are still
			// written.
			try {
				LocationManager locationManager = (LocationManager) getSystemService(
						Context.LOCATION_SERVICE);

				for (String provider : locationManager.getProviders(false)) {
					builder.append("\ndevice.location.").append(provider).append(
							"=").append(
							locationManager.isProviderEnabled(provider));
				}
			} catch (Exception ex) {
			}

			// The four permission lines record grant state at the time the feedback is built, not
			// when the checks ran.
			builder.append("\ndevice.location.coarse.permission").append(
					"=").append(PermissionUtils.hasPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION));

			builder.append("\ndevice.location.fine.permission").append(
					"=").append(PermissionUtils.hasPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION));
			builder.append("\ndevice.location.background.permission").append(
					"=").append(PermissionUtils.hasPermission(this,
					Manifest.permission.ACCESS_BACKGROUND_LOCATION));
			builder.append("\ndevice.notification.permission").append(
					"=").append(PermissionUtils.hasPermission(this,
					Manifest.permission.POST_NOTIFICATIONS));

			// Time is written as milliseconds since the epoch so it can be compared with the
			// server clock.
			builder.append("\ndevice.timezone=").append(TimeZone.getDefault().getID());
			builder.append("\ndevice.time=").append(System.currentTimeMillis());

			String launcher = DeviceUtil.getLauncherName(this);
			builder.append("\ndevice.launcher=").append(launcher);

			builder.append("\ndevice.cores=").append(DeviceUtil.getCoreCount());

			builder.append("\ndevice.connectivity=");
			ConnectivityManager connectivityManager =
					(ConnectivityManager) getSystemService(
							Context.CONNECTIVITY_SERVICE);
			// With no active network the literal null2 is written; otherwise the line reads
			// type-subtype, e.g. 1-0.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null) {
				builder.append("null2");
			} else {
				builder.append(networkInfo.getType()).append("-").append(
						networkInfo.getSubtype());
			}

			float density = getResources().getDisplayMetrics().density;
			builder.append("\ndevice.density=").append(density);

			builder.append("\ndevice.googleplayservices=").append(
					DeviceUtil.getPlayServicesInfo(this));

			// Any failure, including the services package being absent, leaves the line with only
			// the info from getPlayServicesInfo; on success it gets -apiLevel,installedVersion
			// appended.
			try {
				int googleApiLevel =
						GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
				PackageInfo googleInfo = getPackageManager().getPackageInfo(
						"com.google.android.gms", 0);
				int googleServicesVersion = googleInfo.versionCode;
				builder.append("-").append(googleApiLevel).append(",").append(
						googleServicesVersion);
			} catch (Throwable ex) {
			}

			// The network operator stays null when no telephony manager is available.
			TelephonyManager telephonyManager = null;
			String mcnmccNetwork = null;
			telephonyManager =
					(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				mcnmccNetwork = telephonyManager.getNetworkOperator();
			}

			builder.append("\ndevice.mncmcc_network=").append(mcnmccNetwork);

			// The SIM operator falls back to the network value, which is null too when there is no
			// telephony manager.
			String mcnmccSim = mcnmccNetwork;
			if (telephonyManager != null) {
				mcnmccSim = telephonyManager.getSimOperator();
			}

			builder.append("\ndevice.mncmcc_sim=").append(mcnmccSim);

			// Each null sensor list is replaced by an empty one so the count line reads 0 instead
			// of failing.
			SensorManager sensorManager =
					(SensorManager) getSystemService(Context.SENSOR_SERVICE);

			List<Sensor> sensors =
					sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
			if (sensors == null) {
				sensors = new ArrayList<>(0);
			}

			builder.append("\ndevice.sensorRotation=").append(sensors.size() + "");

			sensors =
					sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			if (sensors == null) {
				sensors = new ArrayList<>(0);
			}
			builder.append("\ndevice.sensorOrientation=").append(sensors.size() + "");
			sensors =
					sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			if (sensors == null) {
				sensors = new ArrayList<>(0);
			}
			builder.append("\ndevice.sensorMagnetic=").append(sensors.size() + "");
			sensors =
					sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors == null) {
				sensors = new ArrayList<>(0);
			}
			builder.append("\ndevice.sensorAccelerometer=").append(sensors.size() + "");

			builder.append("\ndevice.geocoder=").append(Geocoder.isPresent() + "");

			builder.append("\ndevice.powerSave=").append(GcmRegistry.isPowerSaveMode(this) + "");
			builder.append("\ndevice.standbyBucket=").append(GcmRegistry.getStandbyBucket(this) + "");

			builder.append("\n");

			PackageInfo packageInfo;

			String packageName = getPackageName();
			builder.append("\napp.package=").append(packageName);

			// When the package lookup fails the line reads unknown (-1).
			String version = "unknown";
			int versionCode = -1;

			try {
				packageInfo = getPackageManager().getPackageInfo(packageName, 0);
				version = packageInfo.versionName;
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException ex) {
			}

			builder.append("\napp.version=").append(version).append(" (").
					append(versionCode).append(")");
			builder.append("\napp.beta=").append(false);
			builder.append("\napp.externalStorage=").append(
					DeviceUtil.isExternalStorageProblem(this));

			builder.append("\napp.seed=").append(AlarmScheduler.getSeed(this, preferences));
			// Registration id lines are written only when the current or previous id is stored.
			String seed2 = preferences.getString("regId", null);
			if (seed2 != null) {
				builder.append("\napp.seed2=").append(seed2);
			}

			String seed2old = preferences.getString("regId_previous", null);
			if (seed2old != null) {
				builder.append("\napp.seed2old=").append(seed2old);
			}

			builder.append("\napp.allow_analytics=").append(
					preferences.getBoolean("googleAnalytics", false));

			builder.append("\napp.allow_ads_personalized=").append(
					preferences.getBoolean("privacyPolicy_ads_personalized", false));

			builder.append("\napp.allow_crash=").append(
					preferences.getBoolean("privacyPolicy_crash", false));

			builder.append("\napp.allow_config=").append(
					preferences.getBoolean("privacyPolicy_config", false));

			builder.append("\n");
			// The default of 30 is written when locationInterval was never stored.
			builder.append("\n").append("locationInterval").append(
					"=").append(
					preferences.getInt("locationInterval",
							10 * 3));
			builder.append("\n").append("xytime_actual").append(
					"=").append(
					preferences.getLong("xytime_actual", -1));
			builder.append("\n").append("xytime_actual_before").append(
					"=").append(preferences.getLong("xytime_actual_before",
					-1));

			// Index 0 holds longitude and index 1 latitude; a coordinate equal to 360.0, outside
			// the valid range, means no real location, so hasRealLocation is true only if neither
			// value is 360.0.
			double location[] = LocationHelper.queryCurrentLocation(this, null);
			builder.append("\n").append("hasRealLocation").append(
					"=").append(
					location[0] != 360.0 && location[1] != 360.0);
			builder.append("\n").append("hasGoodLocation").append(
					"=").append(LocationHelper.isValidLocation(location));
			builder.append("\n").append("geofenceInterval").append(
					"=").append(preferences.getInt("geofenceInterval", -1));
			builder.append("\n").append("geofenceIntervalMin").append(
					"=").append(preferences.getInt("geofenceIntervalMin", -1));
			builder.append("\n").append("geofencePriority").append(
					"=").append(preferences.getInt("geofencePriority", -1));
			builder.append("\n").append("geofenceRadius").append(
					"=").append(preferences.getFloat("geofenceRadius", -1));
			builder.append("\n").append("geofenceStatus").append(
					"=").append(preferences.getInt("geofenceStatus", -1));
			builder.append("\n").append("geofenceStatusString").append(
					"=").append(preferences.getString("geofenceStatusString", null));
			builder.append("\n").append("geofenceRemoveStatus").append(
					"=").append(preferences.getInt("geofenceRemoveStatus", -1));
			builder.append("\n").append("geofenceRemoveStatusString").append(
					"=").append(preferences.getString("geofenceRemoveStatusString", null));
			builder.append("\n").append("location_main_automatic").append(
					"=").append(preferences.getBoolean("location_main_automatic", true));
			builder.append("\n").append("locationServiceState").append(
					"=").append(preferences.getInt("locationServiceState", -1));

			// Display preferences follow, each written with the default the getter falls back to
			// when the key is missing.
			builder.append("\n");
			builder.append("\n").append("animationLength").append(
					"=").append(
					preferences.getInt("animationLength", -1));
			builder.append("\n").append("dynamicAnimationRate").append(
					"=").append(
					preferences.getBoolean("dynamicAnimationRate", true));
			builder.append("\n").append("animationRate").append(
					"=").append(
					preferences.getInt("animationRate", -1));
			builder.append("\n").append("animationSpeed").append(
					"=").append(
					preferences.getString("animationSpeed", null));
			builder.append("\n").append("units2").append(
					"=").append(
					preferences.getString("units2",
							"" + DeviceUtil.getUnitsDefault()));
			builder.append("\n").append("unitsTemperature").append(
					"=").append(
					preferences.getString("unitsTemperature", "" + UnitPrefs.getTemperatureUnit(this)));
			builder.append("\n").append("unitsWind").append(
					"=").append(
					preferences.getString("unitsWind", "" + UnitPrefs.getWindUnit(this)));
			builder.append("\n").append("map_type2").append(
					"=").append(
					preferences.getString("map_type2", "3"));
			builder.append("\n").append("palette").append(
					"=").append(
					preferences.getString("palette", "1"));
			builder.append("\n").append("theme").append(
					"=").append(
					preferences.getString("theme", "0"));
			builder.append("\n").append("transparency").append(
					"=").append(
					preferences.getInt("transparency", 30));
			builder.append("\n").append("viewingDirection").append(
					"=").append(
					preferences.getBoolean("viewingDirection",
							true));
			builder.append("\n").append("showRadius").append(
					"=").append(
					preferences.getBoolean("showRadius",
							true));
			builder.append("\n").append("zoomButtons").append(
					"=").append(
					preferences.getBoolean("zoomButtons",
							false));
			builder.append("\n").append("notificationStyle").append(
					"=").append(
					preferences.getString("notificationStyle",
							"0"));
			builder.append("\n").append("widgetNoRain").append(
					"=").append(
					preferences.getBoolean("widgetNoRain",
							false));

			// Last client and server messages are written as the text null when absent.
			builder.append("\n");
			builder.append("\n").append("extra.").append("clientMessage").append("=").append(
					preferences.getString("clientMessage", "null"));
			builder.append("\n").append("extra.").append("lastClientMessage").append("=").append(
					preferences.getString("lastClientMessage", "null"));

			builder.append("\n").append("extra.").append("serverMessage").append("=").append(
					preferences.getString("serverMessage", "null"));
			builder.append("\n").append("extra.").append("lastServerMessage").append("=").append(
					preferences.getString("lastServerMessage", "null"));

			builder.append("\n").append("extra.").append("gcm_firstSent").append(
					"=").append(
					preferences.getLong("gcm_firstSent",
							-1));
			builder.append("\n").append("extra.").append("gcm_firstReceived").append(
					"=").append(
					preferences.getLong("gcm_firstReceived",
							-1));
			builder.append("\n").append("extra.").append("gcm_lastSent").append(
					"=").append(
					preferences.getLong("gcm_lastSent", -1));
			builder.append("\n").append("extra.").append("gcm_lastSending").append(
					"=").append(
					preferences.getLong("gcm_lastSending",
							-1));
			builder.append("\n").append("extra.").append("gcm_lastReceived").append(
					"=").append(
					preferences.getLong("gcm_lastReceived",
							-1));
			builder.append("\n").append("extra.").append("gcm_lastRegistered").append(
					"=").append(
					preferences.getLong("gcm_lastRegistered",
							-1));

			builder.append("\n").append("extra.error.gcm=").append(
					preferences.getString("gcm_error_last", "none"));
			builder.append("\n").append("extra.error.gcmMore=").append(
					preferences.getString("gcm_error_lastMore", "none"));
			builder.append("\n").append("extra.error.gcmParams=").append(
					preferences.getString("gcm_parameters", "none"));

			// Both values are -1 when nothing was ever scheduled, which makes the flag below
			// false.
			long last =
					preferences.getLong("schedulingLast", -1);
			long when =
					preferences.getLong("schedulingWhen", -1);

			// one day, 30 minutes
			boolean scheduling = !(last == -1 ||
					when == -1 ||
					(System.currentTimeMillis() - last >= 86400000L &&
							Math.abs(when - last) >= 1800000L));

			// Example: last two days ago and when ten minutes after last gives age at least one
			// day but a gap under 30 minutes, so the flag is true; last one hour ago is also true;
			// last two days ago with when three hours later is false.
			builder.append("\n").append("extra.error.scheduling=").append(
					scheduling);
			builder.append("\n").append("extra.error.schedulingWhen=").append(
					when);
			builder.append("\n").append("extra.error.schedulingLast=").append(
					last);

			// Last HTTP errors, or none when nothing is stored.
			builder.append("\n").append("extra.error.http=").
					append(preferences.getString("errorHttp", "none"));
			builder.append("\n").append("extra.error.httpimage=").
					append(preferences.getString("errorHttpImage", "none"));
			builder.append("\n").append("extra.in=").append(
					preferences.getBoolean("india", false));
			builder.append("\n");

			// Widgets from AlarmScheduler.getWidgetIds write their theme background and type plus
			// a width x height size line, e.g. size=4x2.
			int[] widgetIds = AlarmScheduler.getWidgetIds(this);
			for (int widgetId : widgetIds) {
				builder.append("\n").append("widgetid=").append(
						widgetId);

				SharedPreferences widgetPrefs = WidgetIdLookup.getWidgetPreferences(this,
						widgetId);
				builder.append("\n").append("widgetTheme_bg").append(
						"=").append(
						widgetPrefs.getInt("widgetTheme_bg", 4));
				builder.append("\n").append("widgetTheme_type").append(
						"=").append(
						widgetPrefs.getInt("widgetTheme_type", 3));

				int[] size = WidgetIdLookup.getWidgetSize(this, widgetId);

				builder.append("\n").append("size").
						append("=").append(size[0]).append("x").
						append(size[1]);
			}

			// Same layout for the other widget ids, with the radius theme value added.
			int[] otherWidgetIds = AlarmScheduler.getOtherWidgetIds(this);
			for (int widgetId : otherWidgetIds) {
				builder.append("\n").append("widgetid=").append(
						widgetId);

				SharedPreferences widgetPrefs = WidgetIdLookup.getWidgetPreferences(this,
						widgetId);
				builder.append("\n").append("widgetTheme_bg").append(
						"=").append(
						widgetPrefs.getInt("widgetTheme_bg", 4));
				builder.append("\n").append("widgetTheme_type").append(
						"=").append(
						widgetPrefs.getInt("widgetTheme_type", 3));
				builder.append("\n").append("widgetTheme_radius").append(
						"=").append(
						widgetPrefs.getFloat("widgetTheme_radius", -1));

				int[] size = WidgetIdLookup.getWidgetSize(this, widgetId);

				builder.append("\n").append("size").
						append("=").append(size[0]).append("x").
						append(size[1]);
			}

			// Map widgets record which map they show and their radius instead of the theme values.
			int[] mapWidgetIds = WidgetIdLookup.getWidgetIdsFor(this, RainMapWidgetProvider.class);
			for (int widgetId : mapWidgetIds) {
				builder.append("\n").append("widgetid=").append(
						widgetId);

				SharedPreferences widgetPrefs = WidgetIdLookup.getWidgetPreferences(this,
						widgetId);
				builder.append("\n").append("widget_map").append(
						"=").append(
						widgetPrefs.getInt("widget_map", 0));
				builder.append("\n").append("widgetTheme_radius").append(
						"=").append(
						widgetPrefs.getFloat("widgetTheme_radius", -1));

				int[] size = WidgetIdLookup.getWidgetSize(this, widgetId);

				builder.append("\n").append("size").
						append("=").append(size[0]).append("x").
						append(size[1]);
			}

			builder.append("\n");

			// Ids are fetched anew here, so the dump reflects locations added since onCreate.
			String[] locationIds = LocationHelper.getLocationIds(this);
			for (String id : locationIds) {
				SharedPreferences preferences2 = LocationHelper.getPreferences(this, id);
				builder.append("\n").append("locationid=").append(
						id);
				builder.append("\n").append("name=").append(LocationHelper.getName(this,
						id));
				// Widget ids of the location are joined with a trailing comma, e.g. 3,7, ; an
				// empty set gives an empty value.
				StringBuilder widgetsBuilder = new StringBuilder();
				for (String widgetId : preferences2.getStringSet("widgets", Collections.emptySet())) {
					widgetsBuilder.append(widgetId).append(",");
				}
				builder.append("\n").append("widgets").append("=").append(widgetsBuilder);
				builder.append("\n").append("regIdMode").append(
						"=").append(preferences2.getInt("regIdMode", -1));
				builder.append("\n").append("regIdMode2").append(
						"=").append(AlarmState.getRegIdMode(this, id));
				builder.append("\n").append("gcm_registration_status").append(
						"=").append(preferences2.getInt("gcm_registration_status", -1));
				builder.append("\n").append("gcm_registration_health_attempt").append(
						"=").append(preferences2.getLong("gcm_registration_health_attempt", -1));
				builder.append("\n").append("gcm_registration_recheck_pending").append(
						"=").append(preferences2.getBoolean("gcm_registration_recheck_pending", false));
				builder.append("\n").append("gcm_registration_auto_disabled").append(
						"=").append(preferences2.getBoolean("gcm_registration_auto_disabled", false));
				builder.append("\n").append("gcm_registration_user_notified").append(
						"=").append(preferences2.getBoolean("gcm_registration_user_notified", false));
				// seed2 is the global registration id read above and may be null.
				builder.append("\n").append("useGcm").append(
						"=").append(
						GcmRegistry.isGcmUsed(this, id, seed2));
				builder.append("\n").append("alarm").append(
						"=").append(
						preferences2.getBoolean("alarm",
								true));
				builder.append("\n").append("alarmsEnabledTime").append(
						"=").append(
						preferences2.getLong("alarmsEnabledTime", -1));
				builder.append("\n").append("alarmsDisabledTime").append(
						"=").append(
						preferences2.getLong("alarmsDisabledTime", -1));
				builder.append("\n").append("sectorFrom").append(
						"=").append(
						preferences2.getInt("sectorFrom", -1));
				builder.append("\n").append("sectorTo").append(
						"=").append(preferences2.getInt("sectorTo",
						-1));
				builder.append("\n").append("interval").append(
						"=").append(
						preferences2.getInt("interval", -1));
				builder.append("\n").append("intervalDynamicNew").append(
						"=").append(
						preferences2.getBoolean("intervalDynamicNew", true));
				builder.append("\n").append("volumeStream2").append(
						"=").append(
						preferences2.getString("volumeStream2", "0"));
				builder.append("\n").append("zoomF").append(
						"=").append(
						preferences2.getFloat("zoomF", -1));

				// Only enabled alarms are listed, each followed by the details DeviceUtil returns
				// for its name.
				AlarmDatabase.Alarm[] alarms =
						new AlarmDatabase(this, id).getAlarms();
				for (AlarmDatabase.Alarm alarm : alarms) {
					if (alarm.enabled) {
						String alarmName =
								DeviceUtil.getAlarmName(this,
										Integer.toString(alarm.id),
										id);
						builder.append("\n")
								.append("alarm=")
								.append(alarm.toString())
								.append("\n")
								.append(DeviceUtil.getAlarmDetails(this,
										alarmName));
					}
				}

				builder.append("\n").append("extra.").append("lastAlarm").append("=").
						append(preferences2.getString("lastAlarm", "null"));
				builder.append("\n").append("extra.").append("lastAlarmValues").append("=").
						append(preferences2.getString("lastAlarmValues", "null"));
				builder.append("\n").append("extra.").append("lastAlarmBefore").append("=").
						append(preferences2.getString("lastAlarmBefore", "null"));
				builder.append("\n").append("extra.").append("lastAlarmBeforeValues").append("=").
						append(preferences2.getString("lastAlarmBeforeValues", "null"));
				builder.append("\n").append("extra.").append("strength").append("=").
						append(preferences2.getInt("strength", 0));
				builder.append("\n").append("extra.").append("strengthBefore").append("=").
						append(preferences2.getInt("strengthBefore", 0));

				builder.append("\n").append("extra.").append("state").append("=").
						append(preferences2.getInt("state", -1));
				builder.append("\n").append("extra.").append("stateRadius").append("=").
						append(preferences2.getFloat("stateRadius", -1));
				builder.append("\n").append("extra.").append("stateBefore").append("=").
						append(preferences2.getInt("stateBefore", -1));

				builder.append("\n").append("extra.").append("proximityNew").append("=").
						append(preferences2.getFloat("proximityNew", -1));
				builder.append("\n").append("extra.").append("proximityBeforeNew").append("=").
						append(preferences2.getFloat("proximityBeforeNew", -1));
				builder.append("\n").append("extra.").append("areaNew").append("=").
						append(preferences2.getFloat("areaNew", -1));
				builder.append("\n").append("extra.").append("areaBeforeNew").append("=").
						append(preferences2.getFloat("areaBeforeNew", -1));

				builder.append("\n").append("extra.").append("time").append("=").
						append(preferences2.getLong("time", -1));
				builder.append("\n").append("extra.").append("timeBefore").append("=").
						append(preferences2.getLong("timeBefore", -1));

				builder.append("\n").append("extra.").append("audioFocusProblems").append("=").
						append(preferences2.getString("audioFocusProblems", ""));

				// The stored JSON is reduced to its a field and t timestamp as "a; t"; parse
				// failure writes JSONException, and a missing preference writes null.
				String weatherCurrentJson = preferences2.getString("weatherCurrent", null);
				String weatherCurrent = null;
				if (weatherCurrentJson != null) {
					try {
						JSONObject json = new JSONObject(weatherCurrentJson);
						long time = json.getLong("t");
						String data = json.getString("a");

						weatherCurrent = data + "; " + time;
					} catch (JSONException ex) {
						weatherCurrent = "JSONException";
					}
				}
				builder.append("\n").append("weather.current").append("=").append(weatherCurrent);

				// Same reduction for the forecast JSON.
				String weatherForecastJson = preferences2.getString("weatherForecast", null);
				String weatherForecast = null;
				if (weatherForecastJson != null) {
					try {
						JSONObject json = new JSONObject(weatherForecastJson);
						long time = json.getLong("t");
						String data = json.getString("a");

						weatherForecast = data + "; " + time;
					} catch (JSONException ex) {
						weatherForecast = "JSONException";
					}
				}
				builder.append("\n").append("weather.forecast").append("=").append(weatherForecast);

				builder.append("\n").append("extra.").append("ooo").append("=").
						append(preferences2.getString("ooo", "null"));
				builder.append("\n").append("extra.").append("oooTime").append("=").
						append(preferences2.getLong("oooTime", -1));
				builder.append("\n");
			}

			// Purchase state is dumped only for the non-plus edition, with one block of five lines
			// per entry in allProducts.
			if (!Utils.isPlusVersion(this)) {
				for (String product : allProducts) {
					builder.append("\n").append("shop.").append(product).append("=").
							append(preferences.getBoolean("iap_" +
									product, false));
					builder.append("\n").append("shop.check.").append(product).append("=").
							append(ConnectivityUtil.getIapCheckState(this, product));
					builder.append("\n").append("shop.purchaseTime.").append(product).append("=").
							append(preferences.getLong("iap_purchase_time_" + product, -1));
					builder.append("\n").append("shop.error.").append(product).append("=").
							append(preferences.getString("iap_error_" + product, "null"));
					builder.append("\n").append("shop.errorv.").append(product).append("=").
							append(preferences.getString("iap_errorv_" + product, "null"));
				}

				builder.append("\n").append("inventory.details.error").append("=").
						append(preferences.getString("iap_error_inventory", "null"));
				builder.append("\n").append("inventory.ps.error").append("=").
						append(preferences.getString("iap_error_inventory2", "null"));
				builder.append("\n").append("inventory.init.error").append("=").
						append(preferences.getString("iap_error_inventory3", "null"));
			}

			builder.append("\n");

			// Share and widget markers, written as an empty value when unset.
			builder.append("\n").append("xwidgetx").append("=").append(
					preferences.getString("xwidgetx", ""));
			builder.append("\n").append("xsharex").append("=").append(
					preferences.getString("xsharex", ""));

			// The header and the user message are repeated at the end so the message appears both
			// before and after the data.
			builder.append("\n" + "---------- " + dataStr + " ----------\n\n" +
					messageStr + "\n\n");

			builder.append(message);
			builder.append("\n\n");
		} catch (Exception ex) {

			// The builder keeps everything appended before the failure; that partial text is also
			// logged for debugging.
			ErrorReporter.getInstance().logError(ex);
			Log.w("RainAlarm", "message " + builder);
		}

		return builder.toString();
	}

	/**
	 * Hide the direct children from accessibility, so that the content
	 * description of the holder is read instead.
	 *
	 * @param child the diagnosis holder
	 */
	private void hideChildrenFromAccessibility(View child) {
		// Only direct children are marked; deeper descendants keep their own accessibility
		// setting.
		if (child instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) child;
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				viewGroup.getChildAt(i).setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}
	}

	/**
	 * Build a feedback message.
	 *
	 * @param activity the Activity
	 * @param message  the User message
	 * @return the feedback message
	 */
	public static String getFeedbackFor(HelpDiagnose activity, String message) {
		// Static entry point for callers holding the activity; it builds the text synchronously on
		// the calling thread.
		return activity.getFeedback(message);
	}

	/**
	 * Update a diagnosis item outside.
	 *
	 * @param activity    the diagnosis list Activity
	 * @param icon        the used icon
	 * @param description the diagnosis description
	 */
	public static void updateContentDescriptionFor(HelpDiagnose activity,
	                                               ImageView icon,
	                                               TextView description) {
		// Static entry point used by ResultHandler to refresh a row after a result is shown.
		activity.updateDiagnosisContentDescription(icon, description);
	}

	/**
	 * Update a diagnosis content description.
	 *
	 * @param icon        the rendered icon, as this differs
	 * @param description the diagnosis description
	 */
	private void updateDiagnosisContentDescription(ImageView icon,
	                                               TextView description) {
		// The holder is the icon's parent; it becomes the single accessibility node, reading e.g.
		// "Connectivity: OK. Timeout" as title, icon description and visible description text.
		if (icon != null) {
			View holder = (View) icon.getParent();
			if (holder != null) {
				holder
						.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
				hideChildrenFromAccessibility(holder);

				String title = getDiagnosisTitle(holder);

				// A parent that is not one of the eight rows gets no new description, although it
				// has already been marked important and its children hidden.
				if (title != null) {
					CharSequence iconDescription =
							icon.getContentDescription();
					if (iconDescription != null &&
							iconDescription.length() > 0) {
						title =
								new StringBuilder(title)
										.append(": ")
										.append(iconDescription)
										.toString();
					}

					String contentDescription = title;
					// The description text is added only while it is visible and non-empty, so
					// hidden stale text is never read.
					if (description != null &&
							description.getVisibility() == View.VISIBLE &&
							description.getText() != null &&
							description.getText().length() > 0) {
						contentDescription =
								new StringBuilder(contentDescription)
										.append(". ")
										.append(description.getText())
										.toString();
					}

					holder.setContentDescription(contentDescription);
				}
			}
		}
	}

	/**
	 * Set new content descriptions for all icons.
	 */
	private void updateDiagnosisContentDescriptions() {
		// Called after checkPermissions resets the rows, so every holder reads its loading state.
		updateDiagnosisContentDescription(locationIcon, locationDescription);
		updateDiagnosisContentDescription(coverageIcon, coverageDescription);
		updateDiagnosisContentDescription(alarmIcon, alarmDescription);
		updateDiagnosisContentDescription(gcmIcon, gcmDescription);
		updateDiagnosisContentDescription(connectivityIcon, connectivityDescription);
		updateDiagnosisContentDescription(widgetIcon, widgetDescription);
		updateDiagnosisContentDescription(timeIcon, timeDescription);
		updateDiagnosisContentDescription(updateIcon, updateDescription);
	}

	/**
	 * Resets every row to the query icon with the loading text, clears and hides the descriptions,
	 * then creates and starts eight new tasks and rebinds each row click to its new task. It
	 * touches views, so it must run on the main thread, and callers run stopPermissions first so
	 * older tasks are cancelled rather than left to report into the same rows.
	 */
	public void checkPermissions() {
		locationIcon.setImageResource(DrawableResources.ic_query_builder_white_24dp);
		coverageIcon.setImageResource(DrawableResources.ic_query_builder_white_24dp);
		alarmIcon.setImageResource(DrawableResources.ic_query_builder_white_24dp);
		gcmIcon.setImageResource(DrawableResources.ic_query_builder_white_24dp);
		connectivityIcon.setImageResource(DrawableResources.ic_query_builder_white_24dp);
		widgetIcon.setImageResource(DrawableResources.ic_query_builder_white_24dp);
		timeIcon.setImageResource(DrawableResources.ic_query_builder_white_24dp);
		updateIcon.setImageResource(DrawableResources.ic_query_builder_white_24dp);

		String loading = getString(StringRes.main_loading);

		locationIcon.setContentDescription(loading);
		coverageIcon.setContentDescription(loading);
		alarmIcon.setContentDescription(loading);
		gcmIcon.setContentDescription(loading);
		connectivityIcon.setContentDescription(loading);
		widgetIcon.setContentDescription(loading);
		timeIcon.setContentDescription(loading);
		updateIcon.setContentDescription(loading);

		locationDescription.setText(null);
		coverageDescription.setText(null);
		alarmDescription.setText(null);
		gcmDescription.setText(null);
		connectivityDescription.setText(null);
		widgetDescription.setText(null);
		timeDescription.setText(null);
		updateDescription.setText(null);

		locationDescription.setVisibility(View.GONE);
		coverageDescription.setVisibility(View.GONE);
		alarmDescription.setVisibility(View.GONE);
		gcmDescription.setVisibility(View.GONE);
		connectivityDescription.setVisibility(View.GONE);
		widgetDescription.setVisibility(View.GONE);
		timeDescription.setVisibility(View.GONE);
		updateDescription.setVisibility(View.GONE);

		updateDiagnosisContentDescriptions();

		// Each task body below runs in the background and returns a success flag plus ErrorInfo
		// entries; an entry with a Runnable becomes the row's fix action, while one with detail
		// text becomes the advice dialog text.
		locationTask =
				new DiagnosisTask(locationIcon, locationDescription, handler,
						successAndFailureHandler, checkPermissionsDone) {
					@Override
					public DiagnosisResult doInBackground(Void... arg0) {
						List<DiagnosisEntry> entries = new LinkedList<>();

						boolean automatic =
								global.getBoolean("location_main_automatic", true);

						// With automatic location off, the fix re-enables it and drops the stored
						// locality so it is resolved again.
						if (!automatic) {
							entries.add(new ErrorInfo("automatic",
									getString(StringRes.diagnose_location_automatic_error), new Runnable() {
								@Override
								public void run() {
									SharedPreferences.Editor edit = global
											.edit();
									edit.putBoolean("location_main_automatic", true);
									edit.remove("locality");
									edit.apply();
								}
							}));
						}

						// Permission, GPS and network provider problems only count while automatic
						// location is on; a manual location is not affected by them.
						boolean permissionOk = !(automatic && !LocationPermissions.hasLocationPermission(
								HelpDiagnose.this));
						if (!permissionOk) {
							entries.add(new ErrorInfo("permission",
									getString(StringRes.diagnose_location_permission_error),
									new Runnable() {
								@Override
								public void run() {
									// After a final denial, asking again is pointless, so the app
									// details settings screen is opened instead.
									if (locationPermissionDenied) {
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										intent.setData(uri);
										startActivity(intent);
									} else {
										locationPermissionDialog();
									}
								}
							}));
						}

						LocationManager locationManager = (LocationManager) getSystemService(
								Context.LOCATION_SERVICE);

						// Both provider fixes open the location source settings for a result, so
						// returning reruns the checks; without a settings screen, the
						// not-available snackbar is shown.
						boolean gpsOk = !(automatic && !LocationHelper.isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER));
						if (!gpsOk) {
							entries.add(new ErrorInfo("gps",
									getString(StringRes.diagnose_location_gps_error),
									new Runnable() {
								@Override
								public void run() {
									try {
										startActivityForResult(
												new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
												REQUEST_CODE_LOCATION_SOURCE_SETTINGS);
									} catch (ActivityNotFoundException ex) {
										showSnackBar(134);
									}
								}
							}));
						}
						boolean networkOk = !(automatic && !LocationHelper.isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER));
						if (!networkOk) {
							entries.add(new ErrorInfo("network",
									getString(StringRes.diagnose_location_network_error),
									new Runnable() {
								@Override
								public void run() {
									try {
										startActivityForResult(
												new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
												REQUEST_CODE_LOCATION_SOURCE_SETTINGS);
									} catch (ActivityNotFoundException ex) {
										showSnackBar(134);
									}
								}
							}));
						}

						// validAll covers every location, valid only the main one; an invalid
						// location entry is inserted at index 0 so a row click acts on it before
						// any other fix.
						boolean validAll = true;
						boolean valid = true;
						for (int i = 0; i < locationIds.length; ++i) {
							String locationId = locationIds[i];
							boolean location_valid =
									LocationHelper.isValidLocation(
											LocationHelper.queryCurrentLocation(HelpDiagnose.this, locationId));

							validAll = validAll && location_valid;

							// A null id is the main location; its validity decides whether
							// freshness is checked below.
							if (locationId == null) {
								valid = location_valid;
							}

							// Example: ids null, a, b with a and b invalid give entries b then a
							// at the front and manualLocationId b, so the first action and the
							// picker result target the same location.
							if (!location_valid &&
									(locationId != null || !automatic)) {
								manualLocationId = locationId;
								entries.add(0, new ErrorInfo("valid " + locationId,
										String.format(getString(StringRes.diagnose_location_valid_error),
										LocationHelper.getName(HelpDiagnose.this, locationId)),
										new Runnable() {
									@Override
									public void run() {
										manualLocation(locationId);
									}
								}));
							} else if (!location_valid && locationId == null && automatic) {
								LocationHelper.checkLocationService(HelpDiagnose.this, true,
										"HelpDiagnose.notValid");
							}
						}

						// Example: xytime_actual missing (-1) makes the age huge, so the location
						// counts as stale and the refresh entry is added.
						boolean locationFresh = true;
						if (automatic && valid) {
							long time = global.getLong("xytime_actual", -1);
							// not older than one day
							locationFresh =
									(System.currentTimeMillis() - time < 86400000L);
							if (!locationFresh) {
								entries.add(
										new ErrorInfo("fresh",
												getString(StringRes.diagnose_location_fresh_error),

												new Runnable() {
													@Override
													public void run() {
														LocationHelper.checkLocationService(HelpDiagnose.this, true,
																"HelpDiagnose.refresh");
													}
												}
										));
							}
						}

						// Manual mode alone makes the row fail even when every location is valid,
						// matching the automatic entry added above.
						return new DiagnosisResult(!(!permissionOk || !gpsOk || !networkOk || !automatic ||
								!validAll || !locationFresh),
								entries);
					}
				};
		locationTask.start(new Void[0]);

		location.setOnClickListener(new TaskClickListener("locationTask", locationTask));

		// Every location is checked; each out of range or out of order state adds an entry with
		// resolve text, so tapping the row opens the advice dialog rather than running an action.
		coverageTask =
				new DiagnosisTask(coverageIcon, coverageDescription, handler,
						successAndFailureHandler, checkPermissionsDone) {
					@Override
					public DiagnosisResult doInBackground(Void... arg0) {
						boolean success = true;
						List<DiagnosisEntry> entries = new LinkedList<>();

						for (String id : locationIds) {
							SharedPreferences preferences2 = LocationHelper.getPreferences(HelpDiagnose.this, id);

							int state = preferences2.getInt("state", -1);
							// -2: out of range, -4: out of order
							if (state == -2) {
								success = false;
								entries.add(new ErrorInfo("oor",
										LocationHelper.getName(HelpDiagnose.this, id) + ": " + getString(StringRes.strength_2),
										getString(StringRes.diagnose_coverage_oor_resolve)));
							} else if (state == -4) {
								success = false;
								entries.add(new ErrorInfo("ooo",
										LocationHelper.getName(HelpDiagnose.this, id) + ": " + getString(StringRes.diagnose_coverage_ooo_error),
										getString(StringRes.diagnose_coverage_ooo_resolve)));
							}
						}

						return new DiagnosisResult(success, entries);
					}
				};
		coverageTask.start(new Void[0]);

		coverage.setOnClickListener(new TaskClickListener("coverageTask", coverageTask));

		// Alarm checks are implemented by AlarmDiagnosisTask, which receives the activity together
		// with the same row views and callbacks.
		alarmTask = new AlarmDiagnosisTask(this, alarmIcon,
				alarmDescription, handler, successAndFailureHandler, checkPermissionsDone);
		alarmTask.start(new Void[0]);

		alarm.setOnClickListener(new TaskClickListener("alarmTask", alarmTask));

		// Fails on any of four findings: notifications disabled for the app, no registration id,
		// no message ever received, or a location with a problem registration state.
		gcmTask = new DiagnosisTask(gcmIcon, gcmDescription, handler,
				successAndFailureHandler, checkPermissionsDone) {
			@Override
			public DiagnosisResult doInBackground(Void... arg0) {
				boolean success = true;
				List<DiagnosisEntry> entries = new LinkedList<>();

				boolean enabledForApp = NetUtils.isNotificationsEnabled(HelpDiagnose.this);
				if (!enabledForApp) {
					success = false;
					entries.add(new ErrorInfo("allowed", getString(StringRes.diagnose_gcm_allowed_error),
							new Runnable() {
								@Override
								public void run() {
									showAppNotificationSettings();
								}
					}));
				}

				// The registration id is read live from CloudRegistration, not from the regId
				// preference used in the feedback dump.
				String seed2 = CloudRegistration.getInstance(HelpDiagnose.this).getRegistrationId();

				if (seed2 == null || seed2.length() == 0) {
					success = false;

					String detail = global
							.getString("clientMessage",
									null);
					// When no client message is stored, a generic problem text with the
					// not-available string is used as the dialog detail.
					if (detail == null || detail.length() == 0) {
						detail = String.format(getString(StringRes.gcm_problem),
								getString(StringRes.main_notAvailable));
					}
					entries.add(new ErrorInfo("regId",
							getString(StringRes.diagnose_gcm_regId_error),
							detail));
				}

				// Only the presence of either key matters; the stored timestamps are not compared.
				boolean received =
						global.contains("gcm_firstReceived") ||
								global.contains("gcm_lastReceived");
				if (!received) {
					success = false;
					entries.add(new ErrorInfo("received",
							getString(StringRes.diagnose_gcm_received_error),
							getString(StringRes.diagnose_alarm_received_resolve)));
				}

				for (String id : locationIds) {
					SharedPreferences preferences2 = LocationHelper.getPreferences(HelpDiagnose.this, id);
					int registrationStatus = preferences2.getInt("gcm_registration_status", -1);
					boolean recheckPending = preferences2.getBoolean(
							"gcm_registration_recheck_pending", false);
					boolean autoDisabled = preferences2.getBoolean(
							"gcm_registration_auto_disabled", false);

					// An auto-disabled registration, a pending recheck or a problem status from
					// GcmStatus each produce one entry per location.
					if (autoDisabled || recheckPending || GcmStatus.isProblemStatus(registrationStatus)) {
						success = false;
						entries.add(new ErrorInfo("registrationStatus " + id,
								LocationHelper.getName(HelpDiagnose.this, id) + ": " +
										getString(StringRes.diagnose_gcm_regId_error),
								getString(StringRes.gcm_registration_missing_diagnose)));
					}
				}

				return new DiagnosisResult(success, entries);
			}
		};
		gcmTask.start(new Void[0]);

		gcm.setOnClickListener(new TaskClickListener("gcmTask", gcmTask));

		// An IOException from either ping adds an entry holding the exception and fails the row; a
		// false return without an exception fails the row with no entry, so tapping it does
		// nothing.
		connectivityTask =
				new DiagnosisTask(connectivityIcon, connectivityDescription,
						handler, successAndFailureHandler, checkPermissionsDone) {
					@Override
					public DiagnosisResult doInBackground(Void... arg0) {
						boolean pingSuccess = true;
						boolean success = true;
						List<DiagnosisEntry> entries = new LinkedList<>();

						try {
							pingSuccess =
									NetUtils.pingSslServer(
											AlarmScheduler.fetchUrl(HelpDiagnose.this, null, PING_URL_SSL));
						} catch (IOException ex) {
							success = false;
							entries.add(
									new ErrorInfo("server",
											String.format(
													getString(StringRes.diagnose_connectivity_server_error),
													ex.getMessage()), getString(
											StringRes.diagnose_connectivity_server_resolve), ex));
							pingSuccess = false;
						}

						try {
							// the image server is only checked if the ping succeeded
							pingSuccess = pingSuccess && NetUtils.pingImageServer(
									AlarmScheduler.fetchUrl(HelpDiagnose.this, null, PING_URL_IMAGE));
						} catch (IOException ex) {
							success = false;
							entries.add(
									new ErrorInfo("image",
											String.format(
													getString(StringRes.diagnose_connectivity_server_error),
													ex.getMessage()), getString(
											StringRes.diagnose_connectivity_server_resolve), ex));
						}

						return new DiagnosisResult(success && pingSuccess,
								entries);
					}
				};
		connectivityTask.start(new Void[0]);

		connectivity.setOnClickListener(new TaskClickListener(
				"connectivityTask", connectivityTask));

		// The only widget finding is an external storage problem, fixed by opening the app details
		// settings.
		widgetTask = new DiagnosisTask(widgetIcon, widgetDescription, handler,
				successAndFailureHandler, checkPermissionsDone) {
			@Override
			public DiagnosisResult doInBackground(Void... arg0) {
				List<DiagnosisEntry> entries = new LinkedList<>();
				boolean externalStorageProblem = DeviceUtil.isExternalStorageProblem(HelpDiagnose.this);
				boolean success = !externalStorageProblem;
				if (externalStorageProblem) {
					entries.add(new ErrorInfo("external",
							getString(StringRes.main_externalStorageHint),
							new Runnable() {
								@Override
								public void run() {
									showAppSettings();
								}
							}));
				}
				return new DiagnosisResult(success, entries);
			}
		};
		widgetTask.start(new Void[0]);

		widget.setOnClickListener(new TaskClickListener("widgetTask",
				widgetTask));

		// Fails when NetUtils reports the server time out of sync; the fix opens the date settings
		// for a result so the checks rerun on return.
		timeTask =
				new DiagnosisTask(timeIcon, timeDescription, handler,
						successAndFailureHandler, checkPermissionsDone) {
					@Override
					public DiagnosisResult doInBackground(Void... arg0) {
						List<DiagnosisEntry> entries = new LinkedList<>();
						boolean timeInSync =
								NetUtils.isServerTimeInSync(AlarmScheduler.fetchUrl(HelpDiagnose.this, null, PING_URL));
						boolean success = timeInSync;

						if(!success) {
							entries.add(new ErrorInfo("time",
									getString(StringRes.diagnose_time_error),
									new Runnable() {
										@Override
										public void run() {
											try {
												startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), REQUEST_CODE_TIME);
											} catch (ActivityNotFoundException ex) {
												showSnackBar(134);
											}
										}
									}));
						}

						return new DiagnosisResult(success, entries);
					}
				};
		timeTask.start(new Void[0]);

		time.setOnClickListener(new TaskClickListener("timeTask", timeTask));

		// HttpClientUtil.checkAppVersion returning false means an update is needed; the fix opens
		// the store link chosen for the plus or basic edition.
		updateTask = new DiagnosisTask(updateIcon, updateDescription, handler,
				successAndFailureHandler, checkPermissionsDone) {
			@Override
			public DiagnosisResult doInBackground(Void... arg0) {

				List<DiagnosisEntry> entries = new LinkedList<>();

				boolean updateNeeded =
						!HttpClientUtil.checkAppVersion(HelpDiagnose.this,
								"RainAlarm");
				boolean success = !updateNeeded;
				if (updateNeeded) {
					entries.add(new ErrorInfo("update",
							getString(StringRes.diagnose_update_error),
							new Runnable() {
								@Override
								public void run() {
									try {
										Intent store =
												new Intent(
														Intent.ACTION_VIEW);
										@SuppressWarnings("ConstantConditions")
										int appname = Utils.isPlusVersion(HelpDiagnose.this) ?
												StringRes.play_plus : StringRes.play_basic;
										String uri =
												getString(appname);
										store.setData(Uri.parse(uri));
										startActivity(store);
									} catch (ActivityNotFoundException ex) {
										showSnackBar(134);
									}
								}
							}));
				}
				return new DiagnosisResult(success, entries);
			}
		};
		updateTask.start(new Void[0]);

		update.setOnClickListener(new TaskClickListener("updateTask",
				updateTask));
	}

	/**
	 * Counts tasks whose status is FINISHED and moves the progress bar to that count, e.g. 5 of 8.
	 * Once all eight are done, the contact bar slides in if it is hidden and the progress holder
	 * disappears; a task that is still running or cancelled keeps the count below eight.
	 */
	public void checkPermissionsDone() {
		int done = 0;

		if (locationTask != null &&
				locationTask.getStatus() == Status.FINISHED) {
			done++;
		}

		if (coverageTask != null
				&& coverageTask.getStatus() == Status.FINISHED) {
			done++;
		}

		if (alarmTask != null && alarmTask.getStatus() == Status.FINISHED) {
			done++;
		}

		if (gcmTask != null && gcmTask.getStatus() == Status.FINISHED) {
			done++;
		}

		if (connectivityTask != null &&
				connectivityTask.getStatus() == Status.FINISHED) {
			done++;
		}

		if (widgetTask != null
				&& widgetTask.getStatus() == Status.FINISHED) {
			done++;
		}

		if (timeTask != null
				&& timeTask.getStatus() == Status.FINISHED) {
			done++;
		}

		if (updateTask != null && updateTask.getStatus() == Status.FINISHED) {
			done++;
		}

		progressBar.setProgress(done);
		if (done == PROGRESS_MAX) {
			// The visibility test keeps repeated calls after completion from replaying the
			// slide-in.
			if (contactBar.getVisibility() == View.GONE) {

				if (slideIn == null) {
					slideIn =
							AnimationUtils.loadAnimation(this,
									AnimationRes.slidein_bottom_short);
				}

				contactBar.setVisibility(View.VISIBLE);
				contactBar.startAnimation(slideIn);
			}

			progressBarHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the location permission fragment, configured through bundle arguments for its
	 * motivation text, colors, image and icon; its callbacks arrive at onManual and onAbort.
	 */
	public void locationPermissionDialog() {

		LocationPermissionDialog locationDialog = new LocationPermissionDialog();
		// The capacity of 1 is only a sizing hint; the Bundle grows to hold all five arguments.
		Bundle arguments = new Bundle(1);

		arguments.putInt("resMotivation", StringRes.main_howto_location);

		arguments.putInt("colorMotivation",
				getResources().getColor(ColorResources.onPrimary));
		arguments.putInt("resImage", DrawableResources.howto_location);
		arguments.putInt("resIcon", DrawableResources.ic_location_on_white_24dp);

		//noinspection HardCodedStringLiteral
		arguments.putString("colorSmall", "#CCCCCC");

		locationDialog.setArguments(arguments);
		locationDialog.show(getSupportFragmentManager(), "locationPermission");
	}

	/**
	 * Opens the MapMaps picker for the given location id. For a non-null id the picker starts at
	 * the main location's coordinates, with index 0 sent as longitude and index 1 as latitude.
	 */
	public void manualLocation(String locationIds) {
		Intent intent = new Intent(this, MapMaps.class);
		intent.setAction("none");
		intent.putExtra("locationId", locationIds);

		if (locationIds != null) {
			double location[] =
					LocationHelper.queryCurrentLocation(this, null);

			intent.putExtra("longitude_new", location[0]);
			intent.putExtra("latitude_new", location[1]);
		}

		startActivityForResult(intent, REQUEST_CODE_MANUAL_LOCATION);
	}

	/**
	 * Handled like a finished permission request with empty arrays, so permissions are re-read and
	 * the checks rerun.
	 */
	@Override
	public void onAbort(boolean shouldRetry) {
		onRequestPermissionsResult(1122, new String[0], new int[0]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each settings return reruns the checks; the email return ends the activity instead.
		switch (requestCode) {
			case REQUEST_CODE_EMAIL:
				finish();
				break;

			case REQUEST_CODE_LOCATION_SOURCE_SETTINGS:
				// Leaving location settings restarts the location service check only while
				// automatic location is on.
				if (global.getBoolean("location_main_automatic", true)) {
					LocationHelper.checkLocationService(this, "HelpDiagnose.locationSource");
				}
				handler.removeCallbacks(checkPermissions);
				handler.post(checkPermissions);
				break;

			case REQUEST_CODE_MANUAL_LOCATION:
				// manualLocationId decides which location's preferences are edited; null edits the
				// main location.
				SharedPreferences preferences = LocationHelper.getPreferences(this, manualLocationId);
				SharedPreferences.Editor editor = preferences
						.edit();
				boolean ok = resultCode == RESULT_OK;
				// OK switches the location to manual; a cancel turns automatic back on and also
				// drops the locality.
				editor.putBoolean("location_main_automatic", !ok);
				editor.remove("locality");
				// Coordinates are stored as strings from the picker result, and attribution is
				// cleared because it belonged to the previous location.
				if (ok && data != null) {

					editor.putString("longitude_new",
							data.getStringExtra("longitude_new"));
					editor.putString("latitude_new",
							data.getStringExtra("latitude_new"));
					editor.putString("attribution", null);
					LocationHelper.updateManualLocationTime(editor);
				}
				editor.apply();

				// Only an accepted pick with data notifies LocationHelper and reruns the checks; a
				// cancel leaves the rows as they were.
				if (ok && data != null) {
					LocationHelper.getInstance(this).locationChanged(this,
							manualLocationId);
					handler.removeCallbacks(checkPermissions);
					handler.post(checkPermissions);
				}
				break;

			case REQUEST_CODE_TIME:
				handler.removeCallbacks(checkPermissions);
				handler.post(checkPermissions);
				break;

			// A return with this request code is handled the same way as a permission result.
			case 1122:
				onRequestPermissionsResult(1122,
						new String[0], new int[0]);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Binds every row view before onResume starts the checks, which rely on these fields being
		// set.
		super.onCreate(savedInstanceState);

		// The theme is expected to provide an action bar; up navigation is handled in
		// onOptionsItemSelected.
		ActionBar actionBar = getSupportActionBar();
		//noinspection ConstantConditions
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(LayoutIds2.help_diagnose);
		DeviceUtil.applyEdgeToEdge(findViewById(android.R.id.content),
				true, true, true, true);

		contactBar = findViewById(ViewIds.contactBar);
		contact = findViewById(ViewIds.contact);
		// Contact opens the feedback message dialog and logs the click.
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "contact");
				appTracker.logEvent("dialog", bundle);

				showDialog(DIALOG_MESSAGE);
			}
		});

		progressBar = findViewById(ViewIds.progressDeterminate);
		// The bar spans exactly the number of tasks, so each finished task moves it one step.
		progressBar.setMax(PROGRESS_MAX);

		progressBarHolder = findViewById(ViewIds.progressHolder);

		location = findViewById(ViewIds.diagnose_location);
		locationIcon = findViewById(ViewIds.diagnose_location_icon);
		locationDescription =
				findViewById(ViewIds.diagnose_location_description);

		coverage = findViewById(ViewIds.diagnose_coverage);
		coverageIcon = findViewById(ViewIds.diagnose_coverage_icon);
		coverageDescription =
				findViewById(ViewIds.diagnose_coverage_description);

		alarm = findViewById(ViewIds.diagnose_alarm);
		alarmIcon = findViewById(ViewIds.diagnose_alarm_icon);
		alarmDescription = findViewById(ViewIds.diagnose_alarm_description);

		gcm = findViewById(ViewIds.diagnose_gcm);
		gcmIcon = findViewById(ViewIds.diagnose_gcm_icon);
		gcmDescription = findViewById(ViewIds.diagnose_gcm_description);

		connectivity = findViewById(ViewIds.diagnose_connectivity);
		connectivityIcon =
				findViewById(ViewIds.diagnose_connectivity_icon);
		connectivityDescription =
				findViewById(ViewIds.diagnose_connectivity_description);

		widget = findViewById(ViewIds.diagnose_widget);
		widgetIcon = findViewById(ViewIds.diagnose_widget_icon);
		widgetDescription = findViewById(ViewIds.diagnose_widget_description);

		time = findViewById(ViewIds.diagnose_time);
		timeIcon = findViewById(ViewIds.diagnose_time_icon);
		timeDescription = findViewById(ViewIds.diagnose_time_description);

		update = findViewById(ViewIds.diagnose_update);
		updateIcon = findViewById(ViewIds.diagnose_update_icon);
		updateDescription =
				findViewById(ViewIds.diagnose_update_description);

		// Analytics, global preferences, the location ids and the result handler are created once
		// per activity instance.
		appTracker = Analytics.getInstance(this);

		global = LocationHelper.getPreferences(this, null);

		locationIds = LocationHelper.getLocationIds(this);

		successAndFailureHandler = new ResultHandler();
	}

	@Override
	@Nullable
	public Dialog onCreateDialog(int id, Bundle bundle) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_RESOLVE:
				// The bundle comes from TaskClickListener and holds the advice text and the key of
				// the entry it belongs to.
				String text = bundle.getString(DIALOG_RESOLVE_TEXT);

				final String element = bundle.getString(DIALOG_RESOLVE_ID);
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				AlertDialog alert = builder
						.setMessage(text)
						.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										removeDialog(DIALOG_RESOLVE);
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								removeDialog(DIALOG_RESOLVE);
							}
						})
						.setTitle(StringRes.main_advice)
						.create();
				// A new bundle carries the analytics event naming the resolved entry key.
				bundle = new Bundle();
				bundle.putString("item_id",
						"resolve " + element);
				appTracker.logEvent("dialog", bundle);

				dialog = alert;

				break;

			case DIALOG_MESSAGE:

				// The message dialog inflates a hint label and a text field; OK stays disabled
				// until the field holds non-blank text.
				LayoutInflater inflater =
						(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				@SuppressWarnings("ConstantConditions")
				View layout = inflater.inflate(LayoutIds2.text_dialog_hint, null);

				TextView hint = layout.findViewById(ViewIds.hint);
				hint.setText(getString(StringRes.help_diagnosticMessage));

				final EditText input = layout.findViewById(ViewIds.text);
				input.setHint(StringRes.help_diagnosticHint);
				input.setGravity(Gravity.TOP | Gravity.START);

				builder = new MaterialAlertDialogBuilder(this);
				final AlertDialog finalDialog = builder.setTitle(StringRes.main_feedbackContact)
						.setIcon(DrawableResources.ic_mode_edit_white_24dp)
						.setView(layout)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
									                    int which) {
										// The dialog is removed first, then the email is built
										// from the typed message.
										removeDialog(DIALOG_MESSAGE);

										Bundle bundle = new Bundle();
										bundle.putString("item_id", "contact");
										appTracker.logEvent("click", bundle);

										String version = "unknown";
										try {
											PackageInfo packageInfo =
													getPackageManager().getPackageInfo(getPackageName(), 0);
											version = packageInfo.versionName;
										} catch (PackageManager.NameNotFoundException ex) {
										}

										Intent emailIntent;
										// Below Android O a mailto SENDTO intent is used; from O
										// on a SEND intent with a mailto selector keeps the
										// chooser to mail apps while still carrying the text
										// extra.
										if (DeviceUtil.getSdkLevel() < Build.VERSION_CODES.O) {
											//noinspection HardCodedStringLiteral
											emailIntent = new Intent(Intent.ACTION_SENDTO,
													Uri.fromParts("mailto", "android@service.example", null));
										} else {
											emailIntent =
													new Intent(Intent.ACTION_SEND);
											//noinspection HardCodedStringLiteral
											emailIntent
													.putExtra(
															Intent.EXTRA_EMAIL,
															new String[]{"android@service.example"});
											emailIntent.setSelector(new Intent(Intent.ACTION_SENDTO,
													Uri.parse("mailto:")));
										}
										// Subject reads app name, version and device model, e.g.
										// "Name 1.2 (Model)"; version is unknown when the package
										// lookup fails.
										emailIntent
												.putExtra(
														Intent.EXTRA_SUBJECT,
														getText(Utils.getAppNameRes(HelpDiagnose.this))
																+ " " +
																version +
																" (" +
																Build.MODEL +
																")");

										// The whole diagnostic dump is built here on the main
										// thread when OK is pressed.
										String text =
												getFeedbackFor(HelpDiagnose.this,
														input.getText().toString());

										emailIntent
												.putExtra(
														Intent.EXTRA_TEXT,
														text);
										// Started for a result with REQUEST_CODE_EMAIL, so
										// returning from the chooser finishes this activity.
										try {
											startActivityForResult(Intent
															.createChooser(
																	emailIntent,
																	getText(StringRes.main_feedback)),
													REQUEST_CODE_EMAIL);
										} catch (ActivityNotFoundException ex) {
											showSnackBar(134);
										}
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										removeDialog(DIALOG_MESSAGE);
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								removeDialog(DIALOG_MESSAGE);
							}
						})
						.create();
				finalDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						final AlertDialog alertDialog = (AlertDialog) dialog;
						final Button ok = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

						// The OK state is set on show as well, since the watcher only fires on
						// later edits.
						if (ok != null) {
							String message = input.getText() == null ? null : input.getText().toString().trim();
							ok.setEnabled(message != null && message.length() > 0);
						}

						input.requestFocus();
						// The keyboard is requested after a 500 ms delay, once the dialog window
						// has focus.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm =
										(InputMethodManager) getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
							}
						}, 500);
					}
				});

				dialog = finalDialog;

				// Keeps OK enabled only while the trimmed text is non-empty, so blank messages
				// cannot be sent.
				input.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						Button ok = finalDialog.getButton(DialogInterface.BUTTON_POSITIVE);
						if (ok != null) {
							String message = s == null ? null : s.toString().trim();
							ok.setEnabled(message != null && message.length() > 0);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s,
					                              int start,
					                              int count,
					                              int after) {
					}

					@Override
					public void onTextChanged(CharSequence s,
					                          int start,
					                          int before,
					                          int count) {
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id, bundle);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onManual() {
		// A manual pick started from the permission dialog always targets the main location.
		manualLocationId = null;
		manualLocation(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home logs two analytics events and closes the screen; other items fall through to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "home");
				appTracker.logEvent("menu", bundle);
				appTracker.logEvent("menu_home", bundle);
				finish();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		// Cancels running checks whenever the screen leaves the foreground; onResume starts a full
		// set again.
		super.onPause();
		stopPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 1122 is handled; others are left to the superclass.
		switch (requestCode) {
			case 1122:
				// Permission state is refreshed before it is read, and the location service check
				// starts when any location permission is held.
				LocationPermissions.refreshLocationPermissions(this);
				boolean locationGranted = LocationPermissions.hasAnyLocationPermission(this);
				if (locationGranted) {
					LocationHelper.checkLocationService(this, "HelpDiagnose.permission");
				}

				// While a rationale is due the dialog is shown again; otherwise lacking location
				// or background location access marks the permission as denied for good.
				if (LocationPermissions.shouldShowRationale(this)) {
					locationPermissionDialog();
				} else if (!locationGranted || !PermissionUtils
						.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
					locationPermissionDenied = true;
				}

				// Removing pending copies before posting avoids rerunning the checks twice when
				// several callbacks arrive together.
				handler.removeCallbacks(checkPermissions);
				handler.post(checkPermissions);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		stopPermissions();
		checkPermissions();
	}

	/**
	 * Opens the app notification settings, putting the package both under the older app_package
	 * and app_uid extras and under the android.provider extra key; without a matching screen the
	 * not-available snackbar is shown.
	 */
	public void showAppNotificationSettings() {
		try {
			Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("app_package", getPackageName());
			intent.putExtra("app_uid", getApplicationInfo().uid);
			intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			showSnackBar(134);
		}
	}

	/**
	 * Opens the app details settings for this package in a new task kept out of history and
	 * recents, falling back to the snackbar.
	 */
	public void showAppSettings() {
		try {
			Intent intent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			showSnackBar(134);
		}
	}

	/**
	 * Only index 134 has a case; any other index shows nothing and logs nothing.
	 */
	public void showSnackBar(int index) {
		Snackbar snackBar = null;
		switch (index) {
			// feature not available
			case 134:
				snackBar = Snackbar.make(findViewById(ViewIds.outer),
						StringRes.main_notAvailable,
						Snackbar.LENGTH_LONG);
				snackBar.show();
				Bundle params = new Bundle();
				params.putString("item_id", "diagnose_notAvailable");
				appTracker.logEvent("snackbar", params);
		}
	}

	/**
	 * Cancels every task that is not yet FINISHED, slides out the contact bar if shown and hides
	 * it once the animation duration has passed, then shows the progress bar at zero. The delayed
	 * hide means checkPermissionsDone can see the bar still visible for that short time and skip
	 * its slide-in.
	 */
	public void stopPermissions() {
		if (locationTask != null
				&& locationTask.getStatus() != Status.FINISHED) {
			locationTask.cancel(true);
		}

		if (coverageTask != null
				&& coverageTask.getStatus() != Status.FINISHED) {
			coverageTask.cancel(true);
		}

		if (alarmTask != null && alarmTask.getStatus() != Status.FINISHED) {
			alarmTask.cancel(true);
		}

		if (gcmTask != null && gcmTask.getStatus() != Status.FINISHED) {
			gcmTask.cancel(true);
		}

		if (connectivityTask != null
				&& connectivityTask.getStatus() != Status.FINISHED) {
			connectivityTask.cancel(true);
		}

		if (widgetTask != null
				&& widgetTask.getStatus() != Status.FINISHED) {
			widgetTask.cancel(true);
		}

		if (timeTask != null
				&& timeTask.getStatus() != Status.FINISHED) {
			timeTask.cancel(true);
		}

		if (updateTask != null && updateTask.getStatus() != Status.FINISHED) {
			updateTask.cancel(true);
		}

		if (contactBar.getVisibility() == View.VISIBLE) {
			if (slideOut == null) {
				slideOut =
						AnimationUtils.loadAnimation(this,
								AnimationRes.slideout_bottom_short);
			}

			contactBar.startAnimation(slideOut);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					contactBar.setVisibility(View.GONE);
				}
			}, slideOut.getDuration());
		}

		progressBarHolder.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
	}

	/**
	 * Runnable carrying a public name string; subclasses supply run.
	 */
	public abstract class NamedRunnable implements Runnable {
		public String name;

		public NamedRunnable(String name) {
			this.name = name;
		}
	}

	/**
	 * Renders task outcomes into a row: a tinted warning icon for failure or a tinted check for
	 * success, the message as description when non-empty, then a refreshed row content
	 * description.
	 */
	public class ResultHandler implements ResultCallback {

		public ResultHandler() {
		}

		@Override
		public void onFailure(ImageView icon,
		                      TextView description,
		                      String message) {
			// The icon content description becomes the advice text, which
			// updateContentDescriptionFor then reads after the row title.
			Drawable drawable = getResources().getDrawable(DrawableResources.ic_report_problem_white_24dp);
			// half transparent orange
			icon.setImageDrawable(
					ViewStyler.tintDrawable(drawable,
					0x7FFFA500));
			icon.setContentDescription(getString(StringRes.main_advice));

			// An empty or null message hides the description so the row shows only its title and
			// icon.
			if (message != null && message.length() > 0) {
				description.setVisibility(View.VISIBLE);
				description.setText(message);
			} else {
				description.setVisibility(View.GONE);
			}

			updateContentDescriptionFor(HelpDiagnose.this, icon, description);
		}

		@Override
		public void onSuccess(ImageView icon,
		                      TextView description,
		                      String message) {
			// half transparent green
			icon.setImageDrawable(
					ViewStyler.tintDrawable(
							getResources().getDrawable(DrawableResources.ic_check_box_white_24dp),
							0x7F00FF00));
			// Success uses the platform OK string as the icon description, so the row reads e.g.
			// "Connectivity: OK".
			icon.setContentDescription(getString(android.R.string.ok));

			if (message != null && message.length() > 0) {
				description.setVisibility(View.VISIBLE);
				description.setText(message);
			} else {
				description.setVisibility(View.GONE);
			}

			updateContentDescriptionFor(HelpDiagnose.this, icon, description);
		}
	}

	/**
	 * Click handler bound to one task instance; checkPermissions replaces it with each rerun, so
	 * it always points at the current task.
	 */
	public class TaskClickListener implements View.OnClickListener {

		public DiagnosisTask task;

		/**
		 * Item id used for analytics
		 */
		public String taskName;

		public TaskClickListener(String taskName, DiagnosisTask task) {
			this.taskName = taskName;
			this.task = task;
		}

		@Override
		public void onClick(View view) {
			// Clicks on a task that is still running are ignored and not logged.
			if (task != null && task.getStatus() == Status.FINISHED) {
				Bundle params = new Bundle();
				params.putString("item_id", taskName);
				appTracker.logEvent("click", params);

				if (task.result != null && task.result.entries != null && task.result.entries.size() > 0) {
					String message = null;
					String messageId = null;
					boolean done = false;
					// Entries are scanned in order; the first entry with an action is posted and
					// ends the scan, otherwise the first detail text is kept. Example: entries
					// detail A, action B, detail C post B's action and show no dialog.
					for (int i = 0; i < task.result.entries.size() && !done; ++i) {
						DiagnosisEntry entry = task.result.entries.get(i);
						if (entry instanceof ErrorInfo) {
							ErrorInfo error = (ErrorInfo) entry;
							if (error.action != null) {
								handler.post(error.action);
								done = true;
							} else if (error.detail != null && message == null) {
								message = error.detail;
								messageId = error.key;
							}
						}
					}

					// The advice dialog appears only when no action was found and some entry had
					// detail text.
					if (!done && message != null) {
						Bundle bundle = new Bundle();
						bundle.putString(DIALOG_RESOLVE_TEXT, message);
						bundle.putString(DIALOG_RESOLVE_ID, messageId);
						showDialog(DIALOG_RESOLVE, bundle);
					}

					// The rerun is posted after the action on the same handler, so the action runs
					// first and the checks restart afterwards.
					if (done) {
						handler.removeCallbacks(checkPermissions);
						handler.post(checkPermissions);
					}
				}
			}
		}
	}
}
