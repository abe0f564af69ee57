/*
 * Turns app widget and system broadcasts into update work of WidgetUpdaterService, addressed by
 * the location id that LocationHelper derives from a widget id. Other code starts and stops a
 * location's periodic work through the static enable, disable and initiateBackgroundShifted
 * methods. widgetMinus undoes a removed instance: it drops the instance from the location's widget
 * set and clears the location's alarm state and periodic work. onReceive handles boot, package
 * replacement, internal actions and deletion itself, and leaves the rest to the platform's
 * dispatch, which reaches onUpdate and onUpdateImpl.
 */
package de.syrero.rain.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import unnamed.AlarmScheduler;
import unnamed.AlarmState;
import unnamed.AppConstants;
import unnamed.DeviceUtil;
import unnamed.LocationHelper;

public class RainAppWidgetProvider extends AppWidgetProvider implements AppConstants {

    /** Held while the older callers start or stop the update work of an instance. */
    public static final Object SYNC = new Object();

    /**
     * Sets up the periodic update work (the older callers' "enable") for the location of an
     * instance, a widget id or -1 for the app. True when none was scheduled for it before: the
     * first run after enabling.
     */
    public static boolean enable(Context context, int widgetId) {
        // The location id is resolved outside the lock; only the check and the enqueue are held
        // together, so a concurrent disable cannot run between them.
        String locationId = LocationHelper.getLocationId(context, widgetId);
        synchronized (SYNC) {
            // Checked before enqueueing, so the request made on the next line is not counted.
            boolean firstRun = !Arrays.asList(AlarmScheduler.getScheduledAlarms(context)).contains(locationId);
            WidgetUpdaterService.enqueuePeriodicUpdate(context, locationId);
            return firstRun;
        }
    }

    /** Stops the periodic update work of the instance's location. */
    public static void disable(Context context, int widgetId) {
        synchronized (SYNC) {
            WidgetUpdaterService.cancelPeriodicWork(context, LocationHelper.getLocationId(context, widgetId));
        }
    }

    /**
     * An update of the instance's location timeShift ms from now (at once for 0), on the update
     * work of this provider; that work also wakes the device, so background and the preferences
     * of the older callers change nothing here.
     */
    public static void initiateBackgroundShifted(Context context, SharedPreferences preferences, boolean background,
                                                 int widgetId, long timeShift, String source) {
        // Example: a timeShift of 60000 makes the update due one minute after now.
        WidgetUpdaterService.enqueueOneTimeUpdate(context, LocationHelper.getLocationId(context, widgetId), System.currentTimeMillis() + timeShift);
    }

    public static void widgetMinus(Context context, int appWidgetId, boolean isDeleted) {
        String locationId = LocationHelper.getLocationId(context, appWidgetId);

        SharedPreferences preferences = LocationHelper.getPreferences(context, locationId);
        // The set from getStringSet is copied into a new HashSet before removing, because the
        // platform does not allow changes to the returned set. Ids are stored as strings, and an
        // id that is absent leaves the set unchanged.
        Set<String> widgetIds = new HashSet<>(preferences.getStringSet("widgets", Collections.emptySet()));
        widgetIds.remove("" + appWidgetId);
        SharedPreferences.Editor e = preferences.edit();
        e.putStringSet("widgets", widgetIds);
        e.apply();

        // A null location id also triggers the location service check.
        if (locationId == null) {
            LocationHelper.checkLocationService(context, "RainAppWidgetProvider");
        }

        AlarmState.clear(context, locationId, "RainAppWidgetProvider");
        WidgetUpdaterService.cancelPeriodicWork(context, locationId);

        // Once no widget ids remain, on SDK 31 and above, all alarms are stopped.
        if (AlarmScheduler.getWidgetIds(context).length == 0 && DeviceUtil.getSdkVersion() >= 31) {
            AlarmScheduler.stopAlarms(context);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize or any other options change asks for an immediate update of that instance's
        // location.
        WidgetUpdaterService.enqueueOneTimeUpdate(context, LocationHelper.getLocationId(context, appWidgetId), System.currentTimeMillis());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Each deleted id is cleaned up on its own through widgetMinus.
        for (int i = 0; i < appWidgetIds.length; i++) {
            widgetMinus(context, appWidgetIds[i], true);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
                // After boot, all widgets and the location service are refreshed with a delay of
                // 44000 ms, so the work is due 44 s after the broadcast arrives.
                onUpdateImpl(context, AlarmScheduler.getAppWidgetIds(context), 44000);
                LocationHelper.checkLocationService(context, true, "GeofenceReceiver.boot", 44000);
            } else if (action != null && action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                String packageData = intent.getDataString();
                // The broadcast for this app's own package comes without data; with data, only
                // this package triggers the refresh and the per-location alarm update.
                if (packageData == null || packageData.endsWith(context.getPackageName())) {
                    onUpdateImpl(context, AlarmScheduler.getAppWidgetIds(context));
                    LocationHelper.checkLocationService(context, true, "GeofenceReceiver.replaced");
                    String[] locationIds = LocationHelper.getLocationIds(context);
                    for (String locationId : locationIds) {
                        AlarmState.update(context, locationId, true, "GeofenceReceiver.replaced");
                    }
                }
            } else if (action != null && action.equals("none")) {
                // The internal "none" action and an intent without an action both update every
                // widget at once.
                onUpdateImpl(context, AlarmScheduler.getAppWidgetIds(context));
            } else if (action == null) {
                onUpdateImpl(context, AlarmScheduler.getAppWidgetIds(context));
            } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
                // Deletion is handled here rather than in the superclass, and an intent without a
                // valid id is ignored.
                final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    this.onDeleted(context, new int[]{appWidgetId});
                }
            } else {
                // Other actions, such as the standard widget update, go through the platform's
                // dispatch to onUpdate and the other callbacks.
                super.onReceive(context, intent);
            }
        } catch (Exception e) {
            // Any exception from the handling above is logged and swallowed, so the broadcast ends
            // without a crash.
            Log.w("RainAlarm", "unexpected but caught", e);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // placeholder work far in the future, replaced on every update
        final String tag = context.getPackageName() + "_fake";
        // Cancelling by tag first leaves at most one such request queued. It comes due only 365
        // days after it is enqueued, and a failed run backs off exponentially starting at 150 s.
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
        OneTimeWorkRequest fakeWork =
                new OneTimeWorkRequest.Builder(WidgetUpdaterService.class)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                        .setInitialDelay(365, TimeUnit.DAYS)
                        .addTag(tag)
                        .build();

        WorkManager.getInstance(context).enqueue(fakeWork);

        onUpdateImpl(context, appWidgetIds);
    }

    public void onUpdateImpl(Context context, int[] appWidgetIds) {
        onUpdateImpl(context, appWidgetIds, 0);
    }

    public void onUpdateImpl(Context context, int[] appWidgetIds, long delay) {
        // One one-time update is queued for each location id returned for these widgets, all due
        // at now plus delay; with a delay of 0 they are due at once.
        String[] locationIds = LocationHelper.getLocationIds(context, appWidgetIds);
        for (String locationId : locationIds) {
            WidgetUpdaterService.enqueueOneTimeUpdate(context, locationId, System.currentTimeMillis() + delay);
        }
    }
}
