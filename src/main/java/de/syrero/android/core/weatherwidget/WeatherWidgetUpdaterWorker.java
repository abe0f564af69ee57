/*
 * Keeps home-screen weather widgets up to date: WorkManager requests carrying a location id run
 * doWork, which fetches data for that location and redraws every widget showing it. fetchWeather
 * runs the location, bitmap and forecast tasks on a short-lived thread pool and then reads the
 * cached result back, so rendering always works from the cache. updateWidgetViews builds a full
 * RemoteViews per widget, either a rendered bitmap with click overlays, a scrolling list, or a
 * status message, while updateWidget gives a quick redraw from cache or a placeholder. The
 * scheduling methods pair one cancelable one-time request per location with one unique 30-minute
 * periodic request; the two use different tags, so cancelling one never touches the other.
 */
package de.syrero.android.core.weatherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import unnamed.BitmapResult;
import unnamed.BitmapTask;
import unnamed.DeviceUtil;
import unnamed.DrawableRes;
import unnamed.ErrorReporter;
import unnamed.ForecastFetchTask;
import unnamed.ForecastHost;
import unnamed.LayoutIds;
import unnamed.LocationFetchTask;
import unnamed.LocationHelper;
import unnamed.ResourceIds2;
import unnamed.StringRes2;
import unnamed.WidgetIdLookup;

/**
 * Worker that coordinates widget data fetching and RemoteViews rendering.
 */
public class WeatherWidgetUpdaterWorker extends Worker implements ForecastHost {

    /**
     * Only the frame background is themed here; foreground colours and refresh-button styling are
     * applied elsewhere from the same resolved theme value.
     */
    public static void applyTheme(RemoteViews rv, int theme) {
        rv.setImageViewResource(android.R.id.background, WeatherWidgetRenderer.getBackgroundRes(theme));
    }

    /**
     * Returns true as soon as any one widget has room for the extra forecast rows; an empty id
     * array gives false. A reported size of zero or less in either dimension is replaced by 180,
     * so a widget whose size is not yet known is measured as 180 by 180.
     */
    public static boolean checkWidgetSizes(Context context, AppWidgetManager appWidgetManager, int[] widgetIds, boolean twelveHoursForecast) {
        for (int widgetId : widgetIds) {
            int[] size = WidgetIdLookup.getSize(context, appWidgetManager, widgetId);
            if (size[0] <= 0)
                size[0] = 180;
            if (size[1] <= 0)
                size[1] = 180;
            if (WeatherWidgetRenderer.hasExtraSpace(context, size[0], size[1], twelveHoursForecast))
                return true;
        }
        return false;
    }

    /**
     * Every content variant is hidden here, so callers can start from a blank layout and turn on
     * just the one they want; widget_status and refresh are not touched.
     */
    public static void hideAllViews(RemoteViews rv) {
        rv.setViewVisibility(ResourceIds2.weather_static, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_static_clicks, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_list_minimal, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_list_medium, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_list, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_attribution, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_static_current_horizontal_unwx_clicks, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_static_current_grid_unwx_clicks, View.GONE);
    }

