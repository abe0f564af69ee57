/*
 * Brings stored preferences, alarm databases, notification channels, location registrations and
 * scheduled work up to date after the app's internal version or the device's SDK level changes.
 * migrate runs a chain of version-gated steps in ascending threshold order, then does some work on
 * every call and records the new version. Changes to the global preferences are staged in one
 * editor and applied together near the end, while per-location editors write as soon as each step
 * finishes. upgradeSdkVersion applies the same threshold idea to SDK levels.
 * deleteNotificationChannels is a helper that migrate uses, and getLongSafely reads a long
 * defensively.
 */
package de.syrero.rain.core.util;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import de.syrero.android.core.location.CheckLocationService;
import de.syrero.android.core.location.GeofenceReceiver;
import de.syrero.rain.core.WidgetUpdaterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.StringRes;
import unnamed.ErrorReporter;
import unnamed.AlarmState;
import unnamed.ResourceUris;
import unnamed.LocationRequester;
import unnamed.LocationHelper;
import unnamed.AppConstants;
import unnamed.WidgetIdLookup;
import unnamed.AlarmScheduler;
import unnamed.DeviceUtil;
import unnamed.Analytics;
import unnamed.ConnectivityUtil;

/**
 * Helper methods for migrating from older application versions.
 */
public class UpgradeHelper implements AppConstants {
    /**
     * Delete notification channels with the passed prefix up to the passed maximum channel number.
     *
     * @param  context            A context.
     * @param  prefix             The channel prefix.
     * @param  channel            The channel id.
     * @param  maxChannelNr       The maximum expected channel number.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void deleteNotificationChannels(final Context context, final String prefix, final String channel, final int maxChannelNr) {
        // A null channel becomes "0", so ids for the default channel are still built.
        final String channelLoc;

        if (channel == null) {
            channelLoc = "0";
        } else {
            channelLoc = channel;
        }

        final String channelOut;

        // Ids have the form "<prefix>_<channel>_<i>" when a prefix is given. With no prefix they
        // have the form "<channel>_<i>". For example, prefix "2", channel "1" and maxChannelNr 3
        // give "2_1_0" through "2_1_3".
        if (prefix == null) {
            channelOut = channelLoc;
        } else {
            channelOut = prefix + "_" + channelLoc;
        }

        final NotificationManager manager = context.getSystemService(NotificationManager.class);

        // The bound is inclusive, so maxChannelNr + 1 ids are deleted. A negative maxChannelNr
        // deletes nothing.
        for (int i = 0; i <= maxChannelNr; i++) {
            final String channelFull = channelOut + "_" + i;

            manager.deleteNotificationChannel(channelFull);
        }
    }

    /**
     * Get a long value in a safe manner.
     *
     * @param prefs       The preferences to use.
     * @param key         The key of the long value to read.
     * @return            The long, or -1 if it is missing or not a long (the entry is removed then).
     */
    public static long getLongSafely(final SharedPreferences prefs, final String key) {
        // A value stored under this key with another type makes getLong throw ClassCastException.
        // A missing key yields the -1 default. A stored -1 cannot be told apart from either case.
        try {
            return prefs.getLong(key, -1L);
        } catch (final ClassCastException e) {
            // The wrong-typed entry is removed so later reads of this key no longer throw. apply
            // writes it asynchronously.
            final SharedPreferences.Editor e2 = prefs.edit();

            e2.remove(key);
            e2.apply();

            return -1;
        }
    }

