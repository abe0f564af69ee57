/*
 * Runs the settings screens from one preference XML resource, with rootKey choosing which subtree
 * is shown: the root screen, config_display_more, location_main_automaticSettings or alarm_more.
 * onCreatePreferences wires listeners only for the preferences of the current subtree, and each
 * listener keeps its summary in step with the stored value. Opening a nested subtree creates a new
 * instance of this class with that key as argument and puts it on the back stack. Other entries
 * start activities, and onActivityResult writes the returned location, sector or alarm state into
 * the shared preferences file named by LocationHelper. Location permission flows through
 * LocationPermissionDialog callbacks into syncLocationPermission, and the reset menu item leads to
 * dialog 99, built in createDialog, which clears stored keys and alarms.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.Utils;
import de.syrero.rain.usa.config.MapMaps;
import de.syrero.rain.usa.config.MapSector;

public class RainConfigureFragment extends BasePreferenceFragment
        implements AppConstants, PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        ActivityCompat.OnRequestPermissionsResultCallback, CallbackFragmentProvider,
        LocationPermissionDialog.LocationPermissionListener {

    /**
     * The same fourteen keys, in the same order, as the first fourteen entries of
     * allPreferenceKeys.
     */
    public final static String[] basicPreferenceKeys = new String[]{
            "map_type2",
            "theme",
            "animationLength",
            "dynamicAnimationRate",
            "animationRate",
            "animationSpeed",
            "transparency",
            "zoomButtons",
            "viewingDirection",
            "showRadius",
            "units2",
            "notificationStyle",
            "widgetNoRain",
            "weather_shortcut"
    };

    /**
     * The reset dialog removes each of these keys, together with three state keys, so the XML
     * defaults and the getX fallbacks used in onCreatePreferences apply again. A setting left out
     * of this list keeps its value after a reset.
     */
    public final static String[] allPreferenceKeys = new String[]{
            "map_type2",
            "theme",
            "animationLength",
            "dynamicAnimationRate",
            "animationRate",
            "animationSpeed",
            "transparency",
            "zoomButtons",
            "viewingDirection",
            "showRadius",
            "units2",
            "notificationStyle",
            "widgetNoRain",
            "weather_shortcut",
            "location_main_automatic",
            "locationIntervalDynamic",
            "locationInterval",
            "alarm",
            "intervalDynamicNew",
            "interval",
            "sectorFrom",
            "sectorTo",
            "volumeStream2",
    };

    /**
     * Assigned in onCreatePreferences. Every logging call in the handlers below relies on that
     * having run first.
     */
    public Analytics analytics;

    /**
     * The host activity, cast in onCreatePreferences. It serves as the Context for intents,
     * LocationHelper, shortcut and alarm calls.
     */
    public SimpleFragmentActivity activity;
    /**
     * Key of the preference subtree this instance shows. It is null for the top-level screen.
     */
    public String rootKey = null;
    /**
     * Final and null, so every LocationHelper, AlarmDatabase, AlarmState and intent call in this
     * class receives null as the location id.
     */
    public final String locationId = null;

    /**
     * Assigned only while the config_display_more subtree is built. The dynamic-rate listener
     * reads it when the user toggles that switch.
     */
    public IntegerDialogPreference animationRatePref = null;
    /**
     * This field, automaticLocationPref and automaticLocationScreen are assigned only for the root
     * screen (rootKey null). On a subtree they stay null, yet setManualLocationEnabled, result
     * codes 2/3 and syncLocationPermission dereference them.
     */
    public Preference manualLocationPref = null;
    public SwitchPreference automaticLocationPref = null;
    /**
     * This field and intervalPref are assigned only for the alarm_more subtree.
     */
    public SwitchPreference intervalDynamicPref = null;
    public IntegerDialogPreference intervalPref = null;
    public PreferenceScreen automaticLocationScreen = null;
    /**
     * This field and locationIntervalPref are assigned only for the
     * location_main_automaticSettings subtree.
     */
    public SwitchPreference locationIntervalDynamicPref = null;
    public IntegerDialogPreference locationIntervalPref = null;

    /**
     * onPreferenceStartScreen builds subtree instances through getClass().newInstance(), which
     * needs this public no-argument constructor.
     */
    public RainConfigureFragment() {
    }

    /**
     * Builds the reset-to-defaults confirmation for id 99. Any other id gives null.
     */
    @Override
    public Dialog createDialog(int id) {

        // Without an attached context the builder cannot be created, so no dialog is returned.
        if (getContext() == null)
            return null;

        switch (id) {
            case 99: {
                MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getContext());

                b.setMessage(StringRes.menu_default_dialog)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Each of the three outcomes (yes, no, cancel) is logged as a
                                // click under its own item_id.
                                Bundle params = new Bundle();
                                params.putString("item_id", "defaults_yes");
                                analytics.logEvent("click", params);

                                Context context = getContext();

                                // All removals go through one editor, so a single apply writes
                                // them together. Removing a key that was never stored has no
                                // effect.
                                SharedPreferences.Editor preferences =
                                        getPreferenceManager().getSharedPreferences().edit();
                                for (String key : allPreferenceKeys) {
                                    preferences.remove(key);
                                }
                                preferences.remove("alarmsEnabledTime");
                                preferences.remove("alarmsDisabledTime");
                                preferences.remove("locality");
                                preferences.apply();

                                // Deletes every stored alarm id by id, then closes the database
                                // before the alarm state is recomputed below.
                                AlarmDatabase db = new AlarmDatabase(context, locationId);
                                int[] alarmIds = db.getIds();
                                for (int alarmId : alarmIds) {
                                    db.delete(alarmId);
                                }
                                db.close();

                                // Both calls run after apply, which updates the in-memory
                                // preferences at once. The location service check and the alarm
                                // state therefore see the cleared values.
                                LocationHelper.checkLocationService(context, "RainConfigureFragment.defaults");

                                AlarmState.update(context, locationId, "RainConfigureFragment.defaults");

                                // Passes false so the home-screen shortcut matches the cleared
                                // weather_shortcut switch.
                                DeviceUtil.setShortcut(activity, Utils.getWeatherShortcutId(activity), false);

                                // "0" is also the fallback used when the theme summary is read, so
                                // the night mode matches the theme the reset leaves behind.
                                AppCompatDelegate.setDefaultNightMode(AppSettings.nightModeFor("0"));

                                // Removing the managed dialog lets the next showDialog(99) build a
                                // fresh one. The fragment restart then rebuilds every summary from
                                // the reset values.
                                getActivity().removeDialog(99);

                                ((SimpleFragmentActivity) getActivity()).restartFragment();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Bundle params = new Bundle();
                                params.putString("item_id", "defaults_no");
                                analytics.logEvent("click", params);

                                // The dialog is dropped here so a later menu click builds it
                                // again.
                                getActivity().removeDialog(99);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                Bundle params = new Bundle();
                                params.putString("item_id", "defaults_cancel");
                                analytics.logEvent("click", params);

                                // Back or an outside tap ends up here and clears dialog 99 the
                                // same way as the negative button.
                                getActivity().removeDialog(99);
                            }
                        })
                        .setTitle(StringRes.settings_menu_default)
                        .setIcon(DrawableResources.ic_settings_backup_restore_white_24dp);

                // Logged when the dialog is built, which happens before it is shown.
                Bundle params = new Bundle();
                params.putString("item_id", "defaults");
                analytics.logEvent("dialog", params);

                return b.create();
            }
        }
        return null;
    }

    /**
     * Maps a stored speed to its position in animationSpeed_entries: 600 gives 0, 400 gives 1, 200
     * gives 2. Any other value also gives 1, the same index as the "400" fallback.
     */
    public int animationSpeedToIndex(int animationSpeed) {
        switch (animationSpeed) {
            case 200:
                return 2;
            case 600:
                return 0;
            case 400:
                return 1;
        }
        return 1;
    }

    /**
     * Maps a stored map type to its position in map_type2_entries: 0 gives 1, 2 gives 2, 3 gives
     * 1, 4 gives 3, 5 gives 4. Any other value, such as 1, gives 0. The fallback "3" therefore
     * shows entry 1.
     */
    public int mapType2ToIndex(int mapType) {
        switch (mapType) {
            case 0:
                return 1;
            case 2:
                return 2;
            case 3:
                return 1;
            case 4:
                return 3;
            case 5:
                return 4;
        }
        return 0;
    }

    /**
     * Shows the location explanation as a child dialog tagged locationPermission. This fragment
     * implements its listener callbacks, onManual and onAbort.
     */
    public void showLocationPermissionDialog() {
        LocationPermissionDialog locationPermissionDialog = new LocationPermissionDialog();

        // The 1 is only an initial capacity; the Bundle grows to hold the five entries put below.
        Bundle args = new Bundle(1);
        args.putInt("resMotivation", StringRes.main_howto_location);
        args.putInt("colorMotivation", getResources().getColor(ColorResources.onPrimary));
        args.putString("colorSmall", "#CCCCCC");
        args.putInt("resImage", DrawableResources.howto_location);
        args.putInt("resIcon", DrawableResources.ic_location_on_white_24dp);

        locationPermissionDialog.setArguments(args);
        locationPermissionDialog.show(getChildFragmentManager(), "locationPermission");
    }

    /**
     * When auto is true, the manual location entry is disabled and the automatic settings screen
     * is enabled; false does the reverse. Both fields exist only on the root screen.
     */
    public void setManualLocationEnabled(boolean auto) {
        manualLocationPref.setEnabled(!auto);
        automaticLocationScreen.setEnabled(auto);
    }

    /**
     * Opens MapMaps. result selects request code 3, whose result also sets the automatic switch,
     * or code 2, which only stores coordinates. values[0] goes out as longitude_new and values[1]
     * as latitude_new. When values is null, neither extra is sent.
     */
    public void openMapPicker(boolean result, @Nullable double[] values) {
        Intent i = new Intent(activity, MapMaps.class);
        i.setAction("none");
        i.putExtra("locationId", locationId);
        if (values != null) {
            i.putExtra("longitude_new", values[0]);
            i.putExtra("latitude_new", values[1]);
        }
        startActivityForResult(i, result ? 3 : 2);
    }

    /**
     * Returns this fragment itself as the callback fragment.
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Chosen from the permission dialog. It opens the picker with request code 3, starting from
     * the current location, so a confirmed pick turns automatic location off.
     */
    @Override
    public void onManual() {
        openMapPicker(true, LocationHelper.queryCurrentLocation(getContext(), locationId));
    }

    @Override
    public void onAbort(boolean dontAskAgain) {
        // The dontAskAgain flag is not used here. The switch is re-synced with the actual
        // permission, without opening the permission dialog again.
        syncLocationPermission(false);
    }

    /**
     * Dispatches results by request code. 1122 reruns the permission handling as if a request had
     * returned, with empty arrays, because onRequestPermissionsResult looks only at the code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1122: {
                onRequestPermissionsResult(requestCode, new String[0], new int[0]);
                break;
            }
            case 2:
            case 3: {
                // Example for code 3: RESULT_OK stores location_main_automatic false, turns the
                // switch off and enables manual entry. A cancel stores true and turns the switch
                // back on. Code 2 leaves the switch alone.
                boolean success = resultCode == Activity.RESULT_OK;

                SharedPreferences.Editor preferences =
                        getPreferenceManager().getSharedPreferences().edit();

                if (requestCode == 3) {
                    preferences.putBoolean("location_main_automatic", !success);
                    preferences.remove("locality");
                    automaticLocationPref.setChecked(!success);
                    setManualLocationEnabled(!success);
                }

                // Coordinates arrive as string extras and are stored as strings. A missing extra
                // yields null, and putString with null removes that key.
                if (success && data != null) {

                    preferences.putString("latitude_new",
                            data.getStringExtra("latitude_new"));

                    preferences.putString("longitude_new",
                            data.getStringExtra("longitude_new"));


                    // The cleared attribution and the null summary agree, since the root screen
                    // takes this summary from attribution.
                    preferences.putString("attribution", null);
                    LocationHelper.updateManualLocationTime(preferences);

                    manualLocationPref.setSummary(null);
                    preferences.remove("locality");
                }

                // Applied before locationChanged, so reads of these preferences from then on see
                // the new coordinates and flags.
                preferences.apply();

                if (success && data != null) {
                    LocationHelper.getInstance(activity).locationChanged(activity, locationId);
                }

                // Only code 3 changes location_main_automatic, so only that case rechecks the
                // location service.
                if (requestCode == 3)
                    LocationHelper.checkLocationService(activity, "RainConfigureFragment.manual");
                break;
            }
            // Sector result. Missing extras default to 0. Equal bounds, such as 0 and 0, remove
            // both keys, which is the same state the summary reads as unset. The sector entry
            // lives on alarm_more, the subtree that started this request.
            case 8: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null)
                        return;

                    int sectorFrom = data.getIntExtra("sectorFrom", 0);
                    int sectorTo = data.getIntExtra("sectorTo", 0);

                    SharedPreferences.Editor preferences =
                            getPreferenceManager().getSharedPreferences().edit();

                    if (sectorFrom == sectorTo) {
                        preferences.remove("sectorFrom");
                        preferences.remove("sectorTo");
                    } else {
                        preferences.putInt("sectorFrom", sectorFrom);
                        preferences.putInt("sectorTo", sectorTo);
                    }

                    preferences.apply();

                    findPreference("sector").setSummary(MapSector.format(getContext(), sectorFrom, sectorTo));
                }
                break;
            }
            // Back from the widget list. radiusWidget is enabled only when at least one widget id
            // exists, and the permission state is then resynced through code 1122.
            case 11: {
                Preference pref = findPreference("radiusWidget");
                if (pref != null) {
                    int[] widgetIds = LocationHelper.getWidgetIds(getContext(), locationId);
                    pref.setEnabled(widgetIds.length > 0);
                }
                onRequestPermissionsResult(1122, new String[0], new int[0]);
                break;
            }
            // Back from the alarm list. The alarm entry's title follows the alarm flag. When the
            // flag is on and notification permission is missing, the permission is requested while
            // notificationPermissionRequested2 is 0, 1 or 2, incrementing it each time. At 3 or
            // more the app details settings page opens instead. The counter is removed once the
            // permission is held.
            case 9: {
                DialogPreference alarmPref = (DialogPreference) findPreference("alarm");
                if (alarmPref != null) {
                    if (getPreferenceManager().getSharedPreferences().getBoolean("alarm", true)) {
                        alarmPref.setTitle(StringRes.config_alarm_snoozeAll);
                        alarmPref.setDialogTitle(StringRes.config_alarm_snoozeAll);
                        alarmPref.setIcon(DrawableResources.notifications_paused_24dp);
                        alarmPref.setDialogIcon(DrawableResources.notifications_paused_24dp);

                        SharedPreferences locationPreferences = LocationHelper.getPreferences(getContext(), null);
                        if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
                            int count = locationPreferences.getInt("notificationPermissionRequested2", 0);
                            if (count > 2) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        getContext().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 522111);
                            } else {
                                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 522111);
                                locationPreferences.edit().putInt("notificationPermissionRequested2", count + 1).apply();
                            }
                        } else
                            locationPreferences.edit().remove("notificationPermissionRequested2").apply();
                    } else {
                        alarmPref.setTitle(StringRes.config_alarm_wakeAll);
                        alarmPref.setDialogTitle(StringRes.config_alarm_wakeAll);
                        alarmPref.setIcon(DrawableResources.notifications_paused_24dp);
                        alarmPref.setDialogIcon(DrawableResources.notifications_paused_24dp);
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds the reset item with id 3, which onOptionsItemSelected handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, 3, 1, StringRes.settings_menu_default).setIcon(DrawableResources.ic_settings_backup_restore_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Kept so the rest of this class knows which subtree this instance shows.
        this.rootKey = rootKey;
        analytics = Analytics.getInstance(getContext());

        setHasOptionsMenu(true);

        activity = (SimpleFragmentActivity) getActivity();
        activity.setTitle(StringRes.main_menu_settings);

        Utils.refreshLocation(getContext(), locationId, false);

        // Must be set before the XML is inflated, so the inflated preferences read and write this
        // file and not the default one.
        getPreferenceManager().setSharedPreferencesName(LocationHelper.getPreferencesName(activity, null));

        // Inflates only the subtree under rootKey, or the whole screen when it is null. The
        // branches below each touch only preferences that exist in their subtree.
        setPreferencesFromResource(XmlRes.preferences, rootKey);

        // The root screen: map type, theme, location, alarm and widget entries.
        if (rootKey == null) {
            Preference mapTypePref = findPreference("map_type2");

            mapTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    // A detached fragment has no resources to read. Returning false rejects the
                    // change, so nothing is saved.
                    if (!isAdded())
                        return false;

                    // List values are stored as strings, so the value is parsed and mapped to its
                    // entry index before the summary is set.
                    int value = Integer.parseInt((String) object);
                    preference.setSummary(getResources().getStringArray(ArrayRes.map_type2_entries)[mapType2ToIndex(value)]);

                    return true;
                }
            });
            mapTypePref.setSummary(getResources().getStringArray(ArrayRes.map_type2_entries)[mapType2ToIndex(Integer.parseInt(
                    getPreferenceManager().getSharedPreferences().getString("map_type2", Integer.toString(3))))]);

            Preference themePref = findPreference("theme");

            themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    // The theme value doubles as the entry index and is passed on for night mode
                    // right away, so the theme changes without a restart.
                    String sValue = (String) object;
                    int value = Integer.parseInt(sValue);
                    preference.setSummary(getResources().getStringArray(ArrayRes.theme_entries)[value]);

                    AppCompatDelegate.setDefaultNightMode(AppSettings.nightModeFor(sValue));
                    return true;
                }
            });
            themePref.setSummary(getResources().getStringArray(ArrayRes.theme_entries)[Integer.parseInt(
                    getPreferenceManager().getSharedPreferences().getString("theme", "0"))]);


            // Manual entry is enabled only while the automatic switch is off. Its summary is the
            // stored attribution, or nothing when that key is unset.
            manualLocationPref = findPreference("location_main_manual");
            automaticLocationPref = (SwitchPreference) findPreference("location_main_automatic");

            manualLocationPref.setEnabled(!automaticLocationPref.isChecked());
            manualLocationPref.setIcon(Utils.getTintedDrawable(getContext(),
                    DrawableResources.edit_location_white24));
            manualLocationPref.setSummary(getPreferenceManager().getSharedPreferences().
                    getString("attribution", null));

            // Switching off opens the picker with code 3, and the result then settles the switch.
            // Switching on without permission shows the explanation and returns false, so the
            // switch stays off. Switching on with permission reports the location change and
            // rechecks the service.
            automaticLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    boolean value = ((Boolean) object);
                    if (!value) {
                        openMapPicker(true, LocationHelper.queryCurrentLocation(getContext(), locationId));
                    } else {
                        boolean ok = LocationPermissions.hasLocationPermission(getContext());
                        if (!ok) {
                            showLocationPermissionDialog();
                            // With auto false, manual entry stays enabled and the automatic
                            // settings screen stays disabled while the switch remains off.
                            setManualLocationEnabled(false);
                            return false;
                        }

                        LocationHelper.getInstance(activity).locationChanged(getContext(), locationId);
                        LocationHelper.checkLocationService(activity, "RainConfigureFragment.automatic");
                    }
                    setManualLocationEnabled(value);

                    return true;
                }
            });

            // The automatic settings subtree can be opened only while the automatic switch is on.
            automaticLocationScreen = (PreferenceScreen) findPreference("location_main_automaticSettings");

            automaticLocationScreen.setEnabled(automaticLocationPref.isChecked());
            automaticLocationScreen.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.settings_24dp));

            // The stored alarm flag defaults to true. True gives the snoozeAll title, false the
            // wakeAll title; the icon is the same in both cases. The listener and result code 9
            // repeat this choice.
            DialogPreference alarmPref = (DialogPreference) findPreference("alarm");

            if (getPreferenceManager().getSharedPreferences().getBoolean("alarm", true)) {
                alarmPref.setTitle(StringRes.config_alarm_snoozeAll);
                alarmPref.setDialogTitle(StringRes.config_alarm_snoozeAll);
                alarmPref.setIcon(DrawableResources.notifications_paused_24dp);
                alarmPref.setDialogIcon(DrawableResources.notifications_paused_24dp);
            } else {
                alarmPref.setTitle(StringRes.config_alarm_wakeAll);
                alarmPref.setDialogTitle(StringRes.config_alarm_wakeAll);
                alarmPref.setIcon(DrawableResources.notifications_paused_24dp);
                alarmPref.setDialogIcon(DrawableResources.notifications_paused_24dp);
            }

            alarmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    // Uses the new value from the change event, because the preference still holds
                    // the old one when this listener runs.
                    DialogPreference alarmPref = (DialogPreference) preference;
                    if ((Boolean) object) {
                        alarmPref.setTitle(StringRes.config_alarm_snoozeAll);
                        alarmPref.setDialogTitle(StringRes.config_alarm_snoozeAll);
                        alarmPref.setIcon(DrawableResources.notifications_paused_24dp);
                        alarmPref.setDialogIcon(DrawableResources.notifications_paused_24dp);
                    } else {
                        alarmPref.setTitle(StringRes.config_alarm_wakeAll);
                        alarmPref.setDialogTitle(StringRes.config_alarm_wakeAll);
                        alarmPref.setIcon(DrawableResources.notifications_paused_24dp);
                        alarmPref.setDialogIcon(DrawableResources.notifications_paused_24dp);
                    }

                    return true;
                }
            });

            // Only the icon is set here. onPreferenceStartScreen opens the widget list with
            // request code 11.
            Preference widgetPref = findPreference("widgets_placeholder2");

            widgetPref.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_widgets_white_24dp));
        }

        // Display subtree: animation, transparency, units, notification style and shortcut.
        if (rootKey != null && rootKey.equals("config_display_more")) {
            Preference lenPref = findPreference("animationLength");

            lenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    // The stored animation length is an int, shown as a plain number; the fallback
                    // is 5.
                    preference.setSummary(Integer.toString((Integer) object));
                    return true;
                }
            });
            lenPref.setSummary(Integer.toString(getPreferenceManager().getSharedPreferences().
                    getInt("animationLength", 5)));

            SwitchPreference dynamicAnimationPref = (SwitchPreference) findPreference("dynamicAnimationRate");

            // Turning dynamic on stores 6 as the rate, clears its summary and disables it. Turning
            // it off shows the stored rate times 5 and enables the entry. For example, a stored 6
            // shows "30".
            dynamicAnimationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    boolean dynamic = (Boolean) object;

                    if (!dynamic) {
                        animationRatePref.setSummary(Integer.toString(getPreferenceManager().getSharedPreferences().
                                getInt("animationRate", 6) * 5));
                        animationRatePref.setEnabled(true);
                    } else {
                        SharedPreferences.Editor preferences =
                                getPreferenceManager().getSharedPreferences().edit();
                        preferences.putInt("animationRate", 6);
                        preferences.apply();

                        animationRatePref.setValue(6);
                        animationRatePref.setSummary(null);
                        animationRatePref.setEnabled(false);
                    }

                    return true;
                }
            });

            // Assigned after the dynamic listener is registered. That listener runs only on a
            // later user change, by which time this field is set.
            animationRatePref = (IntegerDialogPreference) findPreference("animationRate");

            animationRatePref.setIcon(Utils.getTintedDrawable(getContext(),
                    DrawableResources.ic_swap_horiz_white_24dp));


            animationRatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    int value = (Integer) object;
                    // The rate is stored in units of 5 for display, so a stored 12 shows "60".
                    animationRatePref.setSummary(Integer.toString(value * 5));
                    return true;
                }
            });
            // The rate summary and the entry's enabled state both depend on the dynamic switch
            // being off.
            if (!dynamicAnimationPref.isChecked()) {
                animationRatePref.setSummary(Integer.toString(getPreferenceManager().getSharedPreferences().
                        getInt("animationRate", 6) * 5));
            }
            animationRatePref.setEnabled(!dynamicAnimationPref.isChecked());

            Preference speedPref = findPreference("animationSpeed");

            speedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    int value = Integer.parseInt((String) object);
                    preference.setSummary(getResources().getStringArray(ArrayRes.animationSpeed_entries)[animationSpeedToIndex(value)]);

                    return true;
                }
            });
            // The fallback "400" maps to index 1.
            speedPref.setSummary(getResources().getStringArray(ArrayRes.animationSpeed_entries)[animationSpeedToIndex(
                    Integer.parseInt(getPreferenceManager().getSharedPreferences().
                            getString("animationSpeed", "400")))]);

            Preference transparencyPref = findPreference("transparency");

            transparencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    preference.setSummary(Integer.toString((Integer) object));
                    return true;
                }
            });
            // The stored transparency is an int, shown as is; the fallback is 30.
            transparencyPref.setSummary(Integer.toString(getPreferenceManager().getSharedPreferences().
                    getInt("transparency", 30)));


            Preference unitsPref = findPreference("units2");

            unitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    int value = Integer.parseInt((String) object);
                    preference.setSummary(getResources().getStringArray(ArrayRes.units_entries)[value]);

                    return true;
                }
            });
            // The stored units value is the entry index. Util.getDefaultUnits provides the
            // fallback.
            unitsPref.setSummary(getResources().getStringArray(ArrayRes.units_entries)[Integer.parseInt(
                    getPreferenceManager().getSharedPreferences().getString("units2", Integer.toString(Util.getDefaultUnits())))]);

            Preference notificationStylePref = findPreference("notificationStyle");

            notificationStylePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    int value = Integer.parseInt((String) object);
                    // Each % is doubled, so the text comes out unchanged where a summary goes
                    // through String.format.
                    preference.setSummary(getResources().getStringArray(ArrayRes.notificationStyle_entries)[value].replace("%", "%%"));

                    return true;
                }
            });
            notificationStylePref.setSummary(getResources().getStringArray(ArrayRes.notificationStyle_entries)[Integer.parseInt(
                    getPreferenceManager().getSharedPreferences().getString("notificationStyle", "0"))].replace("%", "%%"));

            SwitchPreference shortcutPref = (SwitchPreference) findPreference("weather_shortcut");

            // The shortcut follows the switch. Widgets are refreshed only when it is turned on.
            shortcutPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    boolean checked = ((Boolean) object);
                    DeviceUtil.setShortcut(activity, Utils.getWeatherShortcutId(activity), checked);

                    if (checked)
                        Utils.refreshWidgets(activity);

                    return true;
                }
            });

            SwitchPreference widgetNoRainPref = (SwitchPreference) findPreference("widgetNoRain");

        }

        // Automatic location subtree: the location update interval and its dynamic switch.
        if (rootKey != null && rootKey.equals("location_main_automaticSettings")) {
            locationIntervalPref = (IntegerDialogPreference) findPreference("locationInterval");
            locationIntervalDynamicPref = (SwitchPreference) findPreference("locationIntervalDynamic");

            // The interval entry can be edited only while dynamic mode is off.
            locationIntervalPref.setEnabled(!locationIntervalDynamicPref.isChecked());

            locationIntervalPref.setIcon(Utils.getTintedDrawable(getContext(),
                    DrawableResources.ic_view_week_white_24dp));


            // The location service is rechecked after every interval change, so the new interval
            // is picked up.
            locationIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    int value = (Integer) object;
                    locationIntervalPref.setSummary(Integer.toString(value));
                    LocationHelper.checkLocationService(getContext(), "RainConfigureFragment.locationInterval");
                    return true;
                }
            });
            // With dynamic mode off, a stored interval above 0 is shown as is, with a fallback of
            // 30. Zero or below shows no summary.
            if (!locationIntervalDynamicPref.isChecked()) {
                int interval = getPreferenceManager().getSharedPreferences().
                        getInt("locationInterval", 30);
                if (interval > 0)
                    locationIntervalPref.setSummary(Integer.toString(interval));
                else
                    locationIntervalPref.setSummary(null);
            }

            // Turning dynamic on stores 30 and clears the summary. Turning it off shows "30", the
            // value dynamic mode stores and also the read fallback. Either way the location
            // service is rechecked.
            locationIntervalDynamicPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    boolean dynamic = (Boolean) object;
                    locationIntervalPref.setEnabled(!dynamic);

                    if (dynamic) {
                        SharedPreferences.Editor preferences =
                                getPreferenceManager().getSharedPreferences().edit();
                        preferences.putInt("locationInterval", 30);
                        preferences.apply();

                        locationIntervalPref.setValue(30);
                        locationIntervalPref.setSummary(null);
                    } else {
                        locationIntervalPref.setSummary(Integer.toString(30));
                    }

                    LocationHelper.checkLocationService(getContext(), "RainConfigureFragment.locationIntervalDynamic");

                    return true;
                }
            });


        }


        // Alarm subtree: check interval, its dynamic switch, sector and volume stream.
        if (rootKey != null && rootKey.equals("alarm_more")) {
            intervalPref = (IntegerDialogPreference) findPreference("interval");
            intervalDynamicPref = (SwitchPreference) findPreference("intervalDynamicNew");

            intervalPref.setEnabled(!intervalDynamicPref.isChecked());

            intervalPref.setIcon(Utils.getTintedDrawable(getContext(),
                    DrawableResources.ic_view_week_white_24dp));


            intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    AlarmState.update(getContext(), locationId, "RainConfigureFragment.interval");
                    int value = (Integer) object;
                    // The interval is stored in units of 5 for display, so 6 shows "30".
                    intervalPref.setSummary(Integer.toString(value * 5));
                    return true;
                }
            });
            if (!intervalDynamicPref.isChecked()) {
                intervalPref.setSummary(Integer.toString(getPreferenceManager().getSharedPreferences().
                        getInt("interval", 6) * 5));
            }


            // Turning dynamic on stores 6 and clears the summary. Turning it off shows "30", which
            // is 6 × 5. The alarm state is updated in both cases.
            intervalDynamicPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    boolean dynamic = (Boolean) object;
                    intervalPref.setEnabled(!dynamic);

                    if (dynamic) {
                        SharedPreferences.Editor preferences =
                                getPreferenceManager().getSharedPreferences().edit();
                        preferences.putInt("interval", 6);
                        preferences.apply();

                        intervalPref.setValue(6);
                        intervalPref.setSummary(null);
                    } else {
                        intervalPref.setSummary(Integer.toString(30));
                    }

                    AlarmState.update(getContext(), locationId, "RainConfigureFragment.intervalDynamic");

                    return true;
                }
            });

            Preference sectorPref = findPreference("sector");

            // Both bounds fall back to 0, the unset state that result code 8 produces by removing
            // equal bounds.
            int sectorFrom = getPreferenceManager().getSharedPreferences().getInt("sectorFrom", 0);
            int sectorTo = getPreferenceManager().getSharedPreferences().getInt("sectorTo", 0);

            sectorPref.setSummary(MapSector.format(getContext(), sectorFrom, sectorTo));

            Preference volumePref = findPreference("volumeStream2");
            // The stream choice is the entry index. Every stored alarm is rewritten with the new
            // stream value, keeping its other fields as read from the database.
            volumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object object) {
                    if (!isAdded())
                        return false;

                    int value = Integer.parseInt((String) object);
                    preference.setSummary(getResources().getStringArray(ArrayRes.volumeStream_entries)[value]);

                    AlarmDatabase db = new AlarmDatabase(activity, locationId);
                    int[] ids = db.getIds();
                    for (int id : ids) {
                        AlarmDatabase.Alarm alarm = db.getAlarm(id);
                        Utils.updateAlarm(activity, locationId, id, alarm.name, alarm.notificationType, alarm.notificationColor, alarm.soundUri, value, true);
                    }
                    db.close();

                    return true;
                }
            });
            volumePref.setSummary(getResources().getStringArray(ArrayRes.volumeStream_entries)[Integer.parseInt(
                    getPreferenceManager().getSharedPreferences().getString("volumeStream2", "0"))]);

        }
    }

    /**
     * Menu id 3 asks the host activity to show managed dialog 99, the id that createDialog builds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3: {

                Bundle params = new Bundle();
                params.putString("item_id", "defaults");
                analytics.logEvent("menu", params);

                getActivity().showDialog(99);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells the backup service that data changed, so preference edits made on this screen are
     * queued for backup.
     */
    @Override
    public void onPause() {
        super.onPause();

        BackupManager bm = new BackupManager(getContext());
        bm.dataChanged();
    }

    /**
     * Logs every dialog request, then replaces the default dialog for six keys. Ranges are
     * animationLength 2–13 by 1, animationRate 5–120 by 5, transparency 0–80 by 5, interval 10–120
     * by 10 and locationInterval 10–90 by 10. Rate and interval also pass divisor 5. Any other key
     * returns false, leaving the default dialog in place.
     */
    @Override
    public boolean onPreferenceDisplayDialog(@NonNull PreferenceFragmentCompat preferenceFragment,
                                             Preference preference) {

        Bundle params = new Bundle();
        params.putString("item_id", "mainconfig_" + preference.getKey());
        analytics.logEvent("dialog", params);

        if (preference.getKey().equals("animationLength")) {
            IntensityDialog dialog = new IntensityDialog();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            args.putInt("start", 2);
            args.putInt("end", 13);
            args.putInt("step", 1);
            args.putBoolean("from", true);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            // Reuses the tag of the library's own preference dialog, so only one such dialog is
            // present under that name.
            dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("animationRate")) {
            IntensityDialog dialog = new IntensityDialog();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            args.putInt("start", 5);
            args.putInt("end", 120);
            args.putInt("step", 5);
            args.putBoolean("from", true);
            args.putDouble("divisor", 5d);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("transparency")) {
            IntensityDialog dialog = new IntensityDialog();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            args.putInt("start", 0);
            args.putInt("end", 80);
            args.putInt("step", 5);
            args.putBoolean("from", true);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("alarm")) {
            // The alarm entry gets its own dialog, which receives the key and the location id.
            AlarmDialogFragment dialog = new AlarmDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            args.putString("locationId", locationId);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("interval")) {
            IntensityDialog dialog = new IntensityDialog();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            args.putInt("start", 10);
            args.putInt("end", 120);
            args.putInt("step", 10);
            args.putBoolean("from", true);
            args.putDouble("divisor", 5d);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("locationInterval")) {
            IntensityDialog dialog = new IntensityDialog();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            args.putInt("start", 10);
            args.putInt("end", 90);
            args.putInt("step", 10);
            args.putBoolean("from", true);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return true;
        }
        return false;
    }

    /**
     * Logs the key before the null check; a null key is logged as "mainconfig_null". Request codes
     * 9 (alarms), 8 (sector) and 11 (widgets) come back through onActivityResult.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preference) {

        Bundle params = new Bundle();
        params.putString("item_id", "mainconfig_" + preference.getKey());
        analytics.logEvent("preferenceStart", params);

        if (preference.getKey() != null) {
            if (preference.getKey().equals("location_main_manual")) {
                // The manual entry uses code 2, so the switch is left alone and only coordinates
                // are stored.
                openMapPicker(false, null);
                return true;
            } else if (preference.getKey().equals("locations")) {
                Intent i = new Intent(activity, MainFragmentActivity.class);
                i.setAction("none");
                i.putExtra("class", LocationListFragment.class);
                i.putExtra("className", LocationListFragment.class.getName());
                startActivity(i);

                return true;
            } else if (preference.getKey().equals("alarms")) {
                Intent i = new Intent(activity, MainFragmentActivity.class);
                i.setAction("none");
                i.putExtra("class", AlarmsPreferenceFragment.class);
                i.putExtra("className", AlarmsPreferenceFragment.class.getName());
                i.putExtra("locationId", locationId);
                startActivityForResult(i, 9);
                return true;
            } else if (preference.getKey().equals("sector")) {
                Intent i = new Intent(getContext(), MapSector.class);
                i.setAction("none");
                i.putExtra("locationId", locationId);
                startActivityForResult(i, 8);
                return true;
            } else if (preference.getKey().equals("widgets_placeholder2")) {
                Intent i = new Intent(activity, MainFragmentActivity.class);
                i.setAction("none");
                i.putExtra("class", WidgetListFragment.class);
                i.putExtra("className", WidgetListFragment.class.getName());
                i.putExtra("locationId", locationId);
                startActivityForResult(i, 11);
                return true;
            } else if (preference.getKey().equals("palette_placeholder2")) {
                HowToMapFragment.showHowToMap((AppCompatActivity) getActivity());
                return true;
            } else if (preference.getKey().equals("config_display_more") ||
                    preference.getKey().equals("location_main_automaticSettings") ||
                    preference.getKey().equals("alarm_more")) {
                // Nested subtrees open as a new instance of this class with ARG_PREFERENCE_ROOT
                // set. That instance takes the fragment container's place, and the back stack
                // entry returns here on back. If instantiation fails, the error is logged and
                // false is returned.
                try {
                    Fragment fragment = getClass().newInstance();
                    Bundle args = new Bundle(1);
                    args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preference.getKey());
                    fragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(ViewIds.fragmentActivity, fragment)
                            .addToBackStack(null).commit();
                    return true;
                } catch (Exception e) {
                    ErrorReporter.getInstance().logError(e);
                }
            }
        }
        return false;
    }

    /**
     * Only code 1122 is acted on. Any other request code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1122: {
                syncLocationPermission(true);
                break;
            }
        }
    }

    /** Sets the automatic-location switch to the actual permission; askAgain may reopen its dialog. */
    private void syncLocationPermission(boolean askAgain) {
        // init runs before the grant check. The location service is rechecked only when permission
        // is held.
        Context context = getContext();
        LocationPermissions.init(context);
        boolean allowed = LocationPermissions.isGranted(context);
        if (allowed)
            LocationHelper.checkLocationService(context, "RainConfigureFragment.permission");

        // Only the permission-result path sets askAgain, and it shows the explanation again when
        // the platform says a rationale should be shown.
        if (askAgain && LocationPermissions.shouldShowRationale(getActivity())) {
            showLocationPermissionDialog();
        }

        // The switch and the enabled states follow the actual permission, whether or not the
        // dialog was shown. Both fields exist only on the root screen.
        automaticLocationPref.setChecked(allowed);
        setManualLocationEnabled(allowed);
    }
}
