package unnamed;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import de.syrero.rain.core.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * The app's widgets: their ids, their own preferences (theme, radius: Util's per-widget file), the
 * preferences of the location they show, and their size in dp.
 */
public class WidgetIdLookup {

    /**
     * The widget ids of a provider, sorted ascending (empty when the host cannot be asked).
     */
    public static int[] getWidgetIds(Context context, Class<?> provider) {
        try {
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
            Arrays.sort(ids);
            return ids;
        } catch (Exception e) {
            Log.w("RainAlarm", "AppWidgetManager.getInstance", e);
            return new int[0];
        }
    }

    public static int[] getWidgetIdsFor(Context context, Class<?> provider) {
        return getWidgetIds(context, provider);
    }

    /**
     * The ids of every widget of the app's providers, sorted ascending.
     */
    public static int[] getAllWidgetIds(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            List<AppWidgetProviderInfo> providers = manager.getInstalledProvidersForPackage(context.getPackageName(), null);
            int[] result = new int[0];
            for (AppWidgetProviderInfo info : providers) {
                int[] ids = manager.getAppWidgetIds(info.provider);
                int[] all = Arrays.copyOf(result, result.length + ids.length);
                System.arraycopy(ids, 0, all, result.length, ids.length);
                result = all;
            }
            Arrays.sort(result);
            return result;
        } catch (Exception e) {
            Log.w("RainAlarm", "AppWidgetManager.getInstance", e);
            return new int[0];
        }
    }

    public static SharedPreferences getPreferences(Context context, int appWidgetId) {
        return Util.getPreferences(context, appWidgetId);
    }

    public static SharedPreferences getPrefs(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId);
    }

    public static SharedPreferences getWidgetPreferences(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId);
    }

    public static SharedPreferences getWidgetPrefs(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId);
    }

    /**
     * The preferences of the location that the widget shows.
     */
    public static SharedPreferences locPrefs(Context context, int appWidgetId) {
        return LocationHelper.getPreferences(context, LocationHelper.getLocationId(context, appWidgetId));
    }

    /**
     * Width and height in dp (the portrait size: minimum width, maximum height); 0, 0 when the
     * host gives none.
     */
    public static int[] getWidgetSize(Context context, AppWidgetManager manager, int appWidgetId) {
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        if (options == null) {
            return new int[]{0, 0};
        }
        return new int[]{options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)};
    }

    public static int[] getWidgetSize(Context context, int appWidgetId) {
        return getWidgetSize(context, AppWidgetManager.getInstance(context), appWidgetId);
    }

    public static int[] getSize(Context context, AppWidgetManager manager, int appWidgetId) {
        return getWidgetSize(context, manager, appWidgetId);
    }

    public static AppWidgetProviderInfo getWidgetInfo(Context context, int appWidgetId) {
        return AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
    }

    /**
     * A widget that cannot be resized has the layout of the older versions.
     */
    public static boolean hasLegacyLayout(AppWidgetProviderInfo info) {
        return info != null && info.resizeMode == AppWidgetProviderInfo.RESIZE_NONE;
    }

    /**
     * A widget of the provider shows the location.
     */
    public static boolean isLocationUsed(Context context, String locationId, Class<?> provider) {
        return LocationHelper.getWidgetIds(context, locationId, provider).length > 0;
    }

    public static boolean isLocationInUse(Context context, String locationId, Class<?> provider) {
        return isLocationUsed(context, locationId, provider);
    }

    /**
     * At least twice as wide as high (a widget without a known size counts as wide).
     */
    public static boolean isWideSize(int[] size) {
        return size[0] >= 2 * size[1];
    }

    /**
     * One row high.
     */
    public static boolean isThin(int[] size) {
        return size[1] < 60;
    }
}
