/*
 * Location helpers for the rain app. It derives a display radius from enabled alarms, or a widget
 * radius from widget preferences, clamped to the app's bounds. It builds PendingIntents that open
 * the main activity, each with a distinct action string. It also filters widget ids down to
 * existing widgets and fully removes a location. As a LocationUtil2 it reads the alarm flag and
 * update interval, and clears cached location data when the position changes.
 */
package de.syrero.rain.core.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.syrero.rain.core.GcmRemoveJobService;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.RainAppWidgetProviderThin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import unnamed.Analytics;
import unnamed.AlarmState;
import unnamed.AppConstants;
import unnamed.DeviceUtil;
import unnamed.ErrorReporter;
import unnamed.LocationHelper;
import unnamed.LocationUtil2;
import unnamed.WidgetIdLookup;

public class LocationUtil extends LocationHelper implements AppConstants, LocationUtil2 {
    /**
     * Clamps the largest enabled alarm radius. For example, enabled radii 2 and 7 with bounds 1 to
     * 5 give 5. With no enabled alarm the -1 result becomes the minimum.
     */
    public static float getDisplayRadius(Context context, String locationId) {
        float radius = getMaxRadius(context, locationId);
        float minRadius = Utils.getMinRadius(context);
        float maxRadius = Utils.getMaxRadius(context);
        if (radius < minRadius)
            radius = minRadius;
        else if (radius > maxRadius)
            radius = maxRadius;
        return radius;
    }

    public static float getMaxRadius(Context context, String locationId) {
        // -1 is returned when there are no alarms or none is enabled.
        float maxrange = -1;
        AlarmDatabase alarmDb = new AlarmDatabase(context, locationId);
        AlarmDatabase.Alarm[] alarms = alarmDb.getAlarms();
        for (AlarmDatabase.Alarm alarm : alarms) {
            if (alarm.enabled && (alarm.radius > maxrange)) {
                maxrange = alarm.radius;
            }
        }
        return maxrange;
    }

    public static float getMaxRadiusWidgetState(Context context, String locationId) {
        float maxrange = -1;
        // Only ids still bound to one of the two widget providers are considered.
        int[] widgets = getWidgetIdsState(context, locationId);
        for (int widget : widgets) {
            SharedPreferences wPrefs = WidgetIdLookup.getWidgetPrefs(context, widget);
            float radius = wPrefs.getFloat("widgetTheme_radius", -1);
            if (radius > maxrange) {
                maxrange = radius;
            }
        }
        // If no widget stores "widgetTheme_radius", or there are no widgets, the default radius is
        // used and then clamped like any other value.
        if (maxrange == -1) {
            maxrange = Utils.getDefaultRadius(context);
        }
        float minrange = Utils.getMinRadius(context);
        float maxraDius = Utils.getMaxRadius(context);
        if (maxrange < minrange)
            maxrange = minrange;
        else if (maxrange > maxraDius)
            maxrange = maxraDius;

        return maxrange;
    }

    public static PendingIntent getPendingIntent(Context context, String locationId,
            int appWidgetId) {
        // The action string includes the location and widget id. PendingIntent matching compares
        // actions, not extras, and every request code here is 0, so each widget gets its own
        // intent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        Intent intent = new Intent(locationId + "_" + appWidgetId, null, context, Utils.getMainActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("realWidgetId", appWidgetId);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | DeviceUtil.pendingFlags(false));
    }

