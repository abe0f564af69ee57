/*
 * Turns widget host events into work for WeatherWidgetUpdaterWorker. Refresh broadcasts and host
 * updates map each widget id to its location id through LocationHelper and schedule an update
 * stamped with the current time, while a size change only redraws that one widget by id.
 */
package de.syrero.rain.core.weatherwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.syrero.android.core.weatherwidget.WeatherWidgetUpdaterWorker;

import unnamed.LocationHelper;

/**
 * The weather widget: the host's updates and the refresh button start the update work of the
 * widget's location; a new size redraws the widget from the stored weather.
 */
public class WeatherWidgetProvider extends AppWidgetProvider {
    /**
     * Matched as a prefix in onReceive, so any action that begins with this string is handled as a
     * refresh.
     */
    static final String REFRESH_ACTION = "WeatherWidgetUpdaterWorker.REFRESH_ACTION_";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.startsWith(REFRESH_ACTION)) {
            // Without the extra the id is INVALID_APPWIDGET_ID, and it is still looked up like any
            // other.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            WeatherWidgetUpdaterWorker.scheduleUpdate(context, LocationHelper.getLocationId(context, appWidgetId), System.currentTimeMillis());
        } else {
            // The standard broadcasts reach onUpdate and onAppWidgetOptionsChanged only through
            // this base dispatch.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One scheduled update per widget id; an empty array schedules nothing.
        for (int appWidgetId : appWidgetIds) {
            WeatherWidgetUpdaterWorker.scheduleUpdate(context, LocationHelper.getLocationId(context, appWidgetId), System.currentTimeMillis());
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WeatherWidgetUpdaterWorker.updateWidget(context, appWidgetId);
    }
}
