/*
 * Edits the settings of one saved location, stored in a SharedPreferences file picked in
 * onCreatePreferences from the "locationId" intent extra. One class serves two screens: the root
 * screen (rootKey null), with name, manual position, the alarm switch and a menu to restore
 * defaults or delete, and the "alarm_more" screen, which onPreferenceStartScreen opens by pushing
 * a new instance with that root key. Child activities are started with request codes, and
 * onActivityResult dispatches on them: 2 and 3 for the map picker, 8 for the sector picker, 9 for
 * the alarms list. A new location opens the map picker at once. Cancelling that picker wipes the
 * location's prefs and finishes the activity; accepting it adds the id to the shared "locations"
 * set.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.Utils;
import de.syrero.rain.usa.config.MapMaps;
import de.syrero.rain.usa.config.MapSector;

import java.util.HashSet;
import java.util.Set;

public class LocationSettingsFragment extends BasePreferenceFragment implements AppConstants, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback, CallbackFragmentProvider {

    /**
     * Keys cleared by the restore-defaults dialog, so later reads fall back to the defaults passed
     * in code, such as "alarm" reading true and "interval" reading 6.
     */
    public static final String[] defaultKeys = new String[] { "alarm", "intervalDynamicNew", "interval", "sectorFrom", "sectorTo", "volumeStream2" };

    /**
     * Set in onCreatePreferences; the listeners and onActivityResult use it, so they rely on that
     * method having run first.
     */
    public SimpleFragmentActivity activity;

    /**
     * Null on the root screen and "alarm_more" on the subscreen; it decides which preferences get
     * wired up and whether the options menu gets its items.
     */
    public String       rootKey     = null;

    /**
     * Taken from the intent extra in onCreatePreferences; stays null when the extra is absent and
     * is then passed on as null.
     */
    public String       locationId  = null;

    /**
     * True only when the intent asks to "add" and the stored name still equals the no-name string.
     * onActivityResult resets it after the first map-picker result, which switches the picker to
     * request code 2 and lets delete remove stored data.
     */
    public boolean      isNewLocation = false;

    /**
     * Assigned only on the "alarm_more" screen; the interval listeners read both fields through
     * these references.
     */
    public SwitchPreference intervalDynamicPref = null;
    public IntegerDialogPreference intervalPref = null;

    /**
     * Assigned only on the root screen; the request-3 branch of onActivityResult casts it to
     * EditTextPreference.
     */
    public Preference namePref = null;

    /**
     * Builds the restore-defaults dialog for id 99 and returns null for any other id or while the
     * fragment has no context. Each button and the cancel path log their own analytics item and
     * call removeDialog(99).
     */
    @Override
    public Dialog createDialog(int id) {

        if (getContext() == null) {
            return null;
        }

        switch (id) {
            // restore defaults
            case 99:
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());

                // On confirm, the prefs keys and the alarms are wiped in that order, then the
                // screen is rebuilt.
                builder.setMessage(StringRes.menu_default_dialog).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        final Analytics analytics = Analytics.getInstance(getContext());
                        final Bundle params = new Bundle();
                        params.putString("item_id", "defaults_yes");
                        analytics.logEvent("click", params);

                        final Context context = getContext();

                        // Editor on this location's own prefs file, the one set in
                        // onCreatePreferences.
                        final SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        for (String aKey : defaultKeys) {
                            editor.remove(aKey);
                        }
                        // These two alarm time keys are not in defaultKeys, so they are removed
                        // here separately.
                        editor.remove("alarmsEnabledTime");
                        editor.remove("alarmsDisabledTime");
                        editor.apply();

                        // Deletes every stored alarm for this location and then saves, so the
                        // alarm list starts empty.
                        final AlarmDatabase db = new AlarmDatabase(context, locationId);
                        for (int aKey : db.getIds()) {
                            db.delete(aKey);
                        }
                        db.save();

                        // Runs only after both the prefs and the alarm database have been written,
                        // with a string tag naming this caller.
                        AlarmState.update(context, locationId, "LocationFragment.defaults");

                        // removeDialog drops the activity's cached instance, so the next
                        // showDialog(99) calls the builder again. restartFragment then recreates
                        // the screen so it shows the reset values.
                        getActivity().removeDialog(99);

                        ((SimpleFragmentActivity) getActivity()).restartFragment();
                    }

                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        final Analytics analytics = Analytics.getInstance(getContext());
                        final Bundle params = new Bundle();
                        params.putString("item_id", "defaults_no");
                        analytics.logEvent("click", params);
                        getActivity().removeDialog(99);
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back press or an outside tap lands here, not in the negative button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        final Analytics analytics = Analytics.getInstance(getContext());
                        final Bundle params = new Bundle();
                        params.putString("item_id", "defaults_cancel");
                        analytics.logEvent("click", params);
                        getActivity().removeDialog(99);
                    }
                }).setTitle(StringRes.settings_menu_default).setIcon(DrawableResources.ic_settings_backup_restore_white_24dp);

                // Logged once each time the dialog is built, separately from the button events.
                final Analytics analytics = Analytics.getInstance(getContext());
                final Bundle params = new Bundle();
                params.putString("item_id", "defaults");
                analytics.logEvent("dialog", params);
                return builder.create();

            default:
                return null;
        }
    }

    /**
     * position holds longitude at index 0 and latitude at index 1; null passes no start point.
     * Request code 3 for a new location and 2 otherwise; onActivityResult handles both.
     */
    public void openMapPicker(boolean isNewLocation, double[] position) {
        final Intent intent = new Intent(activity, MapMaps.class);
        intent.setAction("none");
        intent.putExtra("locationId", locationId);

        if (position != null) {
            intent.putExtra("longitude_new", position[0]);
            intent.putExtra("latitude_new", position[1]);
        }

        startActivityForResult(intent, isNewLocation ? 3 : 2);
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Dispatches on the request codes used by openMapPicker (2/3), the sector picker (8) and the
     * alarms screen (9); any other code does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 3: map picker for a new location, 2: map picker for an existing one
            case 3:
            case 2:
                boolean returned = resultCode == Activity.RESULT_OK;

                final SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();

                // Only a new location (code 3) touches storage on the outcome: a cancel empties
                // its whole prefs file, and success registers the id globally.
                if (requestCode == 3) {
                    if (!returned) {
                        editor.clear();
                    } else {
                        // The global prefs are read with a null id. The stored set is copied into
                        // a new HashSet before it is written back, because SharedPreferences does
                        // not allow the returned set to be changed in place.
                        final SharedPreferences prefs = LocationHelper.getPreferences(activity, null);

                        final SharedPreferences.Editor editor2 = prefs.edit();

                        final Set<String> locations = prefs.getStringSet("locations", null);

                        final Set<String> locations2 = locations == null ? new HashSet<String>(1) : new HashSet<String>(locations);

                        locations2.add(locationId);
                        editor2.putStringSet("locations", locations2);

                        editor2.apply();
                    }
                    // Cleared on both outcomes, so later map picks use code 2 and delete treats
                    // the location as saved.
                    isNewLocation = false;
                }

                // The coordinates are stored as the strings the picker returned. The attribution
                // is nulled and the locality removed, and the manual-location summary is blanked
                // to match the null attribution it was shown from.
                if (returned && data != null) {
                    editor.putString("latitude_new", data.getStringExtra("latitude_new"));
                    editor.putString("longitude_new", data.getStringExtra("longitude_new"));

                    editor.putString("attribution", null);
                    LocationHelper.updateManualLocationTime(editor);
                    editor.remove("locality");

                    findPreference("location_manual").setSummary(null);

                    // A missing or blank name falls back to the no-name string; for example "  "
                    // trims to empty and becomes that string. The name then goes into the prefs,
                    // the name preference, its summary and the activity title.
                    if (requestCode == 3) {
                        String name = data.getStringExtra("name");

                        if (name == null || name.trim().isEmpty()) {
                            name = getString(StringRes.config_location_noname);
                        }

                        editor.putString("name", name);

                        editor.apply();

                        ((EditTextPreference) namePref).setText(name);

                        namePref.setSummary(name);

                        activity.setTitle(name);

                        // Saves the alarm database under the new id right after the location is
                        // accepted.
                        new AlarmDatabase(getContext(), locationId).save();

                        Utils.refreshWidgets(activity);
                    } else {
                        editor.apply();
                    }
                } else {
                    editor.apply();
                }

                // locationChanged runs only after the edits above have been applied. A cancelled
                // new location finishes the activity, its prefs having been cleared above.
                if (returned && data != null) {
                    LocationHelper.getInstance(activity).locationChanged(activity, locationId);
                } else if (requestCode == 3) {
                    activity.finish();
                }
                break;

            // sector picker
            case 8:
                // Equal bounds, including both missing and defaulting to 0, count as no sector and
                // remove both keys; for example from 90 to 90 removes them. The summary is
                // formatted from the returned values either way.
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        return;
                    }

                    final int from = data.getIntExtra("sectorFrom", 0);
                    final int to = data.getIntExtra("sectorTo", 0);
                    final SharedPreferences.Editor editor2 = getPreferenceManager().getSharedPreferences().edit();
                    if (from != to) {
                        editor2.putInt("sectorFrom", from);
                        editor2.putInt("sectorTo", to);
                    } else {
                        editor2.remove("sectorFrom");
                        editor2.remove("sectorTo");
                    }
                    editor2.apply();

                    findPreference("sector").setSummary(MapSector.format(getContext(), from, to));
                }
                break;

            // alarms screen
            case 9:
                // Runs whatever the alarms screen returned: it re-reads "alarm" (default true) and
                // resets the title and dialog title with the same mapping as onCreatePreferences.
                final DialogPreference pref = (DialogPreference) findPreference("alarm");
                final boolean isEnabled = getPreferenceManager().getSharedPreferences().getBoolean("alarm", true);
                if (isEnabled) {
                    pref.setTitle(StringRes.config_alarm_snoozeAll);
                    pref.setDialogTitle(StringRes.config_alarm_snoozeAll);
                    pref.setIcon(DrawableResources.notifications_paused_24dp);
                    pref.setDialogIcon(DrawableResources.notifications_paused_24dp);
                    SharedPreferences prefs = LocationHelper.getPreferences(getContext(), null);
                    // Without notification permission, counts 0, 1 and 2 ask for it directly and
                    // then increase the counter. From a count of 3 (the fourth return without
                    // permission) the app's system details page opens instead. Once permission is
                    // held the counter is removed, so a later denial starts again from 0.
                    if (!PermissionUtils.hasPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
                        int requestCount = prefs.getInt("notificationPermissionRequested2", 0);
                        if (requestCount > 2) {
                            Intent intent2 = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent2.setData(Uri.fromParts("package", getContext().getPackageName(),
                                    null));
                            startActivityForResult(intent2, 522111);
                            break;
                        } else {
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 522111);
                            prefs.edit().putInt("notificationPermissionRequested2", requestCount + 1).apply();
                        }
                    } else {
                        prefs.edit().remove("notificationPermissionRequested2").apply();
                    }
                } else {
                    pref.setTitle(StringRes.config_alarm_wakeAll);
                    pref.setDialogTitle(StringRes.config_alarm_wakeAll);
                    pref.setIcon(DrawableResources.notifications_paused_24dp);
                    pref.setDialogIcon(DrawableResources.notifications_paused_24dp);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Items are added only on the root screen; ids 3 and 6 are the ones onOptionsItemSelected
     * handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (rootKey == null) {
            menu.add(Menu.NONE, 3, 1, StringRes.settings_menu_default).setIcon(DrawableResources.ic_settings_backup_restore_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(Menu.NONE, 6, 2, StringRes.settings_menu_delete).setIcon(DrawableResources.ic_delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }
    }

    /**
     * Order matters: the prefs file name must be set before setPreferencesFromResource, so the
     * inflated preferences read and write this location's file.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.rootKey = rootKey;

        setHasOptionsMenu(true);

        activity = (SimpleFragmentActivity) getActivity();

        String name;

        final Intent intent = activity.getIntent();

        if(intent.hasExtra("locationId")) {
            locationId = intent.getStringExtra("locationId");
        }

        getPreferenceManager().setSharedPreferencesName(LocationHelper.getPreferencesName(activity, locationId));

        name = LocationHelper.getName(activity, locationId);

        activity.setTitle(name);

        // The name is compared with the no-name string to decide whether this is a location still
        // waiting for its first position.
        isNewLocation = intent.getBooleanExtra("add", false) && name.equals(getString(StringRes.config_location_noname));

        // Only existing locations get a refresh here.
        if (!isNewLocation) {
            Utils.refreshLocation(getContext(), locationId, false);
        }

        setPreferencesFromResource(XmlRes.preferences_location, rootKey);

        if (rootKey == null) {
            namePref = findPreference("name");
            // Updates the activity title and summary and, on API 26 and above, the shortcut label.
            // Returning true lets the new name be stored; returning false while detached rejects
            // it.
            namePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (!isAdded()) {
                        return false;
                    }

                    activity.setTitle((String) newValue);
                    preference.setSummary((String) newValue);

                    if (DeviceUtil.getSdkInt() >= Build.VERSION_CODES.O) {
                        DeviceUtil.updateShortcut(activity, locationId, (String) newValue);
                    }

                    return true;
                }

            });

            namePref.setSummary(name);

            // The manual-location summary shows the stored attribution; null leaves it empty.
            findPreference("location_manual").setSummary(getPreferenceManager().getSharedPreferences().getString("attribution", null));

            // The title comes from the stored "alarm" value (default true), using the same mapping
            // as the listener below and request code 9.
            final DialogPreference pref = (DialogPreference) findPreference("alarm");
            final boolean isEnabled = getPreferenceManager().getSharedPreferences().getBoolean("alarm", true);
            if (isEnabled) {
                pref.setTitle(StringRes.config_alarm_snoozeAll);
                pref.setDialogTitle(StringRes.config_alarm_snoozeAll);
                pref.setIcon(DrawableResources.notifications_paused_24dp);
                pref.setDialogIcon(DrawableResources.notifications_paused_24dp);
            } else {
                pref.setTitle(StringRes.config_alarm_wakeAll);
                pref.setDialogTitle(StringRes.config_alarm_wakeAll);
                pref.setIcon(DrawableResources.notifications_paused_24dp);
                pref.setDialogIcon(DrawableResources.notifications_paused_24dp);
            }
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (!isAdded()) {
                        return false;
                    }

                    final DialogPreference pref1 = (DialogPreference) preference;

                    // newValue is the switch's new Boolean, applied before it is stored.
                    if ((Boolean) newValue) {
                        pref1.setTitle(StringRes.config_alarm_snoozeAll);
                        pref1.setDialogTitle(StringRes.config_alarm_snoozeAll);
                        pref1.setIcon(DrawableResources.notifications_paused_24dp);
                        pref1.setDialogIcon(DrawableResources.notifications_paused_24dp);
                    } else {
                        pref1.setTitle(StringRes.config_alarm_wakeAll);
                        pref1.setDialogTitle(StringRes.config_alarm_wakeAll);
                        pref1.setIcon(DrawableResources.notifications_paused_24dp);
                        pref1.setDialogIcon(DrawableResources.notifications_paused_24dp);
                    }

                    return true;
                }
            });

            // Opens the picker at once for a new location, seeded with the current position when
            // one is returned.
            if (isNewLocation) {
                openMapPicker(true, LocationHelper.queryCurrentLocation(getContext(), null));
            }
        }

        // Wiring for the subscreen that onPreferenceStartScreen pushes with root key "alarm_more".
        if (rootKey != null && rootKey.equals("alarm_more")) {
            intervalPref = (IntegerDialogPreference) findPreference("interval");

            intervalDynamicPref = (SwitchPreference) findPreference("intervalDynamicNew");

            // The fixed interval is editable only while the dynamic switch is off.
            intervalPref.setEnabled(!intervalDynamicPref.isChecked());

            intervalPref.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_view_week_white_24dp));

            // The summary is the stored value times 5; for example 6 shows "30". The update call
            // runs before the value is stored.
            intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (!isAdded()) {
                        return false;
                    }

                    AlarmState.update(getContext(), locationId, "LocationFragment.interval");

                    final int value = (Integer) newValue;

                    intervalPref.setSummary(Integer.toString(value * 5));

                    return true;
                }
            });

            // With dynamic off, the summary starts from the stored interval, default 6, which
            // shows "30".
            if (!intervalDynamicPref.isChecked()) {
                intervalPref.setSummary(Integer.toString(getPreferenceManager().getSharedPreferences().getInt("interval", 6) * 5));
            }

            // Switching dynamic on forces the interval back to 6 in both the prefs and the
            // preference and hides its summary. Switching it off shows "30", which is 6 times 5,
            // the value written when dynamic was last switched on here.
            intervalDynamicPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (!isAdded()) {
                        return false;
                    }

                    final Boolean value = (Boolean) newValue;
                    intervalPref.setEnabled(!value);

                    if (value) {
                        final SharedPreferences.Editor editor2 = getPreferenceManager().getSharedPreferences().edit();
                        editor2.putInt("interval", 6);
                        editor2.apply();
                        intervalPref.setValue(6);
                        intervalPref.setSummary(null);
                    } else {
                        intervalPref.setSummary(Integer.toString(30));
                    }

                    AlarmState.update(getContext(), locationId, "LocationFragment.intervalDynamic");

                    return true;
                }
            });

            final Preference sector = findPreference("sector");
            // Missing bounds read as 0 for both and are formatted as they stand.
            int from = getPreferenceManager().getSharedPreferences().getInt("sectorFrom", 0);
            int to = getPreferenceManager().getSharedPreferences().getInt("sectorTo", 0);

            sector.setSummary(MapSector.format(getContext(), from, to));

            final Preference volumeStreamPref = findPreference("volumeStream2");
            // The value is a string index into volumeStream_entries, so "2" selects the third
            // entry. Every alarm of this location is then updated again with the new stream and
            // its other fields unchanged.
            volumeStreamPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    if (!isAdded()) {
                        return false;
                    }

                    final int volumeStream = Integer.parseInt((String) newValue);
                    final String entry = getResources().getStringArray(ArrayRes.volumeStream_entries)[volumeStream];

                    preference.setSummary(entry);

                    final AlarmDatabase db = new AlarmDatabase(activity, locationId);

                    for (int id : db.getIds()) {
                        final AlarmDatabase.Alarm al = db.getAlarm(id);

                        Utils.updateAlarm(activity, locationId, id, al.name, al.notificationType, al.notificationColor, al.soundUri, volumeStream, true);
                    }

                    return true;
                }

            });

            // The initial summary uses the same index lookup; a missing value "0" selects the
            // first entry.
            final String entry = getResources().getStringArray(ArrayRes.volumeStream_entries)[Integer
                    .parseInt(getPreferenceManager().getSharedPreferences().getString("volumeStream2", "0"))];

            volumeStreamPref.setSummary(entry);
        }
    }

    /**
     * Item 3 shows the restore-defaults dialog that createDialog builds for id 99. Item 6 deletes
     * the location and closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // restore defaults
            case 3: {
                final Analytics analytics = Analytics.getInstance(getContext());
                final Bundle params = new Bundle();
                params.putString("item_id", "defaults");
                analytics.logEvent("menu", params);
                getActivity().showDialog(99);
                return true;
            }

            // delete location
            case 6: {
                final Analytics analytics = Analytics.getInstance(getContext());
                final Bundle params = new Bundle();
                params.putString("item_id", "delete");
                analytics.logEvent("menu", params);

                // A new location is added to the "locations" set only after a confirmed map pick,
                // so in that state it is not removed; the activity finishes either way.
                if (!isNewLocation) {
                    LocationUtil.remove(getContext(), locationId);

                    Utils.refreshWidgets(activity);

                    DeviceUtil.deleteShortcut(activity, locationId);
                }

                activity.finish();

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the default dialogs for "alarm" and "interval" with custom ones shown under the
     * support library's own dialog tag; any other key returns false and keeps the default
     * handling.
     */
    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        final Analytics analytics = Analytics.getInstance(getContext());
        final Bundle params = new Bundle();
        params.putString("item_id", "location_" + pref.getKey());
        analytics.logEvent("dialog", params);
        if (pref.getKey().equals("alarm")) {
            final AlarmDialogFragment f = new AlarmDialogFragment();

            final Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            args.putString("locationId", locationId);
            f.setArguments(args);
            f.setTargetFragment(LocationSettingsFragment.this, 0);
            f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (pref.getKey().equals("interval")) {
            final IntensityDialog f = new IntensityDialog();

            final Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            // Interval dialog range 10 to 120 in steps of 10 with divisor 5.
            args.putInt("start", 10);
            args.putInt("end", 12 * 10);
            args.putInt("step", 10);
            args.putBoolean("from", true);
            args.putDouble("divisor", 5.);
            f.setArguments(args);
            f.setTargetFragment(LocationSettingsFragment.this, 0);
            f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return true;
        }

        return false;
    }

    /**
     * Logs the key and then routes it to an activity or subscreen; any key not listed, or a null
     * key, returns false and gets the default handling.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        final Analytics analytics = Analytics.getInstance(getContext());
        final Bundle params = new Bundle();
        params.putString("item_id", "location_" + pref.getKey());
        analytics.logEvent("preferenceStart", params);
        if (pref.getKey() != null) {
            if (pref.getKey().equals("location_manual")) {
                openMapPicker(isNewLocation, null);
                return true;
            } else if (pref.getKey().equals("alarms")) {
                final Intent intent = new Intent(activity, MainFragmentActivity.class);
                intent.setAction("none");
                intent.putExtra("class", AlarmsPreferenceFragment.class);
                intent.putExtra("className", AlarmsPreferenceFragment.class.getName());
                intent.putExtra("locationId", locationId);
                startActivityForResult(intent, 9);
                return true;
            } else if (pref.getKey().equals("sector")) {
                final Intent intent = new Intent(getContext(), MapSector.class);
                intent.setAction("none");
                intent.putExtra("locationId", locationId);
                startActivityForResult(intent, 8);
                return true;
            } else if (pref.getKey().equals("alarm_more")) {
                try {
                    // A fresh instance of the runtime class is built with ARG_PREFERENCE_ROOT set,
                    // so its onCreatePreferences receives rootKey "alarm_more". On failure the
                    // error is logged and false lets the default handling run.
                    final Fragment f = getClass().newInstance();
                    final Bundle bundle = new Bundle(1);
                    bundle.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
                    f.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentActivity, f).addToBackStack(null).commit();
                    return true;
                } catch (Exception e) {
                    ErrorReporter.getInstance().logError(e);
                    return false;
                }
            }
        }
        return false;
    }

}
