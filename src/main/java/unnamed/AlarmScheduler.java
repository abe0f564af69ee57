package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.syrero.rain.core.WidgetUpdaterService;
import de.syrero.rain.core.util.Loader;
import de.syrero.rain.core.util.WidgetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The scheduling of the rain checks (the periodic update work of each location, WidgetUpdaterService)
 * and the rain widgets' ids, titles, size classes and layouts.
 */
public class AlarmScheduler {

    /**
     * The ids of all rain widgets (both providers), sorted ascending.
     */
    public static int[] getAppWidgetIds(Context context) {
        int[] ids = WidgetUtil.getWidgetIds(context).clone();
        Arrays.sort(ids);
        return ids;
    }

    /**
     * The special widgets: those of the thin provider (one row high, the thin layout), sorted ascending.
     */
    public static int[] getAllIds(Context context) {
        return WidgetUtil.getWidgetIdsThin(context);
    }

    public static int[] getWidgetIds(Context context) {
        return getAppWidgetIds(context);
    }

    public static int[] getSpecialWidgetIds(Context context) {
        return getAllIds(context);
    }

    /**
     * The app's other widgets (not rain widgets), sorted ascending.
     */
    public static int[] getOtherWidgetIds(Context context) {
        int[] rain = getAppWidgetIds(context);
        int[] all = WidgetIdLookup.getAllWidgetIds(context);
        int[] result = new int[all.length];
        int n = 0;
        for (int id : all) {
            if (Arrays.binarySearch(rain, id) < 0) {
                result[n++] = id;
            }
        }
        return Arrays.copyOf(result, n);
    }

    /**
     * The name of the location the widget shows.
     */
    public static String getWidgetTitle(Context context, int appWidgetId) {
        return LocationHelper.getName(context, LocationHelper.getLocationId(context, appWidgetId));
    }

    public static String getTitle(Context context, int appWidgetId) {
        return getWidgetTitle(context, appWidgetId);
    }

    /**
     * The layout of a rain widget: the thin one for a widget one row high, the dark one for light
     * content (white text), of the theme type; material (3) has the views of holo and draws on its layout.
     */
    public static int getLayoutId(boolean special, int[] size, boolean light, int type) {
        return WidgetUtil.getWidgetLayout(false, 0, false, special && WidgetIdLookup.isThin(size), light, type == 3 ? WidgetUtil.TYPE_HOLO : type);
    }

    public static RemoteViews createRemoteViews(Context context, boolean special, int[] size, boolean light, int type) {
        return new RemoteViews(context.getPackageName(), getLayoutId(special, size, light, type));
    }

    /**
     * One column wide.
     */
    public static boolean isCompact(int[] size) {
        return size[0] < 110;
    }

    /**
     * Two rows or more high.
     */
    public static boolean isTallSize(int[] size) {
        return size[1] >= 110;
    }

    /**
     * One cell: there is room for the location only.
     */
    public static boolean isLocationOnly(int[] size) {
        return size[0] < 110 && size[1] < 110;
    }

    /**
     * Four columns by two rows or more.
     */
    public static boolean isLargeText(int[] size) {
        return size[0] >= 250 && size[1] >= 110;
    }

    /**
     * The locations whose periodic update work is scheduled.
     */
    public static String[] getScheduledAlarms(Context context) {
        List<String> result = new ArrayList<>();
        for (String locationId : LocationHelper.getLocationIds(context)) {
            try {
                for (WorkInfo info : WorkManager.getInstance(context)
                        .getWorkInfosForUniqueWork(context.getPackageName() + "_updateWP_" + locationId).get()) {
                    if (!info.getState().isFinished()) {
                        result.add(locationId);
                        break;
                    }
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().logError(e);
            }
        }
        return result.toArray(new String[0]);
    }

    public static void schedule(Context context) {
        WidgetUpdaterService.enqueueAllPeriodicUpdates(context);
    }

    public static void scheduleAll(Context context) {
        schedule(context);
    }

    public static void stopAlarms(Context context) {
        for (String locationId : LocationHelper.getLocationIds(context)) {
            WidgetUpdaterService.cancelPeriodicWork(context, locationId);
        }
    }

    /**
     * Seconds since the push registration first failed (0 while it works), which the proxy uses
     * to spread the retries.
     */
    public static long getBackoff(Context context, String locationId) {
        long since = LocationHelper.getPreferences(context, locationId).getLong("regIdErrorSince", -1);
        return since == -1 ? 0 : (System.currentTimeMillis() - since) / 1000;
    }

    /**
     * A random id of this installation, made on first use.
     */
    public static String getSeed(Context context, SharedPreferences preferences) {
        String seed = preferences.getString("seed", null);
        if (seed == null) {
            seed = UUID.randomUUID().toString();
            preferences.edit().putString("seed", seed).apply();
        }
        return seed;
    }

    /**
     * The address to ask for a server's url: the one setting "rain.server" points every server at
     * the stand-ins on this machine (Loader.url).
     */
    public static String resolveUrl(Context context, String locationId, String url) {
        return Loader.url(url);
    }

    public static String fetchUrl(Context context, String locationId, String url) {
        return resolveUrl(context, locationId, url);
    }
}
