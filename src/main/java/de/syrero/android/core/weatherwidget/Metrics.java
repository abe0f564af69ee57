package de.syrero.android.core.weatherwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import de.syrero.rain.core.util.Utils;
import de.syrero.rain.core.weather.Weather;
import de.syrero.rain.core.weather.WeatherAds;
import de.syrero.rain.core.weatherwidget.WeatherWidgetProvider;

import unnamed.AlarmScheduler;
import unnamed.AlarmState;
import unnamed.ConnectivityUtil;
import unnamed.DeviceUtil;

/**
 * The weather widget's settings in this app: where its data comes from, the classes that show
 * and update it, its backgrounds and its unlock.
 */
public final class Metrics {
    static final Settings settings = new Settings();

    public static Settings get() {
        return settings;
    }

    public static final class Settings {

        public String getLocationSource(Context context) {
            return AlarmScheduler.resolveUrl(context, null, Weather.WEATHER_URL_CURRENT);
        }

        public String getForecastSource(Context context) {
            return AlarmScheduler.resolveUrl(context, null, Weather.WEATHER_URL_FORECAST);
        }

        /** The warnings page, whose badge the widget draws. */
        public String getBitmapSettings() {
            return Weather.UNWX_URL;
        }

        /** The units the widget asks for: °C, m/s and mm, converted for display. */
        public String getUnits() {
            return "si";
        }

        /** Dark blue. */
        public int getDefaultTheme() {
            return 4;
        }

        public int[] getBackgroundIds() {
            return new int[]{0, 1, 2, 3, 4, 5, 6};
        }

        /**
         * The widget is bought on its own ("widget") or with a full version.
         */
        public boolean isUnlocked(Context context) {
            return ConnectivityUtil.isUnlocked(context, "widget");
        }

        /**
         * The widget shows weather only when unlocked; otherwise it shows its lock.
         */
        public boolean isOnline(Context context) {
            return isUnlocked(context);
        }

        /** The purchase part of the configuration screen. */
        public String getPurchaseClassName() {
            return WidgetPurchase.class.getName();
        }

        public Class<?> getReceiverClass() {
            return WeatherWidgetProvider.class;
        }

        /** The service of the widget's row lists. */
        public Class<?> getActivityClass() {
            return de.syrero.rain.core.weatherwidget.WeatherWidgetRemoteViewsService.class;
        }

        /** The weather screen that a tap on the widget opens. */
        public Class<?> getLaunchClass(Context context) {
            return Utils.isAdFree(context) ? Weather.class : WeatherAds.class;
        }

        /** A locked widget opens its configuration, where it can be bought. */
        public PendingIntent getLocationIntent(Context context, String locationId, int appWidgetId) {
            Intent intent = new Intent(context, WeatherWidgetConfigureActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | DeviceUtil.getPendingFlags(false));
        }

        public void logUsage(Context context, String locationId, String origin) {
            AlarmState.update(context, locationId, origin);
        }
    }
}