    /**
     * Do migration tasks in case the internal version of the app changed.
     *
     * @param context         The current context.
     * @param version         The internal version code of the app.
     * @param old             The last used version code of the app.
     */
    public static void migrate(final Context context, final int version, final int old) {
        // pref1 collects every global-preference change made by the steps below and is applied
        // once, near the end. Values put into it are not visible through pref until then.
        final SharedPreferences pref = LocationHelper.getPreferences(context, null);
        final SharedPreferences.Editor pref1 = pref.edit();

        // Each step runs when the previous version is below its threshold, or when the current
        // version equals it. The second case also lets a step rerun at exactly that version. Here
        // every location whose "intervalDynamicNew" is true or absent gets interval 6.
        if (version == 259 || old < 259) {
            final String[] locations = LocationHelper.getLocationIds(context);

            for (final String nr : locations) {
                final SharedPreferences pref_loc = LocationHelper.getPreferences(context, nr);

                final boolean dynamic = pref_loc.getBoolean("intervalDynamicNew", true);

                if (dynamic) {
                    final SharedPreferences.Editor pref_loc1 = pref_loc.edit();

                    pref_loc1.putInt("interval", 6);
                    pref_loc1.apply();
                }
            }
        }

        if (version == 263 || old < 263) {
            pref1.putBoolean("locationPermissionInitially", true);
        }

        if (version == 282 || old < 282) {
            // Default alarms are created only when neither feature is present and the
            // location-less alarm database is null or empty, so existing alarms are never
            // duplicated.
            if (!ConnectivityUtil.hasFeature(context, "alarms") && !ConnectivityUtil.hasFeature(context, "locations")) {
                final AlarmDatabase db = new AlarmDatabase(context, null);

                final AlarmDatabase.Alarm[] alarms = db.getAlarms();

                if ((alarms == null) || (alarms.length == 0)) {
                    db.createDefaults();
                }
            }
        }

        if (version == 298 || old < 298) {
            final String[] locations = LocationHelper.getLocationIds(context);

            // This step runs only when more than one location id exists.
            if (locations.length > 1) {
                final int[] widgets = LocationHelper.getWidgetIds(context, null);

                final List<Integer> widgetIds = new ArrayList<Integer>(widgets.length);

                for (final String key : locations) {
                    if (key != null) {
                        final int[] widgets1 = LocationHelper.getWidgetIds(context, key);

                        for (final int widget : widgets1) {
                            // binarySearch assumes the global widget id array is sorted ascending.
                            // An id counts as shared only when it is in both the global list and a
                            // location's list.
                            final boolean contains = Arrays.binarySearch(widgets, widget) >= 0;

                            if (contains) {
                                widgetIds.add(widget);
                            }
                        }
                    }
                }

                if (widgetIds.size() > 0) {
                    // The set returned by getStringSet is copied into a new HashSet before it is
                    // modified, as SharedPreferences requires. Every widget id that belongs to a
                    // location is removed from the stored "widgets" set.
                    final Set<String> googleWidgets = new HashSet<String>(pref.getStringSet("widgets", Collections.EMPTY_SET));

                    for (final Integer widgetId : widgetIds) {
                        googleWidgets.remove(Integer.toString(widgetId));
                    }

                    pref1.putStringSet("widgets", googleWidgets);
                }
            }
        }

        if (version == 302 || old < 302) {
            pref1.remove("schedulingLast");
        }

        if (version == 308 || old < 308) { // remove location geofence registrations with old pending intent
            try {
                final Intent intent = new Intent("de.syrero.rain.core.ACTION_RECEIVE_GEOFENCE");
                // Removing geofences by PendingIntent needs an intent equal to the one they were
                // registered with, so the same broadcast action is rebuilt here.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, DeviceUtil.getPendingIntentFlags(false) | PendingIntent.FLAG_UPDATE_CURRENT);

                // blocks until the geofence removal finishes
                Tasks.await(LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent));
            } catch (final Throwable e) {
                // Tasks.await throws when called on the main thread, and removal failures also
                // surface here. Each is logged and migration continues.
                ErrorReporter.getInstance().logError(e);
            }
        }

        if (version == 310 || old < 310) {
            if (ConnectivityUtil.hasFeature(context, "alarms") || ConnectivityUtil.hasFeature(context, "locations")) {
                pref1.putBoolean("enabled_sku_alarms", true);
            }
        }

