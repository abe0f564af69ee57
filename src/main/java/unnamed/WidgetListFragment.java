/*
 * Lists one entry per widget id from AlarmScheduler, titled by AlarmScheduler, and rebuilds that
 * list each time the screen resumes. Tapping an entry starts MainFragmentActivity showing
 * WidgetConfigFragment for that widget. The widget id travels as the entry's key, which
 * onPreferenceStartScreen parses back.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import de.syrero.android.core.widget.MainFragmentActivity;

/**
 * The home screen widgets, each opening its configuration.
 */
public class WidgetListFragment extends BasePreferenceFragment implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getActivity().setTitle(R.string.config_widget);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        // Building the list here rather than in onCreatePreferences refreshes it on every return,
        // so added or removed widgets and changed titles appear.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
        for (int widgetId : AlarmScheduler.getAppWidgetIds(context)) {
            PreferenceScreen ps = getPreferenceManager().createPreferenceScreen(context);
            ps.setKey(Integer.toString(widgetId));
            ps.setTitle(AlarmScheduler.getWidgetTitle(context, widgetId));
            // A screen without a child is not opened, so the click would not arrive.
            ps.addPreference(new Preference(context));
            root.addPreference(ps);
        }
        setPreferenceScreen(root);
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returning this makes the preference framework send nested-screen clicks to
        // onPreferenceStartScreen below.
        return this;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
        intent.setAction("none");
        intent.putExtra("class", WidgetConfigFragment.class);
        intent.putExtra("className", WidgetConfigFragment.class.getName());
        // The key set in onResume is the decimal widget id, so parseInt recovers it; a non-numeric
        // key would throw NumberFormatException.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(pref.getKey()));
        startActivity(intent);
        return true;
    }
}
