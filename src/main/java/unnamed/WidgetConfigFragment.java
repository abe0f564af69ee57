/*
 * Builds the preference screen that configures one app widget. onCreatePreferences reads the
 * widget id from the launching intent and presets the activity result to canceled. It points the
 * preferences at a named shared preferences file and adds one theme preference keyed "widget_"
 * plus the id. When that preference requests a dialog, onPreferenceDisplayDialog logs an analytics
 * event and shows WidgetThemeDialogFragment targeting this fragment, and onResume refreshes the
 * preference.
 */
package unnamed;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.rain.core.config.WidgetThemeDialogPreference;

public class WidgetConfigFragment extends BasePreferenceFragment implements AppConstants, PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    /**
     * Stays -1 when the intent has no id, making the preference key "widget_-1".
     */
    public int widgetId = -1;
    public SimpleFragmentActivity activity;

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The cast requires the host activity to be a SimpleFragmentActivity, or it throws
        // ClassCastException.
        activity = (SimpleFragmentActivity) getActivity();

        activity.setTitle(StringRes.config_widget);

        Intent intent = activity.getIntent();
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }

        // Set early, so a result of canceled is already in place if the activity finishes without
        // another result.
        activity.setResult(Activity.RESULT_CANCELED);

        // Must come before the preference is added, so it reads and stores its value in this named
        // file.
        getPreferenceManager().setSharedPreferencesName(LocationHelper.getPreferencesName(activity, null));

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);

        Preference pref = new WidgetThemeDialogPreference(activity, "widget_" + widgetId);
        pref.setTitle(AlarmScheduler.getWidgetTitle(getContext(), widgetId));
        pref.setIcon(DrawableResources.ic_mode_edit_white_24dp);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Rejects changes once the fragment is detached, so no value is stored then;
                // otherwise every change is accepted.
                if (!isAdded()) {
                    return false;
                }

                return true;
            }
        });
        root.addPreference(pref);

        setPreferenceScreen(root);
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        String key = pref.getKey();

        Analytics analytics = Analytics.getInstance(getContext());
        Bundle event = new Bundle();
        event.putString("item_id", "widget_theme");
        // Logged for every dialog request, even when the key is null and false is returned.
        analytics.logEvent("dialog", event);

        if (key != null) {
            String locationId = LocationHelper.getLocationId(getContext(), widgetId);

            WidgetThemeDialogFragment f = new WidgetThemeDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            args.putString("locationId", locationId);
            args.putInt("realWidgetId", widgetId);
            // The dialog also receives the widget id, the location id and closeActivity set to
            // true.
            args.putBoolean("closeActivity", true);
            f.setArguments(args);
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // false leaves nested screen navigation to the default handling.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Depends on onCreatePreferences having added a WidgetThemeDialogPreference under the same
        // widgetId. Refreshing on each resume shows changes made while the fragment was paused.
        Preference pref = findPreference("widget_" + widgetId);

        ((WidgetThemeDialogPreference) pref).refresh();
    }
}
