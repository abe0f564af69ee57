/*
 * Drives the settings fragments hosted in MainFragmentActivity under Robolectric. Each test starts
 * a host intent naming a fragment, clicks preference rows by key, and answers their dialogs or the
 * map activities they start for a result. It then checks what was written to SharedPreferences,
 * the AlarmDatabase or the widget preferences. The static helpers chain together: host builds the
 * intent, start creates the activity and idles the main looper, shown fetches the hosted
 * PreferenceFragmentCompat, click taps a row and returns any activity it started, and dialog and
 * ok handle preference dialogs. FedGeocoder replaces the system geocoder for the place search
 * test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.osm.Main;
import de.syrero.rain.usa.config.MapMaps;
import de.syrero.rain.usa.config.MapRadius;
import de.syrero.rain.usa.config.MapSector;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The newer settings: the preference screens that the main screen's settings entry opens in the
 * fragment host, locations, alarms and the locked (unpaid) rows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * This is Robolectric's application for the current test, which the screens' preferences and
     * databases are written against.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void workManager() {
        // switching the alarms off reschedules the widget updates; WorkManager outlives a test's application
        WorkManagerImpl.setDelegate(null);
        // WorkManager.initialize throws when an instance already exists, so clearing the delegate
        // first lets it run again for this test's application.
        WorkManager.initialize(context, new Configuration.Builder().build());
    }

    /**
     * Names the fragment twice, once as a class extra and once as its name; locationId may be
     * null, as most tests here pass it.
     */
    public static Intent host(Context context, Class<?> fragment, String locationId, boolean add) {
        Intent intent = new Intent(context, MainFragmentActivity.class);
        intent.putExtra("class", fragment);
        intent.putExtra("className", fragment.getName());
        intent.putExtra("locationId", locationId);
        intent.putExtra("add", add);
        return intent;
    }

    /**
     * setup runs create, start, resume and visibility; idling afterwards lets the fragment
     * transactions and other work posted by the host complete.
     */
    public static MainFragmentActivity start(Intent intent) {
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Casts whatever fragment sits in the host's container, so it fails if a non-preference
     * fragment is shown.
     */
    public static PreferenceFragmentCompat shown(MainFragmentActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentActivity);
    }

    /**
     * Returns the next activity the host started and removes it from Robolectric's queue; it
     * returns null when the row opened no activity, as for a dialog row.
     */
    static Intent click(MainFragmentActivity activity, String key) {
        Preference preference = shown(activity).findPreference(key);
        preference.performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * androidx shows preference dialogs under this fixed tag, so the lookup finds whichever one is
     * open.
     */
    static PreferenceDialogFragmentCompat dialogFragment(MainFragmentActivity activity) {
        return (PreferenceDialogFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
    }

    static AlertDialog dialog(MainFragmentActivity activity) {
        return (AlertDialog) dialogFragment(activity).getDialog();
    }

    /**
     * Pressing the positive button commits the dialog's value, and idling runs what the click
     * posted.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsEntryOpensEachScreen() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Menu item id 2 on the main screen starts the settings host.
        main.onOptionsItemSelected(new RoboMenuItem(2));
        MainFragmentActivity settings = start(shadowOf(main).getNextStartedActivity());
        assertTrue(shown(settings) instanceof SettingsFragment);

        Intent next = click(settings, "locations");
        assertEquals(LocationListFragment.class.getName(), next.getStringExtra("className"));
        start(next);
        next = click(settings, "alarms");
        assertEquals(AlarmsPreferenceFragment.class.getName(), next.getStringExtra("className"));
        start(next);
        next = click(settings, "widgets_placeholder2");
        assertEquals(WidgetListFragment.class.getName(), next.getStringExtra("className"));
        start(next);

        // This row opens a help fragment in the same activity instead of starting another
        // activity.
        click(settings, "palette_placeholder2");
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("howto_map"));

        // The nested screen replaces the shown fragment in place, so shown(settings) now carries
        // that key.
        click(settings, "config_display_more");
        assertEquals("config_display_more", shown(settings).getPreferenceScreen().getKey());
    }

    @Test
    public void preferencesWriteTheirKeys() {
        MainFragmentActivity settings = start(host(context, SettingsFragment.class, null, false));
        SharedPreferences prefs = LocationHelper.getPreferences(context, null);

        click(settings, "alarm");
        // Item 0 of this list switches alarms off, with a disabled time in the future.
        dialog(settings).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("alarm", true));
        assertTrue(prefs.getLong("alarmsDisabledTime", -1) > System.currentTimeMillis());

        // the fixed interval is a paid alarm option: the test sets the purchase
        prefs.edit().putBoolean(InAppBilling.PREFS_ + "alarms", true).commit();
        click(settings, "alarm_more");
        click(settings, "intervalDynamicNew");
        click(settings, "interval");
        ((IntensityDialog) dialogFragment(settings)).picker.setValue(5);
        ok(dialog(settings));
        // the picker shows 10, 20, ... minutes, stored in units of 5: 60 is 12
        assertEquals(12, prefs.getInt("interval", 0));
    }

    @Test
    public void locationIsAddedAndRenamed() {
        MainFragmentActivity list = start(host(context, LocationListFragment.class, null, false));
        // Menu item 10 adds a location and starts its settings with a new locationId and add set
        // to true.
        shown(list).onOptionsItemSelected(new RoboMenuItem(10));
        Intent add = shadowOf(list).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("add", false));

        MainFragmentActivity location = start(add);
        // A new location immediately asks for a place by starting an activity for a result; the
        // test answers with coordinates and a name.
        Intent pick = shadowOf(location).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().putExtra("latitude_new", "52.5").putExtra("longitude_new", "13.4").putExtra("name", "Berlin");
        shadowOf(location).receiveResult(pick, Activity.RESULT_OK, picked);
        String id = add.getStringExtra("locationId");
        // The main location keeps the null id, ahead of the added one.
        assertArrayEquals(new String[] { null, id }, LocationHelper.getLocationIds(context));
        assertEquals("Berlin", LocationHelper.getName(context, id));

        EditTextPreference name = shown(location).findPreference("name");
        // Calling the change listener and then setText is the same pair of steps the preference's
        // own dialog runs on OK, so the rename goes through the screen's listener.
        if (name.callChangeListener("Home")) {
            name.setText("Home");
        }
        assertEquals("Home", LocationHelper.getName(context, id));

        // the sector is a paid alarm option: the test sets the purchase
        LocationHelper.getPreferences(context, null).edit().putBoolean(InAppBilling.PREFS_ + "alarms", true).commit();
        // The same intent, now with add set to false, reopens the existing location's settings.
        MainFragmentActivity settings = start(add.putExtra("add", false));
        click(settings, "sector");
        Intent sector = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MapSector.class.getName(), sector.getComponent().getClassName());
        MapSector map = Robolectric.buildActivity(MapSector.class, sector).setup().get();
        // One press on this button changes the sector, so its two ends differ in the result sent
        // back.
        map.findViewById(R.id.config_sector_to_plus).performClick();
        shadowOf(settings).receiveResult(sector, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        SharedPreferences prefs = LocationHelper.getPreferences(context, id);
        assertTrue(prefs.getInt("sectorTo", 0) != prefs.getInt("sectorFrom", 0));
    }

    @Test
    public void alarmIsAddedReorderedEditedAndRemoved() {
        MainFragmentActivity alarms = start(host(context, AlarmsPreferenceFragment.class, null, false));
        // Menu item 10 adds an alarm and starts its editor with the new alarmId.
        shown(alarms).onOptionsItemSelected(new RoboMenuItem(10));
        Intent edit = shadowOf(alarms).getNextStartedActivity();
        int id = edit.getIntExtra("alarmId", -1);

        MainFragmentActivity editor = start(edit);
        SwitchPreference enabled = shown(editor).findPreference("enabled");
        enabled.performClick();
        // Switching the alarm on sets the editor's result to RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        click(editor, "weekdays");
        AlertDialog days = dialog(editor);
        // Clicking item 0 clears one day; 126 is all seven bits except the lowest.
        days.getListView().performItemClick(null, 0, 0);
        ok(days);
        AlarmDatabase store = new AlarmDatabase(context, null);
        assertEquals(126, store.getAlarm(id).days);

        // the time window: its switch, then the start
        shown(editor).findPreference("start_end").performClick();
        click(editor, "start");
        StartEndDialog start = (StartEndDialog) dialogFragment(editor);
        start.picker.setHour(8);
        start.picker.setMinute(30);
        ok(dialog(editor));
        // The start is stored as minutes of the day: 8 × 60 + 30 = 510.
        assertEquals(8 * 60 + 30, store.getAlarm(id).start);

        click(editor, "intensityFrom");
        ((IntensityDialog) dialogFragment(editor)).picker.setValue(4);
        ok(dialog(editor));
        // The picker's index 4 is stored as intensity 50.
        assertEquals(50, store.getAlarm(id).intensityFrom);

        // a second alarm, moved first
        int second = store.addAlarm().id;
        // The second alarm is added straight to the database, so the reorder dialog lists it after
        // the first.
        AlarmsReorderDialogFragment reorder = new AlarmsReorderDialogFragment();
        reorder.show(alarms.getSupportFragmentManager(), "reorder");
        ShadowLooper.idleMainLooper();
        AlertDialog order = (AlertDialog) reorder.getDialog();
        // Clicking the second row and confirming moves that alarm to the front of the stored
        // order.
        order.getListView().performItemClick(null, 1, 1);
        ok(order);
        assertEquals(second, store.getIds()[0]);

        click(editor, "radius");
        Intent radius = shadowOf(editor).getNextStartedActivityForResult().intent;
        MapRadius radiusMap = Robolectric.buildActivity(MapRadius.class, radius).setup().get();
        radiusMap.findViewById(R.id.config_radius_plus).performClick();
        shadowOf(editor).receiveResult(radius, Activity.RESULT_OK, shadowOf(radiusMap).getResultIntent());
        // A fresh Alarm carries the default radius, so one press of the plus button raises it by
        // exactly one.
        assertEquals(new AlarmDatabase.Alarm().radius + 1, store.getAlarm(id).radius, 0);

        // Menu item 11 starts the alarm service with action alarm_null and this alarmId.
        shown(editor).onOptionsItemSelected(new RoboMenuItem(11));
        Intent test = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("alarm_null", test.getAction());
        assertEquals(id, test.getIntExtra("alarmId", -1));

        // Menu item 15 opens the notification help fragment.
        shown(editor).onOptionsItemSelected(new RoboMenuItem(15));
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("howto_notification"));

        // Menu item 6 deletes an alarm, leaving one of the two.
        shown(editor).onOptionsItemSelected(new RoboMenuItem(6));
        assertEquals(1, store.getIds().length);
    }

    @Test
    public void lockedRowsShowTheirLock() {
        Intent intent = host(context, SettingsFragment.class, null, false);
        MainFragmentActivity settings = start(intent);
        click(settings, "config_display_more");
        PreferenceFragmentCompat display = shown(settings);
        // No purchase is stored in this test, so the display screen shows its buy row and disables
        // the animationLength row.
        assertNotNull(display.findPreference("buyDisplay"));
        assertFalse(display.findPreference("animationLength").isEnabled());
    }

    @Test
    public void widgetThemeIsChosenAndStored() {
        // Robolectric registers a widget with this provider and layout and returns its id; the
        // widget list keys each row by that id.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(RainAppWidgetProvider.class, R.layout.rain_appwidget_holo_dark);
        MainFragmentActivity list = start(host(context, WidgetListFragment.class, null, false));
        Intent next = click(list, Integer.toString(widgetId));
        assertEquals(WidgetConfigFragment.class.getName(), next.getStringExtra("className"));

        MainFragmentActivity config = start(next);
        // The row keyed "widget_" followed by the id opens the theme dialog.
        click(config, "widget_" + widgetId);
        AlertDialog dialog = dialog(config);
        Spinner background = dialog.findViewById(ViewIds.bg);
        // the other backgrounds are locked while unpaid
        assertFalse(((ArrayAdapter<?>) background.getAdapter()).isEnabled(1));
        // Selecting background 0, which differs from the lookup's default of 4, makes the stored
        // value visible in the check below.
        background.setSelection(0);
        ShadowLooper.idleMainLooper();
        ok(dialog);
        assertEquals(0, WidgetIdLookup.getPreferences(context, widgetId).getInt("widgetTheme_bg", 4));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result carries EXTRA_APPWIDGET_ID, as Android's widget configuration contract
        // requires.
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Each named row of the shown screen (its nested screens included) has a title. */
    static void titled(MainFragmentActivity activity, String... keys) {
        // findPreference also searches nested screens; a missing key makes the lookup return null
        // and the test fail with an error.
        for (String key : keys) {
            CharSequence title = shown(activity).findPreference(key).getTitle();
            assertTrue(key, title != null && title.length() > 0);
        }
    }

    /** The system's geocoder, fed by the test: it knows PLACE by its name. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * A single shared address; the place search test fills in its name and coordinates before
         * starting the map.
         */
        static final Address PLACE = new Address(Locale.GERMANY);

        @Implementation
        protected static boolean isPresent() {
            // Reporting the geocoder as present lets the search use it under Robolectric.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Only an exact match on the feature name returns PLACE; any other name gets an empty
            // list.
            return name.equals(PLACE.getFeatureName()) ? Collections.singletonList(PLACE) : Collections.emptyList();
        }
    }

    @Test
    public void settingsRowsShowTheirTitles() {
        // These keys come from several nested screens, all looked up from the top settings screen.
        titled(start(host(context, SettingsFragment.class, null, false)), "locationIntervalDynamic", "interval", "intervalDynamicNew", "sector",
                "theme", "animationLength", "dynamicAnimationRate", "animationRate", "animationSpeed", "transparency", "viewingDirection",
                "showRadius", "notificationStyle", "widgetNoRain");
    }

    @Test
    public void alarmEditorRowsShowTheirTitles() {
        MainFragmentActivity alarms = start(host(context, AlarmsPreferenceFragment.class, null, false));
        shown(alarms).onOptionsItemSelected(new RoboMenuItem(10));
        // Opens a new alarm's editor the same way alarmIsAddedReorderedEditedAndRemoved does, then
        // checks its rows.
        titled(start(shadowOf(alarms).getNextStartedActivity()), "start_end", "start", "end", "weekdays", "notification",
                "notificationColor", "sound", "override_dnd");
    }

    @Test
    @Config(shadows = FedGeocoder.class)
    public void placeIsSearchedAndChosenOnTheGoogleMap() {
        FedGeocoder.PLACE.setFeatureName("Berlin");
        FedGeocoder.PLACE.setLongitude(13.4);
        FedGeocoder.PLACE.setLatitude(52.5);
        // AsyncTasks now run on the calling thread, so the geocoder search finishes within the
        // editor action.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainFragmentActivity settings = start(host(context, SettingsFragment.class, null, false));
        // the automatic location switched off asks for the manual place
        Intent pick = click(settings, "location_main_automatic");
        assertEquals(MapMaps.class.getName(), pick.getComponent().getClassName());
        MapMaps map = Robolectric.buildActivity(MapMaps.class, pick).setup().windowFocusChanged(true).get();

        EditText search = map.findViewById(ViewIds.topbar_edit);
        search.setText("Nowhere");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        // "Nowhere" matches no address, so the field shows this error.
        assertEquals("No valid location: Not available", search.getError().toString());
        search.setText("Berlin");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        // Once Berlin is found, the done button returns the place and finishes the map.
        map.findViewById(ViewIds.doneB).performClick();
        assertTrue(map.isFinishing());

        shadowOf(settings).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The stored place reads back longitude first: 13.4, then 52.5.
        assertArrayEquals(new double[] { 13.4, 52.5 }, LocationHelper.queryCurrentLocation(context, null), 1e-9);
        // The switch stays off once a manual place is stored.
        assertFalse(LocationHelper.getPreferences(context, null).getBoolean("location_main_automatic", true));
    }
}
