package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;

import de.syrero.android.core.util.CoreUtilities;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.Utils;

/**
 * Device and platform helpers: SDK level, pending-intent flags, window insets, the app theme,
 * launcher shortcuts and the per-alarm notification channels.
 */
public class DeviceUtil {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getSdkInt() {
        return getSdkVersion();
    }

    public static int sdkInt() {
        return getSdkVersion();
    }

    public static int getSdkLevel() {
        return getSdkVersion();
    }

    /** FLAG_IMMUTABLE (API 23+) or, when the intent must stay mutable, FLAG_MUTABLE (API 31+). */
    public static int getPendingFlags(boolean mutable) {
        if (mutable) {
            return getSdkVersion() >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        }
        return getSdkVersion() >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    public static int getPendingIntentFlags(boolean mutable) {
        return getPendingFlags(mutable);
    }

    public static int pendingFlags(boolean mutable) {
        return getPendingFlags(mutable);
    }

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int cpuCount() {
        return getCoreCount();
    }

    /** 1 for a single core, 2 for two or three cores, 3 for more. */
    public static int getPerformanceLevel() {
        int cores = getCoreCount();
        return cores <= 1 ? 1 : cores <= 3 ? 2 : 3;
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        return CoreUtilities.getTelephonyManager(context);
    }

    public static boolean isTablet(Context context) {
        return Util.isTablet(context);
    }

    public static int getDefaultUnits() {
        return Util.getDefaultUnits();
    }

    public static int getUnitsDefault() {
        return getDefaultUnits();
    }

    public static String readRawText(Context context, int resource) {
        return CoreUtilities.loadRawTextFile(context, resource);
    }

    public static String getLauncherName(Context context) {
        return CoreUtilities.getLauncher(context);
    }

    /** The device id sent with requests, or the fallback when none can be derived. */
    public static String getDeviceId(Context context, String fallback) {
        String id = Utils.getDeviceId(context);
        return id != null ? id : fallback;
    }

    /** Whether the app lies on external storage, where widgets and alarms do not survive. */
    public static boolean isExternalStorageProblem(Context context) {
        return CoreUtilities.isOnExternalStorage(context);
    }

    public static String getPlayServicesInfo(Context context) {
        try {
            return Integer.toString(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
        } catch (Throwable t) {
            return "n/a " + t.getClass().getSimpleName();
        }
    }

    public static boolean isLocationAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (CoreUtilities.isProviderEnabled(lm, LocationManager.GPS_PROVIDER)
                || CoreUtilities.isProviderEnabled(lm, LocationManager.NETWORK_PROVIDER));
    }

    /** Small icons on narrow screens. */
    public static boolean useSmallIcons(Context context) {
        return context.getResources().getConfiguration().screenWidthDp < 360;
    }

    /** The source label needs room: a tablet, or a landscape screen. */
    public static boolean isSourceSupported(Context context) {
        return isTablet(context) || context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean shouldBypassProxy(Context context) {
        return LocationHelper.getPreferences(context, null).getBoolean("dontUseProxy", false);
    }

    /** The alarm volume setting "volumeStream2": 0 notification, 1 ring, 2 alarm. */
    public static int getPreferenceValue(SharedPreferences preferences) {
        return Integer.parseInt(preferences.getString("volumeStream2", "0"));
    }

    /** The audio stream of the alarm sounds. */
    public static int getVolumeStream(SharedPreferences preferences) {
        int index = getPreferenceValue(preferences);
        return index >= 0 && index < Utils.VOLUME_STREAMS.length ? Utils.VOLUME_STREAMS[index] : AudioManager.STREAM_NOTIFICATION;
    }

    /** The app theme setting "theme": "0" follows the system, "1" is light, "2" is dark. */
    public static boolean isNightMode(Context context, String defaultTheme) {
        String theme = LocationHelper.getPreferences(context, null).getString("theme", defaultTheme);
        if ("1".equals(theme)) {
            return false;
        } else if ("2".equals(theme)) {
            return true;
        }
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkTheme(Context context, String defaultTheme) {
        return isNightMode(context, defaultTheme);
    }

    /** Applies the stored app theme before the activity creates its views. */
    public static void applyDefaults(Context context, String defaultTheme) {
        AppCompatDelegate.setDefaultNightMode(AppSettings.nightModeFor(
                LocationHelper.getPreferences(context, null).getString("theme", defaultTheme)));
    }

    public static void refreshSettings(Context context) {
        applyDefaults(context, "0");
    }

    /** Pads the view by the system bars on the chosen sides (edge-to-edge layout). */
    public static void applyWindowInsets(View view, final boolean left, final boolean top, final boolean right, final boolean bottom) {
        if (view == null) {
            return;
        }
        final int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(l + (left ? bars.left : 0), t + (top ? bars.top : 0), r + (right ? bars.right : 0), b + (bottom ? bars.bottom : 0));
            return insets;
        });
    }

    public static void applyEdgeToEdge(View view, boolean left, boolean top, boolean right, boolean bottom) {
        applyWindowInsets(view, left, top, right, bottom);
    }

    public static void setEdgeToEdge(View view, boolean left, boolean top, boolean right, boolean bottom) {
        applyWindowInsets(view, left, top, right, bottom);
    }

    /** Periodic work moved from JobScheduler to WorkManager: drop the old jobs, schedule anew. */
    public static void migrateJobs(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        Utils.scheduleUpdates(context);
    }

    /** The weather shortcut, or the shortcut of a location's radar. */
    public static void setShortcut(Context context, String shortcutId, boolean enabled) {
        if (!enabled) {
            ShortcutManagerCompat.removeDynamicShortcuts(context, Collections.singletonList(shortcutId));
            return;
        }
        // the weather screen's launcher activity, named so that the device helpers need no screen class
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(context, "de.syrero.rain.core.weather.WeatherLauncher");
        intent.putExtra("fromShortCut", true);
        ShortcutManagerCompat.pushDynamicShortcut(context, new ShortcutInfoCompat.Builder(context, shortcutId)
                .setShortLabel(context.getString(R.string.weather_shortcut)).setIntent(intent).build());
    }

    public static void updateShortcut(Context context, String locationId, String name) {
        for (ShortcutInfoCompat info : ShortcutManagerCompat.getDynamicShortcuts(context)) {
            if (info.getId().equals(locationId)) {
                ShortcutManagerCompat.pushDynamicShortcut(context, new ShortcutInfoCompat.Builder(context, locationId)
                        .setShortLabel(name).setIntent(info.getIntent()).build());
            }
        }
    }

    public static void deleteShortcut(Context context, String locationId) {
        ShortcutManagerCompat.removeDynamicShortcuts(context, Collections.singletonList(locationId));
        ShortcutManagerCompat.disableShortcuts(context, Collections.singletonList(locationId), null);
    }

    /** The notification channel of an alarm: "location_alarm_channelNr", as the channel cleanup reads it. */
    public static String getAlarmName(Context context, String alarmId, String locationId) {
        int channelNr = LocationHelper.getPreferences(context, locationId).getInt("locationNotiChannel", 0);
        return (locationId == null ? "0" : locationId) + "_" + alarmId + "_" + channelNr;
    }

    public static String getDndPreference(Context context, String alarmId, String locationId) {
        return getAlarmName(context, alarmId, locationId);
    }

    /** The settings of an alarm's channel, for the diagnostics. */
    public static String getAlarmDetails(Context context, String channelId) {
        if (getSdkVersion() < Build.VERSION_CODES.O) {
            return "channel=" + channelId;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        android.app.NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null) {
            return "channel=" + channelId + " missing";
        }
        return "channel=" + channelId + " importance=" + channel.getImportance() + " bypassDnd=" + channel.canBypassDnd()
                + " sound=" + channel.getSound() + " vibration=" + channel.shouldVibrate();
    }

    /** Opens the system settings of the channel, where the alarm may be let through Do Not Disturb. */
    public static void setDndPreference(Context context, String channelId) {
        Intent intent;
        if (getSdkVersion() >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        } else {
            intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorReporter.getInstance().logError(e);
        }
    }

    /** Drops the notification channel of a deleted alarm. */
    public static void removeAlarmFromLocation(Context context, String alarmId, String locationId) {
        if (getSdkVersion() >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).deleteNotificationChannel(getAlarmName(context, alarmId, locationId));
        }
    }
}