    public static PendingIntent getPendingIntentNotification(Context context, String locationId) {
        // Concatenating with "" turns a null locationId into the action "null" rather than a null
        // action.
        Intent intent = new Intent("" + locationId, null, context, Utils.getMainActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("notification", true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | DeviceUtil.pendingFlags(false));
    }

    public static PendingIntent getPendingIntentNotificationHelp(Context context, String locationId) {
        // The prefixes "notiHelp_", "notiSnooze_" and "shop_" keep these intents from matching
        // each other or the widget and notification ones.
        Intent intent = new Intent("notiHelp_" + locationId, null, context, Utils.getMainActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("notiHelp", true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | DeviceUtil.pendingFlags(false));
    }

    public static PendingIntent getPendingIntentNotificationSnooze(Context context, String locationId) {
        Intent intent = new Intent("notiSnooze_" + locationId, null, context, Utils.getMainActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("notification", true);
        intent.putExtra("notiSnooze", true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | DeviceUtil.pendingFlags(false));
    }

    public static PendingIntent getPendingIntentShop(Context context, String locationId,
            int appWidgetId) {
        Intent intent = new Intent("shop_" + locationId + "_" + appWidgetId, null, context, Utils.getMainActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("realWidgetId", appWidgetId);
        intent.putExtra("shop", true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | DeviceUtil.pendingFlags(false));
    }

    public static int[] getWidgetIdsState(Context context, String locationId) {
        int[] widgets = LocationHelper.getWidgetIds(context, locationId);
        int[] normalWidgets = WidgetIdLookup.getWidgetIds(context, RainAppWidgetProvider.class);
        int[] thinWidgets = WidgetIdLookup.getWidgetIds(context, RainAppWidgetProviderThin.class);
        ArrayList<Integer> widgetsNew = new ArrayList<Integer>();
        for (int widget : widgets) {
            // Arrays.binarySearch gives correct results only if normalWidgets and thinWidgets are
            // sorted ascending. Kept ids stay in their original order.
            if (Arrays.binarySearch(normalWidgets, widget) >= 0)
                widgetsNew.add(widget);
            else if (Arrays.binarySearch(thinWidgets, widget) >= 0)
                widgetsNew.add(widget);
        }
        widgets = new int[widgetsNew.size()];
        for (int i = 0, l = widgets.length; i < l; i++)
            widgets[i] = widgetsNew.get(i);

        return widgets;
    }

    public static void remove(Context context, String locationId) {
        if (locationId == null)
            return;
        SharedPreferences globalPrefs = getPreferences(context, null);
        SharedPreferences.Editor editor = globalPrefs.edit();
        // The set from getStringSet is copied before editing instead of being changed in place. A
        // missing set becomes an empty one.
        Set<String> locations = globalPrefs.getStringSet("locations", null);
        if (locations == null)
            locations = new HashSet<String>(1);
        else
            locations = new HashSet<String>(locations);
        locations.remove(locationId);
        editor.putStringSet("locations", locations);

        // This location's widget ids are added to the global "widgets" set.
        int[] widgets = LocationHelper.getWidgetIds(context, locationId);
        if (widgets.length > 0) {
            Set<String> oldWidgets = globalPrefs.getStringSet("widgets", Collections.<String>emptySet());
            Set<String> newWidgets = new HashSet<String>(oldWidgets);
            for (int wid : widgets)
                newWidgets.add(Integer.toString(wid));
            editor.putStringSet("widgets", newWidgets);
        }

        editor.apply();

        Data.Builder data = new Data.Builder();
        data.putString("locationId", locationId);
        String regId = CloudRegistration.getInstance(context).getRegistrationId();
        if (regId != null)
            data.putString("regId", regId);

        try {
            // The tag is per location, so removing the same location again cancels the earlier
            // pending request. The work needs a network connection and backs off exponentially
            // from 150 s.
            String name = context.getPackageName() + "_gcmRemove_" + locationId;
            WorkManager.getInstance(context).cancelAllWorkByTag(name);
            Constraints constraintsBuilder = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest mWorkManager = new OneTimeWorkRequest.Builder(
                    GcmRemoveJobService.class).setConstraints(constraintsBuilder)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                            150L, TimeUnit.SECONDS)
                    .setInitialDelay(0, TimeUnit.SECONDS)
                    .setInputData(data.build())
                    .addTag(name)
                    .build();
            WorkManager.getInstance(context).enqueue(mWorkManager);

            editor = globalPrefs.edit();
            // schedulingWhen is set one minute ahead, then read back below together with
            // schedulingLast.
            editor.putLong("schedulingWhen", System.currentTimeMillis() + 60000);
            editor.apply();

            long scheduledLast = UpgradeHelper.getLongSafely(globalPrefs, "schedulingLast");
            long scheduledWhen = globalPrefs.getLong("schedulingWhen", -1);
            // Fails when either value is missing, or when the last scheduling was 24 h or more ago
            // and differs from schedulingWhen by at least 30 min. For example, last = 25 h ago and
            // when = now + 1 min meets both conditions, so an analytics event is sent and the
            // exception is thrown.
            if ((scheduledLast == -1) || (scheduledWhen == -1)
                    || ((System.currentTimeMillis() - scheduledLast >= 24 * 3600000L) && (Math.abs(scheduledWhen - scheduledLast) >= 30 * 60000L))) {
                Analytics.get(context).send("scheduling", "false");
                throw new IllegalStateException("!scheduling last " + scheduledLast + " when " + scheduledWhen);
            }
        } catch (Throwable t) {
            Log.w("RainAlarm", "WorkManager not available");
            ErrorReporter.getInstance().logError(t);
        }

        AlarmDatabase alarmDb = new AlarmDatabase(context, locationId);
        AlarmDatabase.Alarm[] alarms = alarmDb.getAlarms();
        for (AlarmDatabase.Alarm alarm : alarms) {
            // Each stored alarm of the location is deleted from its database.
            alarmDb.delete(alarm.id);
        }

        SharedPreferences prefs = getPreferences(context, locationId);
        editor = prefs.edit();
        // Clearing the location's own preferences comes last, after its alarms are gone.
        editor.clear();
        editor.apply();
    }

    @Override
    public boolean isAlarm(Context context, String locationId) {
        final SharedPreferences prefs = getPreferences(context, locationId);
        return prefs.getBoolean("alarm", true);
    }

    @Override
    public int getInterval(Context context) {
        final SharedPreferences prefs = getPreferences(context, null);

        int currentFixInterval = prefs.getInt("locationInterval", 30);

        // A negative stored interval falls back to 30, for example -1 gives 30. Zero is returned
        // as is.
        return (currentFixInterval < 0) ? 30 : currentFixInterval;
    }

    @Override
    public int getIntervalDefault(Context context) {
        return 30;
    }

    @Override
    public void locationChanged(Context context, String locationId) {
        final SharedPreferences prefs = getPreferences(context, locationId);
        // The editor is only opened if a cached key is present. "time" is removed with the others
        // even though it isn't tested. The change notification is sent in every case.
        if (prefs.contains("locality") || prefs.contains("ooo") || prefs.contains("oooTime")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("locality");
            editor.remove("time");
            editor.remove("ooo");
            editor.remove("oooTime");
            editor.apply();
        }

        AlarmState.notifyChanged(context, locationId, "locationChanged");
    }
}
