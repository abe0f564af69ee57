/*
 * Lists the saved locations as nested preference screens, one per location id, and opens a
 * location's settings in MainFragmentActivity when one is tapped or when the add item is chosen.
 * The list is rebuilt on every resume, and the add item's enabled state is refreshed at the same
 * time. Clicks on the nested screens come back through getCallbackFragment and
 * onPreferenceStartScreen.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import de.syrero.android.core.widget.MainFragmentActivity;

/**
 * The saved locations, each opening its settings; the menu adds one. Without the locations or
 * alarms unlock no more than two locations (the main one included) can be added, as on the map.
 */
public class LocationListFragment extends BasePreferenceFragment implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Null until the options menu is created, which is why loadLocations checks it before enabling
     * it.
     */
    public MenuItem addItem;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.config_location);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here shows names and locations changed or added in the settings screen after
        // returning from it.
        loadLocations();
    }

    public void loadLocations() {
        Context context = getContext();
        // A fresh root replaces the whole list each time instead of updating the old one.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
        for (String locationId : LocationHelper.getLocationIds(context)) {
            if (locationId != null) {
                PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(context);
                // The key carries the location id, which onPreferenceStartScreen reads to open the
                // right settings.
                ps.setKey(locationId);
                ps.setTitle(LocationHelper.getName(context, locationId));
                // A screen without a child is not opened, so the click would not arrive.
                ps.addPreference(new Preference(context));
                root.addPreference(ps);
            }
        }
        setPreferenceScreen(root);
        if (addItem != null) {
            addItem.setEnabled(canAdd(context));
        }
    }

    public static boolean canAdd(Context context) {
        // With neither unlock, one saved location gives 1 < 2, so adding is allowed; with two it
        // is refused.
        return ConnectivityUtil.isUnlocked(context, "locations") || ConnectivityUtil.isUnlocked(context, "alarms") || LocationHelper.getLocationIds(context).length < 2;
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returning this routes nested screen clicks to onPreferenceStartScreen below.
        return this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 10 is the value onOptionsItemSelected matches.
        addItem = menu.add(Menu.NONE, 10, Menu.NONE, R.string.settings_menu_add).setIcon(R.drawable.baseline_add_24);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addItem.setEnabled(canAdd(getContext()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 10) {
            // A fresh id from LocationHelper is opened with add set, so the settings screen treats
            // it as new.
            openLocation(LocationHelper.getNewId(getContext()), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        openLocation(pref.getKey(), false);
        // Returning true tells the preference library the click is handled, so it does not open
        // the empty nested screen itself.
        return true;
    }

    public void openLocation(String locationId, boolean add) {
        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
        intent.setAction("none");
        intent.putExtra("class", ShopAlarmsPreferenceFragment.class);
        // The fragment is passed both as a class and by its name, and the target activity reads
        // whichever it needs.
        intent.putExtra("className", ShopAlarmsPreferenceFragment.class.getName());
        intent.putExtra("locationId", locationId);
        intent.putExtra("add", add);
        startActivity(intent);
    }
}
