/*
 * Runs independent startup checks: restarting the connectivity service, creating notification
 * channels on API 26 and above, reloading providers at most once a day, a one-time restore pass,
 * and detecting app or SDK version changes. The only state they share is the preferences returned
 * by LocationHelper.getPreferences(context, null), under the keys providers, restored, lastVersion
 * and lastSdk. The shown code needs no particular call order.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateUtils;

import de.syrero.rain.core.util.UpgradeHelper;
import de.syrero.rain.core.util.Utils;

import java.util.Random;

/**
 * Helper checks for the service start, the notification channel, providers, restore and version changes.
 */
public class StartupHelper implements AppConstants {

	public static void startWhenNeeded(Context context) {
		if(Utils.isEnabled(context)) {
			ConnectivityUtil connUtil = ConnectivityUtil.getInstance(context);
			//start when not running, otherwise now and then at random
			if(!connUtil.isRunning(context) || new Random().nextInt(50) == 42) {
				// nextInt(50) returns 0 to 49, so 42 comes up with a 1 in 50 chance, and a running
				// service is restarted on about 2% of calls.
				connUtil.start(context, true);
			}
		}
	}

	public static void ensureChannelOnOreo(Context context) {
		if(DeviceUtil.getSdkInt() >= Build.VERSION_CODES.O) {
			ensureNotificationChannel(context);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void ensureNotificationChannel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
		// This single channel id is the marker. If it exists, the channels are assumed present and
		// none are recreated.
		if(notificationManager.getNotificationChannel("-1_0") == null) {
			Utils.createNotificationChannels(context);
		}
	}

	public static void updateProvidersTimestamp(Context context) {
		final SharedPreferences prefs = LocationHelper.getPreferences(context, null);
		long lastTimeProviders = prefs.getLong("providers", 0);
		// The default of 0 makes the first call always load. If the last load was at time T, a
		// call at T plus 23 hours skips and a call at T plus 24 hours loads.
		if(System.currentTimeMillis() - lastTimeProviders >= DateUtils.DAY_IN_MILLIS) {
			if(WeatherClient.loadProviders(context)) {
				SharedPreferences.Editor edit = prefs.edit();
				// The timestamp is written only when loadProviders returns true, so a failed load
				// is retried on the next call.
				edit.putLong("providers", System.currentTimeMillis());
				edit.apply();
			}
		}
	}

	/**
	 * Runs once while the "restored" flag is set (it defaults to set)
	 * and reinitializes the location service and all locations.
	 */
	public static void restoreAfterBackup(Context context) {
		final SharedPreferences prefs = LocationHelper.getPreferences(context, null);
		// Defaulting to true means a fresh install with no stored flag also runs this pass once.
		if(prefs.getBoolean("restored", true)) {
			final String[] idsMap = LocationHelper.getLocationIds(context);

			LocationHelper.checkLocationService(context, true, "checkRestore");
			for(String id : idsMap) {
				AlarmState.update(context, id, "checkRestore");
			}

			// The flag is cleared before the refresh and channel calls below, so it is already
			// false even if one of them throws.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("restored", false);
			edit.apply();

			Utils.refreshAfterRestore(context);
			Utils.createNotificationChannels(context);
		}
	}

	public static void checkAppVersion(Context context) {
		final SharedPreferences prefs = LocationHelper.getPreferences(context, null);

		int versionCode = -1;

		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e1) {
			//ignore
		}
		// When lastVersion is missing, the fallback is 298 if privacyPolicy is true and foreground
		// exists, 249 if privacyPolicy is true without foreground, and otherwise -1.
		int lastVersion = prefs.getInt("lastVersion", prefs.getBoolean("privacyPolicy", false) ? (prefs.contains("foreground") ? 298 : 249) : -1);
		// On a first run, the current code is stored with no migration. If the package lookup
		// failed, that stored value is -1, and this branch runs again on the next call.
		if(lastVersion == -1) {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("lastVersion", versionCode);
			edit.apply();
		} else if(versionCode != -1) {
			if(lastVersion != versionCode) {
				UpgradeHelper.migrate(context, versionCode, lastVersion);
			}
		}

		int currentSdk = DeviceUtil.getSdkInt();
		int lastSdk = prefs.getInt("lastSdk", -1);

		// The SDK check follows the same pattern: store on the first run, otherwise call
		// upgradeSdkVersion with the new value, then the old, when they differ.
		if(lastSdk == -1) {
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("lastSdk", currentSdk);
			edit.apply();
		} else if(currentSdk != -1) {
			if(currentSdk != lastSdk) {
				UpgradeHelper.upgradeSdkVersion(context, currentSdk, lastSdk);
			}
		}
	}
}
