/*
 * Backs up the app's SharedPreferences files through one SharedPreferencesBackupHelper, then
 * cleans up after a restore. onCreate builds the list of file names in one of two ways. If
 * "privacyPolicy" is set, it lists the global file plus each known location file and alarm file.
 * Otherwise it lists fixed candidate names. Once restore has finished, device-bound keys are
 * deleted from the global and location preferences. Shortcuts, widgets and update scheduling are
 * then renewed for this device.
 */
package de.syrero.rain.core.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import unnamed.AlarmScheduler;
import unnamed.AppConstants;
import unnamed.DeviceUtil;
import unnamed.ErrorReporter;
import unnamed.LocationHelper;

public class RainBackupAgent extends BackupAgentHelper implements AppConstants {
    static final String PREFS_BACKUP_KEY = "prefs";
    /**
     * Used only by the fallback naming in onCreate: 64 location files with 8 alarm files each, 576
     * names in all.
     */
    static final int MAX_LOCATIONS = 64;
    static final int MAX_ALARMS = 8;

    /**
     * Keys deleted from the global preferences after a restore.
     */
    static final String[] GLOBAL_IGNORE = new String[]{"privacyPolicy", "privacyPolicyHowTo",
            "privacyPolicyLocation", "privacyPolicyAlarm", "privacyPolicyServices", "privacyPolicyAds",
            "privacyPolicy_ads_personalized", "privacyPolicy_crash", "privacyPolicy_config",
            "externalStorage", "regId", "regId_previous", "regIdErrorSince", "gcm_firstReceived",
            "gcm_firstSent", "gcm_lastReceived", "gcm_lastSent", "gcm_lastSending", "locationServiceState",
            "geofenceInterval", "geofenceIntervalMin", "geofencePriority", "geofenceRadius",
            "geofenceStatus", "geofenceStatusString", "geofenceRemoveStatus",
            "geofenceRemoveStatusString", "xytime_actual_before", "errorHttp", "errorHttpImage",
            "gcm_error_last", "gcm_error_lastMore", "clientMessage", "lastClientMessage", "restored",
            "locationPermissionShown", "locationBackgroundPermissionShown",
            "locationPermissionOwned", "locationBackgroundPermissionOwned", "schedulingWhen",
            "schedulingLast", "snoozeHint", "locationPermissionRequested2",
            "notificationPermissionRequested2", "providers", "tmplict_intro"};

    /**
     * Keys deleted from each location's preferences after a restore.
     */
    static final String[] LOCATION_IGNORE = new String[]{"regIdMode", "widgets", "gcm_parameters",
            "gcm_latitude", "gcm_longitude", "serverMessage", "lastServerMessage", "strengthBefore",
            "stateBefore", "proximityBeforeNew", "areaBeforeNew", "timeBefore", "time_lastAlarm",
            "alarmsEnabledTime", "alarmsDisabledTime", "lastAlarm", "lastAlarmBefore", "locationNotiChannel",
            "locality", "weatherCurrent", "weatherCurrentTime", "weatherForecast",
            "weatherForecastTime", "snoozeHint"};

    private void cleanupAfterRestore() {
        SharedPreferences prefs = LocationHelper.getPreferences(this, null);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : GLOBAL_IGNORE) {
            editor.remove(key);
        }
        for (String product : allProducts) {
            // Two keys, with prefixes "tmplicf_" and "tmplict_", are removed for each entry of
            // allProducts.
            editor.remove("tmplicf_" + product);
            editor.remove("tmplict_" + product);
        }
        // commit writes synchronously, so the keys are gone before the widget update and
        // scheduling below read preferences.
        editor.commit();

        String[] locations = LocationHelper.getLocationIds(this);
        for (String location : locations) {
            SharedPreferences locationPrefs = LocationHelper.getPreferences(this, location);
            SharedPreferences.Editor locationEditor = locationPrefs.edit();
            for (String key : LOCATION_IGNORE) {
                locationEditor.remove(key);
            }
            locationEditor.commit();
        }

        // A restored "weather_shortcut" flag re-creates the shortcut on this device.
        if (prefs.getBoolean("weather_shortcut", false)) {
            DeviceUtil.setShortcut(this, Utils.getWeatherShortcutId(this), true);
        }

        Utils.updateWidgets(this);

        Utils.scheduleUpdates(this);

        // On SDK 31 and later, alarms are scheduled here if none are scheduled yet.
        if ((AlarmScheduler.getScheduledAlarms(this).length == 0)
                && (DeviceUtil.sdkInt() >= 31)) {
            AlarmScheduler.schedule(this);
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        // Any failure of the helper's backup is logged and not rethrown.
        try {
            super.onBackup(oldState, data, newState);
        } catch (Throwable t) {
            ErrorReporter.getInstance().logError(t);
        }
    }

    @Override
    public void onCreate() {
        ArrayList<String> list = new ArrayList<String>();

        SharedPreferences prefs = LocationHelper.getPreferences(this, null);
        // The presence of "privacyPolicy" selects between listing the files that exist and the
        // fallback list of candidate names.
        if (prefs.contains("privacyPolicy")) {
            Set<String> locations = prefs.getStringSet("locations", Collections.<String>emptySet());
            // An empty stored set is removed, leaving the key absent. The same is done for
            // "widgets" and "alarms" below.
            if (locations.isEmpty()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("locations");
                editor.apply();
            }

            String[] locationIds = LocationHelper.getLocationIds(this);
            for (String locationId : locationIds) {
                prefs = LocationHelper.getPreferences(this, locationId);
                Set<String> widgets = prefs.getStringSet("widgets", Collections.<String>emptySet());
                if (widgets.isEmpty()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("widgets");
                    editor.apply();
                }
                Set<String> alarms = prefs.getStringSet("alarms", Collections.<String>emptySet());
                if (alarms.isEmpty()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("alarms");
                    editor.apply();
                }

                // Each location contributes its own preferences file and one file per alarm id in
                // its database.
                list.add(LocationHelper.getPreferencesName(this, locationId));
                AlarmDatabase alarmDb = new AlarmDatabase(this, locationId);
                int[] alarmIds = alarmDb.getIds();
                for (int alarmId : alarmIds) {
                    list.add(alarmDb.getAlarmPrefsName(alarmId));
                }
            }
        } else {

            // Index 0 is null, which yields the global preferences name, and 1 to 63 become "1" to
            // "63". Each name also gets "_alarm1" to "_alarm8".
            String[] locationIds = new String[MAX_LOCATIONS];
            locationIds[0] = null;
            for (int i = 1; i < MAX_LOCATIONS; i++) {
                locationIds[i] = Integer.toString(i);
            }

            for (int i = 0; i < MAX_LOCATIONS; i++) {
                String total = LocationHelper.getPreferencesName(this, locationIds[i]);
                list.add(total);
                for (int j = 0; j < MAX_ALARMS; j++) {
                    list.add(total + "_alarm" + (j + 1));
                }
            }
        }

        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                list.toArray(new String[list.size()]));
        // All listed files are handled by this single helper under the "prefs" key.
        addHelper(PREFS_BACKUP_KEY, helper);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        super.onRestore(data, appVersionCode, newState);
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();

        // Cleanup runs once all restored data has been written.
        cleanupAfterRestore();
    }
}
