/*
 * Sends Google Analytics events and screen views. Both public methods do nothing when their
 * analytics flag is false. Called on the main thread, they move the work to a ParallelAsyncTask;
 * called from any other thread, they run it directly. Both Impl methods share one cached app
 * tracker. It is created once through getTracker, which keeps one tracker per TrackerName in a map
 * guarded by a lock on GoogleAnalytics.class. The tracking ID is chosen from the OSM and plus
 * flags. The constants are screen, category and action names for callers, and some of them are
 * format patterns.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.AppViewBuilder;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;

import de.syrero.android.core.util.ParallelAsyncTask;

import java.util.ConcurrentModificationException;
import java.util.HashMap;

public final class AnalyticsUtil {

    /**
     * Static helpers only; no instances.
     */
    private AnalyticsUtil() {
    }

    public static final String MAIN_SCREEN = "Main Screen";

    public static final String SETTINGS_SCREEN = "Settings Screen";

    public static final String ADVANCED_SETTINGS_SCREEN = "Advanced Settings Screen";

    public static final String SNOOZE_SCREEN = "Snooze Screen";

    public static final String WIDGET_SCREEN = "Widget Screen";

    public static final String MANUAL_LOCATION_SCREEN = "Manual Location Screen";

    public static final String WIDGET_SETTINGS_SCREEN = "Widget Settings Screen";

    public static final String HELP_SCREEN = "Help Screen";

    public static final String LOCATION_SETTINGS_SCREEN = "Location Settings Screen";

    public static final String ALARMS_SETTINGS_SCREEN = "Alarms Settings Screen";

    public static final String DISPLAY_SETTINGS_SCREEN = "Display Settings Screen";

    public static final String ALARM_SETTINGS_SCREEN = "Alarm Settings Screen";

    /**
     * Patterns with %d or %s placeholders. trackEvent sends the action string exactly as given, so
     * callers must fill the placeholders themselves.
     */
    public static final String TRACK_ACTION_MAP_ZOOM_CHANGED = "Map Zoom changed to %d";

    public static final String TRACK_ACTION_MAP_SHARE = "Clicked Share Button animated: %s";

    public static final String TRACK_ACTION_ACTIVITY_STARTED_FROM_WIDGET = "Activity Started From Widget";

    public static final String TRACK_ACTION_ACTIVITY_STARTED_FROM_NOTI = "Activity Started From Noti";

    public static final String TRACK_ACTION_NO_LOCATION = "No Location";

    public static final String TRACK_ACTION_NO_LOCATION_PROVIDER = "No Location Provider";

    public static final String TRACK_ACTION_NO_LOCATION_PROVIDER_REALLY = "No Location Provider Really";

    public static final String TRACK_ACTION_TURN_OFF_LINE_OF_SIGHT = "Line of Sight turned off";

    public static final String TRACK_ACTION_TURN_ON_LINE_OF_SIGHT = "Line of Sight turned on";

    public static final String TRACK_ACTION_ALARM_ON = "Alarm on setting: %d";

    public static final String TRACK_ACTION_ALARM_OFF = "Alarm off setting: %d";

    public static final String TRACK_ACTION_CLIENT_MESSAGE = "Client Message: %s";

    public static final String TRACK_ACTION_SAMSUNG = "Dialog Samsung";

    public static final String TRACK_ACTION_UPDATE_URL = "Dialog Update Url";

    public static final String TRACK_ACTION_SELF_LICENSE = "Dialog Self License";

    public static final String TRACK_ACTION_PIRATE = "Pirate";

    public static final String TRACK_CATEGORY_MENU = "Menu";

    public static final String TRACK_CATEGORY_MAP = "Map";

    public static final String TRACK_CATEGORY_VARIANT = "Variant";

    public static final String TRACK_CATEGORY_DIALOG = "Dialog";

    public static final String TRACK_ACTION_REFRESH_CLICKED = "Refresh Menu Item clicked";

    public static final String TRACK_ACTION_LOAD_INTERSTITIAL = "Loading interstitial";

    public static final String TRACK_ACTION_SHOW_INTERSTITIAL = "Showing interstitial ";

    public static final String TRACK_ACTION_LOAD_EXCEPTION = "Load Exception";

    public static final String TRACK_ACTION_WIDGET_HOW_TO_REAL = "Widget Howto Real";

    public static final String TRACK_ACTION_SHARE_FAILED = "Share failed";

    public static final String TRACK_ACTION_NOT_AVAILABLE = "Dialog not available";

    public static final String TRACK_ACTION_OUT_OF_MEM = "Out of Memory";

    public static final String TRACK_ACTION_INSTANCES = "Instances";

    public static final String TRACK_CATEGORY_ACTIVITY = "Activity";

    /**
     * Four IDs, one for each combination of map flavour (OSM or not) and plus; getTracker picks
     * among them.
     */
    private static final String TRACKING_ID_GM = "UA-XXXXXXXX-2";

    private static final String TRACKING_ID_GM_PRO = "UA-XXXXXXXX-5";

    private static final String TRACKING_ID_OSM = "UA-XXXXXXXX-3";

    private static final String TRACKING_ID_OSM_PRO = "UA-XXXXXXXX-4";

    /**
     * Set by the first Impl call and reused for every later hit, so only the context of that first
     * call reaches getTracker.
     */
    private static Tracker appTracker;

    /**
     * Raw map from TrackerName to Tracker. Entries are added only inside the lock in getTracker
     * and are never removed.
     */
    private static HashMap trackers = new HashMap();

    private static Tracker getTracker(Context context, TrackerName trackerName) {

        // Locking on GoogleAnalytics.class makes the check-and-create step atomic, so parallel
        // tasks create at most one tracker per name.
        synchronized (GoogleAnalytics.class) {

            if (!trackers.containsKey(trackerName)) {

                GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

                String track;

                // OSM with plus gives OSM_PRO, OSM alone gives OSM, plus alone gives GM_PRO, and
                // neither gives GM.
                if (Util.isOSM(context)) {
                    track = TRACKING_ID_OSM;
                    if (Util.isPlus(context)) {
                        track = TRACKING_ID_OSM_PRO;
                    }
                } else {
                    track = TRACKING_ID_GM;
                    if (Util.isPlus(context)) {
                        track = TRACKING_ID_GM_PRO;
                    }
                }

                Tracker t = analytics.newTracker(track);

                trackers.put(trackerName, t);

            }

        }
        return (Tracker) trackers.get(trackerName);
    }

    public static void trackEvent(final String category, final String action,
            final boolean analytics, final Context context) {

        if (analytics) {

            // Main-thread test: compares the current thread with the main looper's thread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

                // Arguments travel as Object varargs and are cast back by position, so the order
                // in executeParallel must match the casts in doInBackground.
                new ParallelAsyncTask() {

                    @Override
                    protected Void doInBackground(Object... params) {

                        trackEventImpl((String) params[0], (String) params[1],
                                (Boolean) params[2], (Context) params[3]);

                        return null;
                    }
                }.executeParallel(category, action, analytics, context);
            } else {
                trackEventImpl(category, action, analytics, context);
            }
        }
    }

    /**
     * Does not check the analytics flag itself; the public wrapper has already done so.
     */
    static void trackEventImpl(String category, String action,
            boolean analytics, Context context) {

        if (appTracker == null) {
            appTracker = AnalyticsUtil.getTracker(context,
                    TrackerName.APP_TRACKER);
        }

        // A ConcurrentModificationException during send is swallowed, and that hit is lost.
        try {
            appTracker.send(new EventBuilder().setCategory(category)
                    .setAction(action).build());
        } catch (ConcurrentModificationException e) {
        }
    }

    public static void trackScreenView(final boolean analytics,
            final Context context, final String screenName) {

        if (analytics) {

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

                new ParallelAsyncTask() {

                    @Override
                    protected Void doInBackground(Object... params) {

                        trackScreenViewImpl((Boolean) params[0],
                                (Context) params[1], (String) params[2]);

                        return null;
                    }
                }.executeParallel(analytics, context, screenName);
            } else {
                trackScreenViewImpl(analytics, context, screenName);
            }
        }
    }

    static void trackScreenViewImpl(boolean analytics, Context context,
            String screenName) {

        if (appTracker == null) {
            appTracker = AnalyticsUtil.getTracker(context,
                    TrackerName.APP_TRACKER);
        }

        try {
            // The screen name stays set on the shared tracker, so later hits from the same tracker
            // carry it too.
            appTracker.setScreenName(screenName);
            appTracker.send(new AppViewBuilder().build());
        } catch (ConcurrentModificationException e) {
        }
    }

    /**
     * APP_TRACKER is the only name, so the map holds at most one tracker.
     */
    public enum TrackerName {
        APP_TRACKER
    }
}
