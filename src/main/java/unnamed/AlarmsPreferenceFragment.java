/*
 * Shows one location's alarms as a list of preference entries and sends add, edit and reorder
 * actions to other screens. onCreatePreferences reads the location id from the launching intent,
 * points the preference manager at that location's preferences file, opens the alarm store and
 * builds the list through loadAlarmScreens. Tapping an entry or the add menu item launches
 * AlarmFragment inside MainFragmentActivity with request code 2. A RESULT_OK reply, or a callback
 * from the reorder dialog, rebuilds the list. The reorder menu item is enabled only while more
 * than one alarm exists, and this is checked again on every rebuild.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.R;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.Utils;

@SuppressWarnings("deprecation")
public class AlarmsPreferenceFragment extends BasePreferenceFragment implements AppConstants, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback, AlarmsReorderDialogFragment.OnAlarmsChangedListener {

    public Analytics analytics;

    public AlarmsPreferenceFragment() {
    }

    /**
     * Stays null unless the launching intent carries a "locationId" extra. It is passed unchanged
     * to the preferences-name lookup, to AlarmDatabase and to every intent this fragment starts.
     */
    public String locationId = null;

    public SimpleFragmentActivity activity;

    public AlarmDatabase locationStore;

    /**
     * Snapshot taken by the last loadAlarmScreens call. Its order gives the "1.", "2." numbering,
     * and its length decides whether reordering is offered.
     */
    public AlarmDatabase.Alarm[] alarmLocations;

    public MenuItem addMenuItem;

    /**
     * Kept so loadAlarmScreens can switch it on or off after the list changes. It is null until
     * the menu has been created, which is why that method checks it.
     */
    public MenuItem reorderMenuItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Ids 11 and 10 are the values matched in onOptionsItemSelected, and orders 2 and 3 put
        // reorder before add. Reading alarmLocations.length here relies on loadAlarmScreens having
        // already filled the array.
        reorderMenuItem = menu.add(0, 11, 2, ResStrings.config_alarms_priority).setIcon(Utils.getTintedDrawable(getContext(),DrawableRes.ic_format_list_numbered_white_24dp));
        reorderMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        reorderMenuItem.setEnabled(alarmLocations.length > 1);

        addMenuItem = menu.add(0, 10, 3, ResStrings.settings_menu_add).setIcon(Utils.getTintedDrawable(getContext(), DrawableRes.baseline_add_24));
        addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both branches log a "menu" event whose item_id names the action. Only the add branch
        // consumes the event; the reorder branch falls through to super.
        if (itemId == 10) {
            Bundle params = new Bundle();
            params.putString("item_id", ("add"));
            analytics.logEvent("menu", params);
            startAddAlarm();
            return true;
        } else if (itemId == 11) {
            Bundle params = new Bundle();
            params.putString("item_id", ("priority"));
            analytics.logEvent("menu", params);
            androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
            AlarmsReorderDialogFragment locationsReorderDialogFragment = new AlarmsReorderDialogFragment();
            // Registering this fragment makes the dialog call onAlarmsChanged, which rebuilds the
            // numbered list in the new order.
            locationsReorderDialogFragment.setListener(this);
            locationsReorderDialogFragment.show(fm, "AlarmsReorderDialogFragment");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both startAddAlarm and onPreferenceStartScreen use request code 2, so an add or an edit
        // that returns OK reloads the list. Cancelled or other results leave it unchanged.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            loadAlarmScreens();
        }
    }

    @Override
    public void onAlarmsChanged() {
        loadAlarmScreens();
    }

    public void startAddAlarm() {
        Intent intent = new Intent(activity, MainFragmentActivity.class);
        intent.setAction("none");
        intent.putExtra("class", AlarmFragment.class);
        intent.putExtra("className", AlarmFragment.class.getName());
        intent.putExtra("locationId", locationId);
        intent.putExtra("add", true);

        // The record is created in the store before the editor opens, so its id can go into the
        // intent. The new entry appears once the list reloads on RESULT_OK.
        AlarmDatabase.Alarm alarm = locationStore.addAlarm();

        intent.putExtra("alarmId", alarm.id);
        // "from" tags where the launch came from: "new " plus the id here, and
        // "onPreferenceStartScreen " plus the id for edits.
        intent.putExtra("from", "new " + alarm.id);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        analytics = Analytics.getInstance(getContext());
        setHasOptionsMenu(true);

        activity = (SimpleFragmentActivity) getActivity();
        activity.setTitle(ResStrings.config_alarms);

        Intent intent = activity.getIntent();

        if (intent.hasExtra("locationId")) {
            locationId = intent.getStringExtra("locationId");
        }

        PreferenceManager pm = getPreferenceManager();
        // The location-specific preferences file must be selected before anything calls
        // getSharedPreferences, so that the "alarm" switch read in loadAlarmScreens belongs to
        // this location.
        pm.setSharedPreferencesName(LocationHelper.getPreferencesName(activity, locationId));

        locationStore = new AlarmDatabase(getContext(), locationId);

        loadAlarmScreens();
    }

    public void loadAlarmScreens() {
        final TypedValue value = new TypedValue();

        final Resources.Theme theme = getActivity().getTheme();
        // Resolves preferenceTheme from the activity theme. A missing theme (resource id 0) skips
        // the whole rebuild and only logs an error.
        theme.resolveAttribute(R.attr.preferenceTheme, value, true);

        int preferenceTheme = value.resourceId;
        if (preferenceTheme > 0) {
            Context styledContext = new ContextThemeWrapper(getActivity(), preferenceTheme);

            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // Master switch for the location. It defaults to true when the key has never been
            // written.
            boolean enabled = prefs.getBoolean("alarm", true);

            final PreferenceManager pm = getPreferenceManager();

            alarmLocations = locationStore.getAlarms();

            // A new root is built on every call and replaces the old one through
            // setPreferenceScreen, so repeated reloads do not pile up entries.
            PreferenceScreen root = pm.createPreferenceScreen(styledContext);
            for (int index = 0; index < alarmLocations.length; ++index) {
                AlarmDatabase.Alarm alarm = alarmLocations[index];
                PreferenceScreen ps = pm.createPreferenceScreen(styledContext);

                // The id is encoded in the key and parsed back in onPreferenceStartScreen; for
                // example, alarm id 7 gives "alarm_7".
                ps.setKey("alarm_" + (alarm.id));

                String name = alarm.name;
                if (name == null || name.trim().isEmpty()) {
                    name = getString(ResStrings.config_location_noname);
                }

                // Titles use 1-based positions. For example, a second alarm with a blank name
                // shows "2. " followed by the no-name string.
                ps.setTitle((index + 1) + ". " + name);

                ps.setIcon(DrawableRes.ic_mode_edit_white_24dp);

                // The enabled summary needs both the location switch and the alarm's own flag. If
                // either is false, the entry shows as disabled.
                if (enabled && alarm.enabled) {
                    ps.setSummary(ResStrings.config_alarm_enabled);
                } else {
                    ps.setSummary(ResStrings.config_alarm_disabled);
                }

                // Each nested screen gets one child keyed "placeholder". The screen is never
                // opened here, because onPreferenceStartScreen returns true and starts the editor
                // activity instead.
                Preference p = new Preference(styledContext);
                p.setKey("placeholder");
                ps.addPreference(p);

                root.addPreference(ps);
            }
            setPreferenceScreen(root);

            if (reorderMenuItem != null) {
                reorderMenuItem.setEnabled(alarmLocations.length > 1);
            }
        } else {
            ErrorLog.log("Must specify preferenceTheme in theme");
        }
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat preferenceFragmentCompat, Preference preference) {
        // Returning false leaves dialog display to the library's default handling.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
            PreferenceScreen pref) {

        Bundle params = new Bundle();
        // The key already begins with "alarm_", so the logged id doubles the prefix; for example,
        // key "alarm_7" logs "alarm_alarm_7".
        params.putString("item_id", ("alarm_" + pref.getKey()));
        analytics.logEvent("preferenceStart", params);

        if (pref.getKey() != null) {
            Intent intent = new Intent(activity, MainFragmentActivity.class);
            intent.setAction("none");
            intent.putExtra("class", AlarmFragment.class);
            intent.putExtra("className", AlarmFragment.class.getName());
            intent.putExtra("locationId", locationId);

            // Removes the prefix and parses the rest; for example, "alarm_12" gives 12. A key
            // without a numeric suffix throws NumberFormatException.
            int alarmId = Integer.parseInt(pref.getKey().substring("alarm_".length()));

            intent.putExtra("alarmId", alarmId);
            intent.putExtra("from", "onPreferenceStartScreen " + alarmId);
            startActivityForResult(intent, 2);
            return true;
        } else {
            return false;
        }
    }

}