        if (version == 319 || old < 319) {
            final String[] locations = LocationHelper.getLocationIds(context);

            for (final String loc : locations) {
                final AlarmDatabase db = new AlarmDatabase(context, loc);

                final AlarmDatabase.Alarm[] alarms = db.getAlarms();

                // Only alarms whose name is null or the literal text "null" are touched.
                for (final AlarmDatabase.Alarm alarm : alarms) {
                    final String name = alarm.name;
                    final boolean invalid = name == null || name.equals("null");

                    if (invalid) {
                        final Bundle params = new Bundle();
                        // The event is logged before the rename, keyed by "<location>_<id>".
                        params.putString("item_id", loc + "_" + alarm.id);
                        Analytics.getInstance(context).logEvent("alarmName", params);

                        // Alarms 1 and 2 get specific names. Every other alarm gets the generic
                        // alarm name.
                        if (alarm.id == 1) {
                            alarm.name = context.getString(StringRes.config_alarm_heavy);
                        } else if (alarm.id == 2) {
                            alarm.name = context.getString(StringRes.config_alarm_close);
                        } else {
                            alarm.name = context.getString(StringRes.config_alarm);
                        }

                        // Each renamed alarm is saved straight away.
                        db.save(alarm, true);
                    }
                }
            }
        }

        if (version == 341 || old < 341) {
            pref1.putBoolean("privacyPolicy_crash", true);
            pref1.putBoolean("privacyPolicy_config", true);
            pref1.putBoolean("privacyPolicy_update", true);
        }

        if (version == 346 || old < 346) {
            Utils.updateShortcuts(context);
            Utils.updateChannels(context);
        }

        if (version == 349 || old < 349) {
            // Job migration is split by previous version. With old 348, this step runs and the 356
            // step does not, because that one needs old >= 349. With old 352, only the 356 step
            // runs.
            if (old >= 348 && DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                DeviceUtil.migrateJobs(context);
            }
        }

        if (version == 350 || old < 350) {
            // Combined with the outer test, this body runs only when version is exactly 350 and
            // old is at least 350.
            if (old >= 350) {
                // The requester's request step removes location updates registered with a service
                // PendingIntent aimed at GeofenceReceiver with action "none". That intent must
                // match the registered one for the removal to find them.
                final LocationRequester requester = new LocationRequester(context, true) {
                    @Override
                    public void requestLocation() {
                        try {
                            final Intent i = new Intent(context, GeofenceReceiver.class);
                            i.setAction("none");

                            final PendingIntent intent = PendingIntent.getService(context, 0, i, DeviceUtil.getPendingIntentFlags(false) | PendingIntent.FLAG_UPDATE_CURRENT);

                            // attachTask hands the removal task to the requester so that
                            // waitForResult can complete on its outcome.
                            attachTask(locationClient.removeLocationUpdates(intent));
                        } catch (final Exception e) {
                            // Ordinary exceptions are reported as failures. Any other Throwable is
                            // first reported as a failure, so a waiter is not left blocked, and is
                            // then rethrown.
                            onFailure(e);
                        } catch (final Throwable e) {
                            onFailure(new IllegalStateException("not started"));
                            throw e;
                        }
                    }
                };

                final AtomicBoolean finished = new AtomicBoolean(false);

                // The watchdog gets the current thread and the flag. The flag is set true on both
                // success and interruption, so the watchdog can tell the wait is over. An
                // interrupted wait just ends this step.
                try {
                    new CheckLocationService.Watchdog(Thread.currentThread(), finished).start();
                    requester.waitForResult();
                    finished.set(true);
                } catch (final InterruptedException e) {
                    finished.set(true);
                }
            }
        }

        if (version == 356 || old < 356) {
            if (old >= 349 && DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                DeviceUtil.migrateJobs(context);
            }
        }

