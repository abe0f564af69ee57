/*
 * Schedules and runs background refreshes of rain data for each location with WorkManager, and
 * repaints home-screen widgets into an "updating" state. enqueueOneTimeUpdate replaces a
 * location's pending one-off job with a new one delayed until an absolute time. It also makes sure
 * a 30-minute periodic job exists for that location, and when the time has already passed it first
 * repaints that location's widgets. doWork uses the location's saved "time" and "state" to pick a
 * quick or full update task. On failure it falls back to the quick task or to a one-off job at the
 * next alarm clock, and returns retry. Tags ending in "_updateW_" plus the location id mark
 * one-off work, and "_updateWP_" plus the id mark periodic work.
 */
package de.syrero.rain.core;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.syrero.android.core.util.PrefsUtil;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.WidgetUtil;
import unnamed.AlarmScheduler;
import unnamed.LocationHelper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class WidgetUpdaterService extends Worker implements RainTagged {
    public WidgetUpdaterService(@NonNull Context appContext,
                                @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Builds the widget's "updating" look and pushes it to the launcher. It is called from
     * enqueueOneTimeUpdate when an update is already due.
     */
    public static void updateWidget(Context context, int appWidgetId) {

        AppWidgetManager appWidgetManager;

        // If getInstance throws, the failure is logged and the widget is left as it was.
        try {
            appWidgetManager = AppWidgetManager.getInstance(context);
        } catch (Exception t) {
            Log.w("RainAlarm", "AppWidgetManager.getInstance", t);
            return;
        }

        if (appWidgetManager == null) {
            return;
        }

        SharedPreferences prefs = PrefsUtil.getPreferences(context, appWidgetId);
        // When nothing is stored, the background theme defaults to 4 and the widget type defaults
        // to 3.
        int theme = prefs.getInt("widgetTheme_bg", 4);
        int widget = prefs.getInt("widgetTheme_type", 3);

        boolean light;

        // Themes 0, 2 and 4 count as light and every other value counts as dark. A light theme
        // selects the white refresh icon below.
        if (theme == 0 || theme == 2 || theme == 4)
            light = true;
        else
            light = false;

        // Arrays.binarySearch is only meaningful if WidgetUtil.getWidgetIds returns ids sorted
        // ascending. A non-negative index means the id is in that array.
        boolean configured = Arrays.binarySearch(WidgetUtil
                .getWidgetIds(context), appWidgetId) >= 0;

        int[] dimen = PrefsUtil.getWidgetSizes(context, appWidgetId);

        boolean defaultSize = PrefsUtil.isDefaultSize(dimen);

        // Type 0 becomes 4 for a widget in that id list, or 1 for an unlisted widget at the
        // default size. Any other type passes through unchanged.
        if (configured && widget == 0) {
            widget = 4;
        } else if (defaultSize && widget == 0) {
            widget = 1;
        }

        RemoteViews remoteViews = AlarmScheduler.createRemoteViews(context, configured, dimen, light, widget);

        // The message text is set but its parent is hidden, so only the refresh icon shows while
        // the displays are hidden.
        remoteViews.setTextViewText(WidgetIds.message,
                context.getString(StringRes.updating));
        remoteViews.setViewVisibility(WidgetIds.messageParent,
                View.GONE);
        remoteViews.setViewVisibility(WidgetIds.widget_icon,
                View.VISIBLE);
        remoteViews.setViewVisibility(WidgetIds.displays,
                View.GONE);
        remoteViews.setImageViewResource(WidgetIds.widget_icon2,
                light ? DrawableRes.ic_autorenew_white_48dp
                        : DrawableRes.ic_autorenew_black_48dp);
        // Tapping the widget background fires the pending intent for the location the widget is
        // bound to.
        remoteViews.setOnClickPendingIntent(
                android.R.id.background, LocationUtil.getPendingIntent(
                        context, LocationHelper.getLocationId(context, appWidgetId),
                        appWidgetId));

        // Pads the content into a centred square. For example, dimen 200x120 gives size 120,
        // borderX 40 and borderY 0, which leaves a 120x120 area in the middle.
        if (configured || defaultSize) {
            int size = Math.min(dimen[0], dimen[1]);
            int borderX = (dimen[0] - size) / 2;
            int borderY = (dimen[1] - size) / 2;

            remoteViews.setViewPadding(WidgetIds.viewx, borderX, borderY,
                    borderX, borderY);
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * The tag matches both the tag and the unique work name used by enqueuePeriodicUpdate, so this
     * stops that location's recurring job.
     */
    public static void cancelPeriodicWork(@NonNull Context context, String locationId) {
        String tag = context.getPackageName() + "_updateWP_" + locationId;
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
    }

    /**
     * whenOld is an absolute wall-clock time in milliseconds. Locations that fail
     * PrefsUtil.isValidLocation are ignored.
     */
    public static void enqueueOneTimeUpdate(@NonNull Context context, String locationId, long whenOld) {
        if (!PrefsUtil.isValidLocation(context, locationId)) {
            return;
        }

        Data.Builder builder = new Data.Builder();
        builder.putString("locationId", locationId);
        String tag = context.getPackageName() + "_updateW_" + locationId;
        // Any earlier one-off update still pending for this location is cancelled, so the newest
        // target time wins.
        WorkManager.getInstance(context).cancelAllWorkByTag(tag);
        // "now" marks the data as built here. doWork returns success at once for input that lacks
        // it.
        builder.putLong("now", System.currentTimeMillis());
        builder.putLong("whenOld", whenOld);
        // Converts the target time into a delay. A target 90,000 ms ahead gives a 90-second delay.
        // A past target gives 0, and the location's widgets are repainted to "updating" right
        // away.
        long when = whenOld - System.currentTimeMillis();
        if (when < 0) {
            when = 0;

            int[] ids = LocationHelper.getWidgetIds(context, locationId);

            for (int appWidgetId : ids) {
                updateWidget(context, appWidgetId);
            }
        }
        builder.putLong("when", when);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The job needs a network connection. When doWork returns retry, it is retried with
        // exponential backoff starting at 150 seconds.
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WidgetUpdaterService.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                .setInitialDelay(when, TimeUnit.MILLISECONDS)
                .setInputData(builder.build())
                .addTag(tag)
                .build();
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);

        // Because periodic work uses the KEEP policy, this leaves an existing periodic job for the
        // location untouched.
        enqueuePeriodicUpdate(context, locationId);
    }

    /**
     * Every known location gets the same absolute target time.
     */
    public static void enqueueAllOneTimeUpdates(@NonNull Context context, long whenOld) {
        String[] locationIds = LocationHelper.getLocationIds(context);

        for (String locationId : locationIds) {
            enqueueOneTimeUpdate(context, locationId, whenOld);
        }
    }

    public static void enqueuePeriodicUpdate(@NonNull Context context, String locationId) {
        if (!PrefsUtil.isValidLocation(context, locationId)) {
            return;
        }

        Data.Builder builder = new Data.Builder();
        builder.putString("locationId", locationId);
        builder.putLong("now", System.currentTimeMillis());
        // "periodic" lets doWork tell this job apart from one-off work, so it can cancel the
        // recurring job once the location becomes invalid.
        builder.putBoolean("periodic", true);

        String tag = context.getPackageName() + "_updateWP_" + locationId;

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Runs every 30 minutes when connected, with a linear backoff of 1 minute on retry.
        WorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(WidgetUpdaterService.class,
                30, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .setInputData(builder.build())
                .addTag(tag);

        // The builder is held as the base WorkRequest.Builder type, so its result must be cast
        // back to PeriodicWorkRequest.
        PeriodicWorkRequest periodicWorkRequest = (PeriodicWorkRequest) workBuilder.build();
        // The unique name equals the tag. KEEP keeps an existing job and its schedule, so repeated
        // calls do not restart the 30-minute timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(tag,
                ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
    }

    public static void enqueueAllPeriodicUpdates(@NonNull Context context) {
        String[] locationIds = LocationHelper.getLocationIds(context);

        for (String locationId : locationIds) {
            enqueuePeriodicUpdate(context, locationId);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Context context = getApplicationContext();

        // Input without "now" ends with success and no update.
        if (!data.getKeyValueMap().containsKey("now")) {
            return Result.success();
        }

        String locationId = data.getString("locationId");
        boolean periodic = data.getBoolean("periodic", false);

        // For a location that is no longer valid, periodic work cancels this location's periodic
        // job so it stops recurring. One-off work simply ends.
        if (!PrefsUtil.isValidLocation(context, locationId)) {
            if (periodic) {
                cancelPeriodicWork(context, locationId);
            }

            return Result.success();
        }

        UpdateTask updateTask = null;
        UpdateTask quickTask = null;

        SharedPreferences preferences = LocationHelper.getPreferences(context, locationId);

        long old = preferences.getLong("time", 0);
        int realtime = preferences.getInt("state", 0);

        // Picks the tasks. With state not -1 and a last update 3 minutes ago, the quick task is
        // the main task. At 12 minutes ago, the full task runs with the quick task held as a
        // fallback. At 40 minutes ago, or with state -1, only the full task runs.
        boolean doUpdate = realtime != -1
                && System.currentTimeMillis() - old < 30 * 60 * 1000;
        if (doUpdate) {
            if (System.currentTimeMillis() - old < 5 * 60 * 1000)
                updateTask = new QuickUpdateTask(context, locationId);
            else
                quickTask = new QuickUpdateTask(context, locationId);
        }

        if (updateTask == null) {
            updateTask = new FullUpdateTask(context, locationId);
        }

        final boolean ok;

        ok = updateTask.update();

        // When the main task fails, the fallback quick task runs and its result is ignored.
        // Without a fallback, a one-off update is scheduled for the next alarm clock's trigger
        // time, if an alarm is set.
        if (!ok) {
            if (quickTask != null) {
                quickTask.update();
            } else {
                final AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);

                AlarmManager.AlarmClockInfo next = alarmManager.getNextAlarmClock();
                if (next != null) {
                    long when = next.getTriggerTime();
                    enqueueOneTimeUpdate(context, locationId, when);
                }
            }
        }

        // Retry reuses the backoff set when the work was enqueued.
        return ok ? Result.success() : Result.retry();
    }
}