    /**
     * Returns null right away when offline, without touching the cache. Otherwise the fetch tasks
     * run only when a valid last location exists, but the cached weather is read back in both
     * cases, so a stored forecast can still be shown without a fresh location.
     */
    public static WidgetWeather fetchWeather(Context context, String locationId, boolean online, boolean twelveHoursForecast, boolean anyHoursForecast) {
        if (!online)
            return null;
        final Metrics.Settings settings = Metrics.get();
        final SharedPreferences prefs = LocationHelper.getPreferences(context, locationId);
        double[] location = LocationHelper.getLastLocation(context, locationId);
        if (LocationHelper.isValidLocation(location)) {
            // Three threads are needed only when the forecast task starts up front alongside the
            // location and bitmap tasks. With two threads, the forecast is submitted later, after
            // the first two have finished, so it never waits for a free thread.
            ExecutorService executorService = Executors.newFixedThreadPool(twelveHoursForecast ? 3 : 2);
            try {
                Future<?> futureLocation = executorService.submit(new LocationFetchTask(context, locationId, location, prefs, prefs.edit(), settings.getLocationSource(context), settings.getUnits()));
                ForecastFetchTask forecastTask = new ForecastFetchTask(context, locationId, location, prefs, settings.getForecastSource(context), settings.getUnits(), true);

                Future<?> futureForecast = twelveHoursForecast ? executorService.submit(forecastTask) : null;
                Future<?> futureBitmap = executorService.submit(new BitmapTask(context, locationId, location, prefs, prefs.edit(), settings.getBitmapSettings(), settings.getUnits(), context.getResources().getDisplayMetrics().density, 14));

                try {
                    // Waiting for the location task first ensures its work is finished before the
                    // later cache check and the final loadCached call read stored data.
                    futureLocation.get();
                } catch (Exception e) {
                    // Ignore
                }

                try {
                    BitmapResult bm = (BitmapResult) futureBitmap.get();
                    // The bitmap is not used by this method, so it is recycled at once to free its
                    // pixel memory instead of waiting for garbage collection.
                    if (bm != null && bm.getBitmap() != null)
                        bm.getBitmap().recycle();
                } catch (Exception e) {
                    // Ignore
                }

                // Reached only when twelveHoursForecast is false, so the inner condition reduces
                // to: cached weather exists and has no warnings. For example, with cached warnings
                // present the ternary picks twelveHoursForecast, which is false, and no forecast
                // task is submitted.
                if (futureForecast == null && anyHoursForecast) {
                    WidgetWeather weather = WidgetWeather.loadCached(context, locationId, System.currentTimeMillis());
                    if (weather != null && (weather.warnings != null ? twelveHoursForecast : anyHoursForecast))
                        futureForecast = executorService.submit(forecastTask);
                }
                if (futureForecast != null) {
                    try {
                        futureForecast.get();
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            } finally {
                // shutdownNow in finally ends the pool's threads on every path, including an
                // exception, and interrupts any task still running.
                executorService.shutdownNow();
            }
        }
        try {
            // The current time is passed so loadCached can judge the stored data against it; a
            // failure here is reported and turns into a null result, which doWork treats as a
            // reason to retry.
            return WidgetWeather.loadCached(context, locationId, System.currentTimeMillis());
        } catch (Exception e) {
            ErrorReporter.getInstance().logError(e);
        }
        return null;
    }

    /**
     * Fast redraw that does no network work: cached weather is drawn in full when online,
     * otherwise either a light partial update or a placeholder status screen is shown.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager;
        try {
            // getInstance can throw on some devices, so the failure is logged and the update is
            // skipped instead of crashing the caller.
            appWidgetManager = AppWidgetManager.getInstance(context);
        } catch (Exception e) {
            Log.w("WeatherWidgetUpdater", "AppWidgetManager.getInstance", e);
            return;
        }
        if (appWidgetManager == null)
            return;

        SharedPreferences pref = WidgetIdLookup.getPreferences(context, appWidgetId);
        int theme = pref.getInt("widgetTheme_bg", Metrics.get().getDefaultTheme());
        theme = WidgetTheme.resolve(context, theme);
        final boolean darkFg = WeatherWidgetRenderer.isDarkStyle(theme);
        final boolean online = Metrics.get().isOnline(context);

        int[] size = WidgetIdLookup.getSize(context, appWidgetManager, appWidgetId);
        if (size[0] <= 0)
            size[0] = 180;
        if (size[1] <= 0)
            size[1] = 180;
        boolean compactLayout = WeatherWidgetRenderer.isCompactSize(size[0], size[1]);
        final boolean refreshButton = !WeatherWidgetRenderer.isTiny(size[0]) && WeatherWidgetRenderer.isShortHeight(size[0], size[1]);

        String locationId = LocationHelper.getLocationId(context, appWidgetId);

        if (online) {
            WidgetWeather weather = WidgetWeather.loadCached(context, locationId, System.currentTimeMillis());
            if (weather != null) {
                updateWidgetViews(context, appWidgetManager, appWidgetId, locationId, true, weather);
                return;
            }
        }

        // A widget that has been fully drawn before keeps its last content:
        // partiallyUpdateAppWidget changes only the refresh button's visibility and leaves the
        // other views as they were. The flag is set by updateWidgetViews after a successful
        // render.
        if (online && pref.getBoolean("weatherWidget_rendered", false)) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), LayoutIds.widget_weather);
            rv.setViewVisibility(ResourceIds2.refresh, refreshButton ? View.VISIBLE : View.GONE);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
            return;
        }

        RemoteViews rv = new RemoteViews(context.getPackageName(), LayoutIds.widget_weather);

        applyTheme(rv, theme);
        hideAllViews(rv);
        if (online) {
            // Online but without cached data, the widget shows the updating icon only, and a tap
            // still opens the normal widget target.
            setStatusMessage(context, rv, darkFg ? DrawableRes.ic_autorenew_white_48dp : DrawableRes.ic_autorenew_black_48dp, StringRes2.updating, darkFg);
            rv.setViewVisibility(ResourceIds2.status_text, View.GONE);
            setWidgetClickIntent(context, rv, locationId, appWidgetId);
        } else {
            setStatusMessage(context, rv, darkFg ? DrawableRes.baseline_lock_outline_white_48 : DrawableRes.baseline_lock_outline_black_48, StringRes2.weather_widget_name, darkFg);
            // Offline, a tap goes to the intent that Metrics provides for this location and widget
            // instead of the normal widget target.
            rv.setOnClickPendingIntent(android.R.id.background, Metrics.get().getLocationIntent(context, locationId, appWidgetId));
        }
        applyStatusPadding(context, rv, compactLayout);

        // The refresh button is always hidden on this placeholder path, whether online or not.
        rv.setViewVisibility(ResourceIds2.refresh, View.GONE);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Hides all content first, so calling this after other setup still leaves only the status
     * block visible. Text is white on dark themes and otherwise black at alpha 0xDE (222 of 255,
     * about 87 percent). The status string is also used as the background's content description.
     */
    public static void setStatusMessage(Context context, RemoteViews rv, int icon, int textRes, boolean darkFg) {
        hideAllViews(rv);
        rv.setViewVisibility(ResourceIds2.widget_status, View.VISIBLE);
        rv.setImageViewResource(ResourceIds2.status_icon, icon);
        rv.setViewVisibility(ResourceIds2.status_icon, View.VISIBLE);
        rv.setTextViewText(ResourceIds2.status_text, context.getString(textRes));
        rv.setViewVisibility(ResourceIds2.status_text, View.VISIBLE);
        rv.setTextColor(ResourceIds2.status_text, darkFg ? Color.WHITE : Color.argb(0xDE, 0, 0, 0));
        rv.setContentDescription(android.R.id.background, context.getString(textRes));
    }

    /**
     * Network is always required for requests made through this shortcut.
     */
    public static void scheduleUpdate(Context context, String locationId, long updateTime) {
        scheduleUpdateWork(context, locationId, updateTime, true);
    }

    public static void scheduleUpdateWork(Context context, String locationId, long updateTime, boolean networkRequired) {
        // Nothing is scheduled for a location that no widget of the receiver class uses; this also
        // keeps the periodic request from being created for it.
        if (!WidgetIdLookup.isLocationUsed(context, locationId, Metrics.get().getReceiverClass()))
            return;

        // The "now" key must be present: doWork ends with success and does nothing for input that
        // lacks it.
        Data.Builder dataBuilder = new Data.Builder()
                .putString("locationId", locationId)
                .putLong("now", System.currentTimeMillis());

        // Times in the past give a delay of zero. For example, updateTime = now - 5000 gives
        // max(0, -5000) = 0, which triggers the immediate widget redraws below and an undelayed
        // request.
        long delay = Math.max(0, updateTime - System.currentTimeMillis());
        final String workTag = getUpdateAction(context, locationId);

        // Cancelling by the per-location tag before enqueueing leaves at most one pending one-time
        // request per location from this method; the periodic request has its own tag and
        // survives.
        WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
        if (delay == 0) {
            // With no delay, each widget is redrawn from cache or a placeholder at once, so it
            // does not wait for the worker.
            int[] appWidgetIds = LocationHelper.getWidgetIds(context, locationId, Metrics.get().getReceiverClass());
            for (int appWidgetId : appWidgetIds)
                updateWidget(context, appWidgetId);
        }

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WeatherWidgetUpdaterWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(networkRequired ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(dataBuilder.build())
                .addTag(workTag)
                .build();

        WorkManager.getInstance(context).enqueue(request);
        // Called on every schedule so the periodic request exists, while the KEEP policy there
        // stops repeated calls from restarting its timing.
        schedulePeriodicUpdate(context, locationId);
    }

    public static void scheduleUpdateAll(Context context, long updateTime) {
        String[] locationIds = LocationHelper.getLocationIds(context);
        for (String locationId : locationIds) {
            scheduleUpdate(context, locationId, updateTime);
        }
    }

    /**
     * The periodic request is unique per location through its tag. KEEP leaves an existing request
     * untouched, so calling this again does not reset its schedule or its input data.
     */
    public static void schedulePeriodicUpdate(Context context, String locationId) {
        if (!WidgetIdLookup.isLocationUsed(context, locationId, Metrics.get().getReceiverClass()))
            return;

        Data inputData = new Data.Builder()
                .putString("locationId", locationId)
                .putLong("now", System.currentTimeMillis())
                .putBoolean("periodic", true)
                .build();

        final String workTag = getPeriodicUpdateAction(context, locationId);

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherWidgetUpdaterWorker.class, 30, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .setInputData(inputData)
                .addTag(workTag)
                .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(workTag, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Builds the complete view tree for one widget and replaces whatever was shown before. Exactly
     * one of three branches runs: offline lock screen, weather content, or sync-problem status.
     * The online flag passed in decides the branch, not the network state read here.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String locationId, boolean online, WidgetWeather weather) {
        SharedPreferences pref = WidgetIdLookup.getPreferences(context, appWidgetId);
        int theme = pref.getInt("widgetTheme_bg", Metrics.get().getDefaultTheme());
        theme = WidgetTheme.resolve(context, theme);
        final boolean withName = pref.getBoolean("weatherWidget_showName", false);

        final boolean darkFg = WeatherWidgetRenderer.isDarkStyle(theme);

        int[] size = WidgetIdLookup.getSize(context, appWidgetManager, appWidgetId);
        if (size[0] <= 0)
            size[0] = 180;
        if (size[1] <= 0)
            size[1] = 180;
        boolean compactLayout = WeatherWidgetRenderer.isCompactSize(size[0], size[1]);
        final boolean refreshButton = !WeatherWidgetRenderer.isTiny(size[0]) && WeatherWidgetRenderer.isShortHeight(size[0], size[1]);

        // empty is derived from the weather data and the widget size; when true, the sync-problem
        // status is shown instead of weather content.
        boolean empty = WeatherWidgetRenderer.shouldShowSyncProblem(context, WeatherData.of(weather), size[0], size[1]);

        RemoteViews rv = new RemoteViews(context.getPackageName(), LayoutIds.widget_weather);

        applyTheme(rv, theme);
        hideAllViews(rv);

        // -1 marks that no list adapter was attached; any other value is the list view whose data
        // must be reloaded after the update.
        int weatherListId = -1;

        if (!online) {
            setStatusMessage(context, rv, darkFg ? DrawableRes.baseline_lock_outline_white_48 : DrawableRes.baseline_lock_outline_black_48, StringRes2.weather_widget_name, darkFg);
            rv.setViewVisibility(ResourceIds2.refresh, View.GONE);
            rv.setOnClickPendingIntent(android.R.id.background, Metrics.get().getLocationIntent(context, locationId, appWidgetId));
            rv.setContentDescription(android.R.id.background, context.getString(StringRes2.weather_widget_name));
        } else if (!empty) {
            // The display density is limited based on the widget width before scaling. With a
            // limited density d, a 180 by 180 widget is rendered as a bitmap of round(180 * d)
            // pixels on each side, for example 360 by 360 when d is 2.
            float density = WeatherWidgetRenderer.limitScale(context.getResources().getDisplayMetrics().density, size[0]);
            rv.setViewVisibility(ResourceIds2.widget_status, View.GONE);
            // Short widgets get a list adapter instead of a rendered bitmap.
            if (WeatherWidgetRenderer.isShortHeight(size[0], size[1])) {
                weatherListId = setupWeatherList(context, rv, appWidgetId, locationId, weather, size[0]);
            } else {
                Bitmap bitmap = WeatherWidgetRenderer.render(context, WeatherData.of(weather), Math.round(size[0] * density), Math.round(size[1] * density), density, theme, withName);
                rv.setImageViewBitmap(ResourceIds2.weather_static, bitmap);
                rv.setViewVisibility(ResourceIds2.weather_static, View.VISIBLE);
                rv.setContentDescription(ResourceIds2.weather_static, weather.summary);
                PendingIntent textPendingIntent = setWidgetClickIntent(context, rv, locationId, appWidgetId);
                PendingIntent pendingIntentWarnings = createWarningsIntent(context, locationId, appWidgetId);
                // Narrow widgets skip the per-day overlays entirely; setupDayClicks runs only when
                // the width check passes, thanks to short-circuit evaluation.
                boolean didSetupDayClicks = !WeatherWidgetRenderer.isNarrow(size[0]) && setupDayClicks(context, rv, appWidgetId, locationId, weather, size[0], size[1], textPendingIntent);
                setupUnwxClick(rv, weather, WeatherWidgetRenderer.isTiny(size[0]), didSetupDayClicks, pendingIntentWarnings);
            }
            // Recorded so that updateWidget can later do a partial update for this widget instead
            // of replacing its content with a placeholder.
            pref.edit().putBoolean("weatherWidget_rendered", true).apply();
        } else {
            // Sync-problem state shows only the icon, with the status text hidden, and a tap opens
            // the normal widget target.
            setStatusMessage(context, rv, darkFg ? DrawableRes.ic_sync_problem_white_48dp : DrawableRes.ic_sync_problem_black_48dp, StringRes2.strength_1, darkFg);
            rv.setViewVisibility(ResourceIds2.status_text, View.GONE);
            setWidgetClickIntent(context, rv, locationId, appWidgetId);
        }
        applyStatusPadding(context, rv, compactLayout);

        setupRefreshButton(context, rv, appWidgetId, theme);
        // The refresh button is wired on every path, but shown only when online and the size
        // allows it.
        rv.setViewVisibility(ResourceIds2.refresh, online && refreshButton ? View.VISIBLE : View.GONE);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
        // updateAppWidget must run first so the host has the new remote adapter before it is told
        // to reload that list's data.
        if (weatherListId != -1)
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, weatherListId);
    }

    /**
     * Only the periodic request is cancelled; a pending one-time request for the same location
     * carries a different tag and is untouched.
     */
    public static void cancelPeriodicUpdate(Context context, String locationId) {
        WorkManager.getInstance(context).cancelAllWorkByTag(getPeriodicUpdateAction(context, locationId));
    }

    /**
     * Applies only to compact layouts, where padding is 4 density-scaled units on each side and
     * only the icon is shown. For example, a density of 2.75 gives round(11.0) = 11 pixels.
     */
    public static void applyStatusPadding(Context context, RemoteViews rv, boolean compactLayout) {
        if (!compactLayout)
            return;
        int padding = Math.round(4 * context.getResources().getDisplayMetrics().density);
        rv.setViewPadding(ResourceIds2.widget_status, padding, padding, padding, padding);
        rv.setViewVisibility(ResourceIds2.status_icon, View.VISIBLE);
        rv.setViewVisibility(ResourceIds2.status_text, View.GONE);
    }

    public static int setupWeatherList(Context context, RemoteViews rv, int appWidgetId, String locationId, WidgetWeather weather, int widthPx) {
        Intent intent = new Intent(context, Metrics.get().getActivityClass());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        String data;
        final int listId;
        if (WeatherWidgetRenderer.isTiny(widthPx)) {
            listId = ResourceIds2.weather_list_minimal;
            data = "minimal";
        } else if (WeatherWidgetRenderer.isNarrow(widthPx)) {
            listId = ResourceIds2.weather_list_medium;
            data = "medium";
        } else {
            listId = ResourceIds2.weather_list;
            data = "wide";
        }
        intent.setData(Uri.parse("weather-widget://" + context.getPackageName() + "/" + appWidgetId + "/" + data));
        rv.setRemoteAdapter(listId, intent);

        // All three lists are hidden before the chosen one is shown, so switching variants after a
        // resize leaves no stale list visible.
        rv.setViewVisibility(ResourceIds2.weather_list_minimal, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_list_medium, View.GONE);
        rv.setViewVisibility(ResourceIds2.weather_list, View.GONE);
        rv.setViewVisibility(listId, View.VISIBLE);
        rv.setViewVisibility(ResourceIds2.weather_attribution, View.GONE);

        setWidgetClickIntent(context, rv, locationId, appWidgetId);
        // This is a template: items in the list fill in their own extras when tapped. Its action
        // prefix differs from the plain widget intent, so it does not replace that PendingIntent
        // even though both use the widget id as request code.
        PendingIntent listPendingIntent = PendingIntent.getActivity(context, appWidgetId, createWidgetIntent(context, locationId, appWidgetId, "weatherWidgetCollection_"), PendingIntent.FLAG_UPDATE_CURRENT | DeviceUtil.getPendingFlags(true));
        rv.setPendingIntentTemplate(listId, listPendingIntent);
        rv.setContentDescription(android.R.id.background, weather.summary);

        return listId;
    }

    /**
     * Returns false and changes nothing when there are no forecast days and no room for extra
     * days. If days is zero but hasExtraDays is true, the current-weather overlay is still shown
     * with no day targets and true is returned. It relies on the forecast count never being larger
     * than weather.days.
     */
    public static boolean setupDayClicks(Context context, RemoteViews rv, int appWidgetId, String locationId, WidgetWeather weather, int widthPx, int heightPx, PendingIntent textPendingIntent) {
        int days = WeatherWidgetRenderer.getForecastCount(context, WeatherData.of(weather), widthPx);
        boolean hasExtraDays = weather.forecastMissing && WeatherWidgetRenderer.hasExtraSpace(context, widthPx, heightPx, weather.warnings != null);

        if (days == 0 && !hasExtraDays)
            return false;

        // Exactly one of the two current-weather overlays is visible: the four-item one when
        // warnings are present, the three-item one otherwise. Both get the same click target and
        // description, so either is ready.
        boolean unwx = weather.warnings != null;
        rv.setViewVisibility(ResourceIds2.weather_static_current_three_items_click, unwx ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(ResourceIds2.weather_static_current_four_items_click, unwx ? View.VISIBLE : View.GONE);
        rv.setOnClickPendingIntent(ResourceIds2.weather_static_current_three_items_click, textPendingIntent);
        rv.setOnClickPendingIntent(ResourceIds2.weather_static_current_four_items_click, textPendingIntent);

        rv.setContentDescription(ResourceIds2.weather_static_current_three_items_click, weather.summary);
        rv.setContentDescription(ResourceIds2.weather_static_current_four_items_click, weather.summary);

        // Day targets from a previous render are removed first; without this, repeated updates
        // would stack duplicate targets.
        rv.removeAllViews(ResourceIds2.weather_static_day_clicks);
        for (int i = 0; i < days; i++) {
            WidgetWeather.DayForecast dayForecast = weather.days.get(i);
            // Putting the day's time in the action keeps each day's PendingIntent separate despite
            // the shared request code. Otherwise FLAG_UPDATE_CURRENT would make every day target
            // open with the last day's extras.
            Intent intent = createWidgetIntent(context, locationId, appWidgetId, "weatherWidgetDay_" + dayForecast.time + "_");
            intent.putExtra("de.syrero.android.core.weather.FORECAST_DAY_TIME", dayForecast.time);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | DeviceUtil.getPendingFlags(false));

            RemoteViews dayClickTarget = new RemoteViews(context.getPackageName(), LayoutIds.widget_weather_static_day_target);
            dayClickTarget.setOnClickPendingIntent(ResourceIds2.weather_static_day_target, pendingIntent);
            dayClickTarget.setContentDescription(ResourceIds2.weather_static_day_target, WidgetWeather.formatDaySummary(context, dayForecast));
            rv.addView(ResourceIds2.weather_static_day_clicks, dayClickTarget);
        }

        rv.setViewVisibility(ResourceIds2.weather_static_clicks, View.VISIBLE);
        return true;
    }

    /**
     * Does nothing without warnings. With day overlays present, the warnings target sits inside
     * them; otherwise tiny widgets use the grid variant and others the horizontal variant, and
     * each of those containers is made visible here.
     */
    public static void setupUnwxClick(RemoteViews rv, WidgetWeather weather, boolean verySmall, boolean didSetupDayClicks, PendingIntent unwxPendingIntent) {
        if (weather.warnings == null)
            return;
        final int viewId;
        if (didSetupDayClicks) {
            viewId = ResourceIds2.weather_static_current_unwx_click;
        } else if (verySmall) {
            rv.setViewVisibility(ResourceIds2.weather_static_current_grid_unwx_clicks, View.VISIBLE);
            viewId = ResourceIds2.weather_static_current_grid_unwx_click;
        } else {
            rv.setViewVisibility(ResourceIds2.weather_static_current_horizontal_unwx_clicks, View.VISIBLE);
            viewId = ResourceIds2.weather_static_current_horizontal_unwx_click;
        }
        rv.setOnClickPendingIntent(viewId, unwxPendingIntent);
        rv.setContentDescription(viewId, weather.warnings.summary);
    }

    /**
     * The same PendingIntent is attached to the background, the static image and the attribution,
     * so all three open the same place. It is returned so callers can reuse it for other overlays.
     */
    public static PendingIntent setWidgetClickIntent(Context context, RemoteViews rv, String locationId, int appWidgetId) {
        PendingIntent textPendingIntent = PendingIntent.getActivity(context, appWidgetId, createWidgetIntent(context, locationId, appWidgetId, "weatherWidget_"), PendingIntent.FLAG_UPDATE_CURRENT | DeviceUtil.getPendingFlags(false));
        rv.setOnClickPendingIntent(android.R.id.background, textPendingIntent);
        rv.setOnClickPendingIntent(ResourceIds2.weather_static, textPendingIntent);
        rv.setOnClickPendingIntent(ResourceIds2.weather_attribution, textPendingIntent);
        return textPendingIntent;
    }

    public static void setupRefreshButton(Context context, RemoteViews rv, int appWidgetId, int theme) {
        rv.setInt(ResourceIds2.refresh, "setBackgroundResource", WeatherWidgetRenderer.getRefreshBackgroundRes(theme));
        rv.setImageViewResource(ResourceIds2.refresh, WeatherWidgetRenderer.getRefreshIconRes(theme));
        rv.setContentDescription(ResourceIds2.refresh, context.getString(StringRes2.main_menu_refresh));

        // The action includes the widget id so each widget gets its own broadcast PendingIntent.
        // The receiver class from Metrics handles it.
        Intent refreshIntent = new Intent("WeatherWidgetUpdaterWorker.REFRESH_ACTION_" + appWidgetId, null, context, Metrics.get().getReceiverClass());
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | DeviceUtil.getPendingFlags(false));
        rv.setOnClickPendingIntent(ResourceIds2.refresh, refreshPendingIntent);
    }

    /**
     * The distinct action prefix keeps this from overwriting the plain widget-tap PendingIntent,
     * which uses the same request code and would otherwise share its extras under
     * FLAG_UPDATE_CURRENT.
     */
    public static PendingIntent createWarningsIntent(Context context, String locationId, int appWidgetId) {
        Intent intent = createWidgetIntent(context, locationId, appWidgetId, "weatherWidgetWarnings_");
        intent.putExtra("de.example.android.core.weather.OPEN_WARNINGS", true);
        return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | DeviceUtil.getPendingFlags(false));
    }

    /**
     * The action is the given prefix followed by the widget id, for example "weatherWidget_42", so
     * PendingIntents differ per widget and per purpose. FLAG_ACTIVITY_NEW_TASK is added because
     * the intent is started from outside an activity.
     */
    public static Intent createWidgetIntent(Context context, String locationId, int appWidgetId, String action) {
        Intent intent = new Intent(action + appWidgetId, null, context, Metrics.get().getLaunchClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("locationId", locationId);
        intent.putExtra("fromShortCut", appWidgetId);
        intent.putExtra("realWidgetId", appWidgetId);
        return intent;
    }

    /**
     * Tag for the one-time update of a location; it differs from the periodic tag only in its
     * middle part, so the two kinds of work can be cancelled on their own.
     */
    public static String getUpdateAction(Context context, String locationId) {
        return context.getPackageName() + "_updateWeatherWidget_" + locationId;
    }

    public static String getPeriodicUpdateAction(Context context, String locationId) {
        return context.getPackageName() + "_updateWeatherWidgetPeriodic_" + locationId;
    }

    public WeatherWidgetUpdaterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Runs the full update cycle for one location: check the input, fetch, render every widget,
     * then decide on retry. An offline run still redraws the widgets with the lock screen but
     * returns success, so it is not retried.
     */
    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        // Input without "now" is treated as finished with nothing to do; both scheduling paths
        // always set it.
        if (!input.getKeyValueMap().containsKey("now"))
            return Result.success();

        Context context = getApplicationContext();

        String locationId = input.getString("locationId");
        boolean periodic = input.getBoolean("periodic", false);
        // No widget shows this location any more. Periodic work cancels this location's periodic
        // update so it stops repeating; a one-time request just finishes.
        if (!WidgetIdLookup.isLocationUsed(context, locationId, Metrics.get().getReceiverClass())) {
            if (periodic) {
                cancelPeriodicUpdate(context, locationId);
            }
            return Result.success();
        }

        AppWidgetManager appWidgetManager;
        try {
            appWidgetManager = AppWidgetManager.getInstance(context);
        } catch (Exception e) {
            Log.w("WeatherWidgetUpdater", "AppWidgetManager.getInstance", e);
            // failure, not retry, because without an AppWidgetManager no widget can be drawn on
            // any later attempt either.
            return Result.failure();
        }
        if (appWidgetManager == null)
            return Result.failure();

        int[] appWidgetIds = LocationHelper.getWidgetIds(context, locationId, Metrics.get().getReceiverClass());

        // The twelve-hour check runs first; anyHoursForecast repeats the size scan without that
        // flag only when no widget needs the longer forecast.
        boolean twelveHoursForecast = checkWidgetSizes(context, appWidgetManager, appWidgetIds, true);
        boolean anyHoursForecast = twelveHoursForecast || checkWidgetSizes(context, appWidgetManager, appWidgetIds, false);

        boolean online = Metrics.get().isOnline(context);
        WidgetWeather weather = fetchWeather(context, locationId, online, twelveHoursForecast, anyHoursForecast);

        // Every widget for the location is redrawn even when weather is null, so each one moves
        // out of any earlier placeholder state.
        for (int appWidgetId : appWidgetIds)
            updateWidgetViews(context, appWidgetManager, appWidgetId, locationId, online, weather);

        // Retry is asked for when online but the data is absent or incomplete; a missing forecast
        // counts only if some widget has room to show it. WorkManager then uses the backoff set
        // when the request was built.
        if (online && (weather == null || weather.currentMissing || (weather.forecastMissing && checkWidgetSizes(context, appWidgetManager, appWidgetIds, weather.warnings != null))))
            return Result.retry();

        return Result.success();
    }
}