        if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.O) {
            // On API 26 and above, this runs for version 371, for old < 371, or for old >= 400
            // when version is 410 or old < 410. For example, old 405 runs it and old 380 does not.
            if (version == 371 || old < 371 || (old >= 400 && (version == 410 || old < 410))) {
                final Set<String> checked = new HashSet<String>();
                // First pass: find the highest "locationNotiChannel" value, checking each
                // location only once.
                int maxChannelNr = 0;

                // The first pass finds the highest "locationNotiChannel" value, starting from 0. A
                // location is read only if it has at least one alarm, and the checked set keeps
                // each location to one read.
                final String[] locations = LocationHelper.getLocationIds(context);

                for (final String loc : locations) {
                    final AlarmDatabase db = new AlarmDatabase(context, loc);

                    final AlarmDatabase.Alarm[] alarms = db.getAlarms();

                    for (final AlarmDatabase.Alarm alarm : alarms) {
                        final String key = Integer.toString(alarm.id);

                        if (!checked.contains(loc)) {
                            checked.add(loc);

                            final SharedPreferences pref_loc = LocationHelper.getPreferences(context, loc);
                            final int alarmsChannel = pref_loc.getInt("locationNotiChannel", 0);

                            if (alarmsChannel > maxChannelNr) {
                                maxChannelNr = alarmsChannel;
                            }
                        }
                    }
                }

                // Every location moves to channel number maxChannelNr + 1. For each alarm, every
                // old channel numbered 0 to maxChannelNr is deleted before the location's channels
                // are recreated. For location "2" with max 3 and alarm 1, ids "2_1_0" to "2_1_3"
                // go and the new number is 4.
                for (final String loc : locations) {
                    final SharedPreferences pref_loc = LocationHelper.getPreferences(context, loc);
                    final SharedPreferences.Editor pref_loc1 = pref_loc.edit();
                    pref_loc1.putInt("locationNotiChannel", maxChannelNr + 1);
                    pref_loc1.apply();

                    // A null location id is written as "0" in channel ids.
                    final String name = loc == null ? "0" : loc;

                    final AlarmDatabase db = new AlarmDatabase(context, loc);

                    final AlarmDatabase.Alarm[] alarms = db.getAlarms();

                    for (final AlarmDatabase.Alarm alarm : alarms) {
                        final String key = Integer.toString(alarm.id);

                        deleteNotificationChannels(context, name, key, maxChannelNr);
                    }

                    Utils.createLocationChannels(context, loc, false);
                }
            }
        }

        if (version == 446 || old < 446) {
            final String[] locations = LocationHelper.getLocationIds(context);

            for (final String loc : locations) {
                final SharedPreferences pref_loc = LocationHelper.getPreferences(context, loc);
                final SharedPreferences.Editor pref_loc1 = pref_loc.edit();

                pref_loc1.remove("locality");
                // commit writes synchronously, so the removed locality is stored before
                // queryLocality runs for that location.
                pref_loc1.commit();

                LocationHelper.queryLocality(context, loc);
            }
        }

        if (version == 448 || old < 448) {
            Utils.updateShortcuts(context);
        }

        if (version == 455 || old < 455) {
            final String[] locations = LocationHelper.getLocationIds(context);

            for (final String loc : locations) {
                final SharedPreferences pref_loc = LocationHelper.getPreferences(context, loc);
                final SharedPreferences.Editor pref_loc1 = pref_loc.edit();

                pref_loc1.remove("locality");
                // Same reset as the 446 step, for users coming from below 455.
                pref_loc1.commit();

                LocationHelper.queryLocality(context, loc);
            }
        }

        if (version == 459 || old < 459) {
            final int sdk = DeviceUtil.getSdkVersion();

            // On API 29 and above, the flag is written through a separate editor on the global
            // preferences and applied right away, not through pref1.
            if (sdk >= Build.VERSION_CODES.Q) {
                final SharedPreferences pref_loc = LocationHelper.getPreferences(context, null);
                final SharedPreferences.Editor pref_loc1 = pref_loc.edit();

                pref_loc1.putBoolean("locationPermissionInitially", true);
                pref_loc1.apply();
            }
        }

        if (version == 470 || old < 470) {
            final SharedPreferences pref_loc = LocationHelper.getPreferences(context, null);
            final SharedPreferences.Editor pref_loc1 = pref_loc.edit();

            // apply updates the in-memory preferences at once, so the 459 step's value is seen
            // here. The value staged in pref1 by the 263 step is not seen until pref1 is applied.
            // Without the flag, only "locationPermissionShown" is set, to true.
            if (pref_loc.getBoolean("locationPermissionInitially", false)) {
                pref_loc1.putBoolean("locationPermissionShown", false);
                pref_loc1.putBoolean("locationBackgroundPermissionShown", false);
            } else {
                pref_loc1.putBoolean("locationPermissionShown", true);
            }
            pref_loc1.apply();
        }

        if (version == 499 || old < 499) {
            final AlarmDatabase db = new AlarmDatabase(context, null);

            // Only the location-less database is scanned. Names equal to one of the fixed strings
            // below are replaced by the paired string and saved. Any other name is left alone.
            for (final AlarmDatabase.Alarm alarm : db.getAlarms()) {
                if (alarm.name.equals("St\u00e4ng")) {
                    alarm.name = "N\u00e4ra";
                    db.save(alarm, true);
                } else if (alarm.name.equals("\u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09c1\u09a8")) {
                    alarm.name = "\u0995\u09be\u099b\u09c7";
                    db.save(alarm, true);
                } else if (alarm.name.equals("Isara")) {
                    alarm.name = "Malapit";
                    db.save(alarm, true);
                } else if (alarm.name.equals("\u092c\u0902\u0926 \u0915\u0930\u0947\u0902")) {
                    alarm.name = "\u092a\u093e\u0938";
                    db.save(alarm, true);
                } else if (alarm.name.equals("\u092c\u0902\u0926 \u0915\u0930\u093e")) {
                    alarm.name = "\u091c\u0935\u0933";
                    db.save(alarm, true);
                } else if (alarm.name.equals("\u0bae\u0bc2\u0b9f\u0bc1")) {
                    alarm.name = "\u0b85\u0bb0\u0bc1\u0b95\u0bc7";
                    db.save(alarm, true);
                } else if (alarm.name.equals("\u0c15\u0c4d\u0c32\u0c4b\u0c1c\u0c4d \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f")) {
                    alarm.name = "\u0c26\u0c17\u0c4d\u0c17\u0c30";
                    db.save(alarm, true);
                } else if (alarm.name.equals("\u0628\u0646\u062f \u06a9\u0631\u06cc\u06ba")) {
                    alarm.name = "\u0642\u0631\u06cc\u0628";
                    db.save(alarm, true);
                }
            }
        }

        if (version == 501 || old < 501) {
            final String[] locations = LocationHelper.getLocationIds(context);

            // Periodic work for each location is cancelled before all periodic updates are
            // enqueued again.
            for (final String loc : locations) {
                WidgetUpdaterService.cancelPeriodicWork(context, loc);
            }

            WidgetUpdaterService.enqueueAllPeriodicUpdates(context);
        }

        if (version == 509 || old < 509) {
            pref1.putBoolean("privacyPolicyHowTo", true);

            final boolean euOrUnknown = LocationHelper.isEuProbably(context);

            // Personalized ads are preset to true only when isEuProbably returns false.
            if (!euOrUnknown) {
                pref1.putBoolean("privacyPolicy_ads_personalized", true);
            }

            final String fileUriResources = "android.resource://" + context.getPackageName() + "/";

            final String[] locations = LocationHelper.getLocationIds(context);
            for (final String loc : locations) {
                final AlarmDatabase db = new AlarmDatabase(context, loc);

                for (final AlarmDatabase.Alarm alarm : db.getAlarms()) {
                    // Sound URIs under this app package's resource scheme are converted. Every
                    // alarm is saved whether or not its URI changed.
                    if (alarm.soundUri != null && alarm.soundUri.startsWith(fileUriResources)) {
                        final String res = ResourceUris.convertResourceUri(context, alarm.soundUri);

                        alarm.soundUri = res;
                    }

                    db.save(alarm, true);
                }
            }
        }

        if (version == 526 || old < 526) {
            final String[] locations = LocationHelper.getLocationIds(context);

            for (final String loc : locations) {
                final SharedPreferences pref_loc = LocationHelper.getPreferences(context, loc);

                final float radius = pref_loc.getFloat("radiusWidget", -1f);

                // The -1 default skips locations with no stored radius. A positive radius is
                // copied to each widget of that location as "widgetTheme_radius".
                if (radius > 0) {
                    final int[] widgets = LocationUtil.getWidgetIdsState(context, loc);

                    for (final int widget : widgets) {
                        final SharedPreferences.Editor widget_pref1 = WidgetIdLookup.getPreferences(context, widget).edit();
                        widget_pref1.putFloat("widgetTheme_radius", radius);
                        widget_pref1.apply();
                    }
                }
            }

            // map_type2 is stored as a string. A stored "0" is replaced by "3". A non-numeric
            // value makes parseInt throw NumberFormatException, which ends migrate here.
            final int mapType = Integer.parseInt(pref.getString("map_type2", "3"));
            if (mapType == 0) {
                pref1.putString("map_type2", "3");
            }
        }

        if (version == 530 || old < 530) {
            pref1.putBoolean("mapWidget_update", true);
        }

        if (version == 544 || old < 544) {
            // weatherOnce records only whether "weatherForecast" exists, not its value.
            pref1.putBoolean("weatherOnce", pref.contains("weatherForecast"));
        }

        if (version == 558 || old < 558) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // Analytics collection follows the stored "googleAnalytics" choice, which defaults to
            // off.
            final boolean enabled = pref.getBoolean("googleAnalytics", false);
            Analytics.getInstance(context).setCollectionEnabled(enabled);
        }

        if (version == 610 || old < 610) {
            pref1.putBoolean("auto_update2", true);
        }

        if (version == 699 || old < 699) {
            pref1.putBoolean("scale_update", true);
            pref1.putBoolean("notiHelpShown", true);
        }

        if (version == 720 || old < 720) {
            pref1.putBoolean("merch_update", true);
        }

        // Everything from here on runs on every call, whatever the versions. Each alarm whose
        // sound URI starts with the fixed internal http prefix is updated with the stream value
        // read from the global preferences.
        final int stream = DeviceUtil.getPreferenceValue(pref);

        final String[] locations = LocationHelper.getLocationIds(context);
        for (final String loc : locations) {
            final AlarmDatabase db = new AlarmDatabase(context, loc);

            for (final AlarmDatabase.Alarm alarm : db.getAlarms()) {
                if (alarm.soundUri != null && alarm.soundUri.startsWith("http://rainalarm.internal.")) {
                    // The last argument is true only for version 513 or old < 513.
                    Utils.updateAlarm(context, loc, alarm.id, alarm.name, alarm.notificationType, alarm.notificationColor, alarm.soundUri, stream, version == 513 || old < 513);
                }
            }
        }

        DeviceUtil.refreshSettings(context);

        // Channels are refreshed on every call when the "alarms" feature is absent.
        if (!ConnectivityUtil.hasFeature(context, "alarms")) {
            Utils.updateChannels(context);
        }

        // lastVersion is written only when it differs. The three "x…x" keys are removed on every
        // call.
        if (old != version) {
            pref1.putInt("lastVersion", version);
        }
        pref1.remove("xbackgroundx");
        pref1.remove("xsharex");
        pref1.remove("xwidgetx");

        // This single apply writes every change staged in pref1 above.
        pref1.apply();

        // The 304 step runs after pref1 is applied, so the global changes above are already
        // visible to it.
        if (version == 304 || old < 304) {
            AlarmState.update(context, null, true, "Updater");
        }

        // Alarms are rescheduled only when none are scheduled and the SDK is API 31 or higher.
        if (AlarmScheduler.getScheduledAlarms(context).length == 0) {
            if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.S) {
                AlarmScheduler.scheduleAll(context);
            }
        }

        // dataChanged asks the backup service to schedule a backup of the updated data.
        final BackupManager manager = new BackupManager(context);
        manager.dataChanged();
    }

    /**
     * Do migration tasks in case the OS version changed.
     *
     * @param context               The current context.
     * @param version               The current SDK version.
     * @param old                   The last used SDK version.
     */
    public static void upgradeSdkVersion(final Context context, final int version, final int old) {
        // Each step fires only when the OS crosses its level, at or above the level now and below
        // it before. That means API 25 for shortcuts and API 26 for channels.
        if (version >= 25 && old < 25) {
            Utils.updateShortcuts(context);
        }

        if (version >= 26 && old < 26) {
            Utils.updateChannels(context);
        }

        final SharedPreferences pref = LocationHelper.getPreferences(context, null);
        final SharedPreferences.Editor pref1 = pref.edit();

        // The current SDK level is stored on every call, changed or not.
        pref1.putInt("lastSdk", version);
        pref1.apply();
    }
}
