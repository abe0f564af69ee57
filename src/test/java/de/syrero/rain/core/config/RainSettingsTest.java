/*
 * Robolectric tests of the older settings screens, driven the way a user would drive them. Each
 * test builds the activity with Robolectric, clicks views by id or passes RoboMenuItem ids to the
 * menu handlers, and idles the main looper so posted fragment transactions and follow-up dialogs
 * appear. It then checks the result in the shared preferences held in prefs, in AlarmsDB rows, in
 * the next started activity or service, or in the fragment shown in a pane. Static helpers at the
 * end fake double taps and context menu items, read a map's core by reflection, and collect row
 * label texts for the label checks.
 */
package de.syrero.rain.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.syrero.rain.core.MainCore;
import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.Stand;
import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WebViewFragment;
import de.syrero.rain.core.widget.SimpleFragmentActivity;
import de.syrero.rain.osm.config.Map;
import de.syrero.rain.usa.MainMaps2;
import de.syrero.rain.usa.config.MapRadius;
import de.syrero.rain.usa.config.MapSector;
import unnamed.InAppBilling;
import unnamed.LocationHelper;
import unnamed.ViewIds;

import java.lang.reflect.Field;

/**
 * The older settings: the basic screen that the main screen's Settings item opens in this build,
 * the hub with its pages, the alarm list and editor, and the location, radius and sector maps.
 */
@RunWith(RobolectricTestRunner.class)
public class RainSettingsTest {

    /**
     * The preference store that the screens write and the asserts read; JUnit creates a new
     * instance for each test, so this is fetched again every time.
     */
    SharedPreferences prefs = Util.getPreferences(RuntimeEnvironment.getApplication(), -1);

    @Before
    public void workManager() {
        // switching the alarms off reschedules the widget updates; WorkManager outlives a test's application
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    @Test
    public void settingsItemOpensTheBasicScreen() throws Exception {
        // without ads (a purchase the test sets) the main screen runs the plain core, whose
        // Settings item opens the basic settings in this build
        LocationHelper.getPreferences(RuntimeEnvironment.getApplication(), null).edit().putBoolean(InAppBilling.PREFS_ + "remove_ads", true).commit();
        MainMaps2 main = Robolectric.buildActivity(MainMaps2.class).setup().get();
        // The field is declared on MainMaps2 itself, so getDeclaredField finds it whatever its
        // access; setAccessible lets get read it.
        Field core = MainMaps2.class.getDeclaredField("coreMain");
        core.setAccessible(true);
        ((MainCore) core.get(main)).onTopbarMenuClick(new RoboMenuItem(ViewIds.menu_settings));
        // Robolectric hands out the next started intent and removes it from its queue; building
        // the basic screen from that intent checks that it starts from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RainAlarmBasic.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(RainAlarmBasic.class, next).setup();
    }

    @Test
    public void basicControlsAreStoredOnOk() {
        ActivityController<RainAlarmBasic> controller = Robolectric.buildActivity(RainAlarmBasic.class).setup();
        RainAlarmBasic basic = controller.get();
        // On a normal-size screen the full-version row starts a VIEW intent; the large-screen test
        // shows the other branch.
        basic.findViewById(R.id.widgetTheme_full).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(basic).getNextStartedActivity().getAction());

        basic.findViewById(R.id.alarm_enabled).performClick();
        basic.findViewById(R.id.alarm_vibration).performClick();
        basic.findViewById(R.id.alarm_notification).performClick();
        basic.findViewById(R.id.config_zoom).performClick();
        basic.findViewById(R.id.alarm_sensitivity).performClick();
        // The sensitivity row opens a list dialog; item 1 is stored as the medium strength and
        // area, as the asserts on alarm 1 show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // Menu id 8 acts as OK; the lifecycle is then run to destroy so the asserts read what
        // stays stored after the screen is gone.
        basic.onOptionsItemSelected(new RoboMenuItem(8));
        controller.pause().stop().destroy();

        assertFalse(prefs.getBoolean("alarm", true));
        assertTrue(prefs.getBoolean("zoomButtons", false));
        // Columns are read by position, so these indexes follow the column order of the AlarmsDB
        // table; reordering its columns breaks these asserts.
        AlarmsDB db = new AlarmsDB(basic).open();
        Cursor one = db.get(1);
        one.moveToFirst();
        // the first alarm vibrates and the second notifies by default: both were switched off
        assertEquals(-1, one.getInt(12));
        assertEquals(RainAlarmBasic.STRENGTH_MEDIUM, one.getInt(7));
        assertEquals(RainAlarmBasic.AREA_MEDIUM, one.getFloat(9), 0);
        one.close();
        Cursor two = db.get(2);
        two.moveToFirst();
        assertEquals(0, two.getInt(13));
        two.close();
        db.close();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsTheStorePageAndTheWidgetPageBesideTheRows() {
        // With the large qualifier the screen has a right pane; the same row then loads the store
        // page into a WebViewFragment there and starts no activity.
        RainAlarmBasic basic = Robolectric.buildActivity(RainAlarmBasic.class).setup().get();
        basic.findViewById(R.id.widgetTheme_full).performClick();
        ShadowLooper.idleMainLooper();
        Fragment web = basic.getSupportFragmentManager().findFragmentById(R.id.alarmBasic_right);
        assertTrue(web instanceof WebViewFragment);
        assertEquals(basic.getString(Util.getFullUrl(basic)), shadowOf((WebView) web.getView()).getLastLoadedUrl());
        assertNull(shadowOf(basic).getNextStartedActivity());

        // The widget row replaces the web page in the same right pane with the widget settings
        // page.
        basic.findViewById(R.id.config_widget).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(basic.getSupportFragmentManager().findFragmentById(R.id.alarmBasic_right) instanceof RainConfigureWidgetFragment);
    }

    @Test
    public void manualLocationIsPickedOnTheOsmMap() {
        // Variant implementation 1 makes the manual-location row start the OSM Map picker, as the
        // asserted class name shows.
        MyVariant.getInstance(RuntimeEnvironment.getApplication()).setImpl(1);
        ActivityController<RainAlarmBasic> controller = Robolectric.buildActivity(RainAlarmBasic.class).setup();
        RainAlarmBasic basic = controller.get();
        basic.findViewById(R.id.config_manualLocation).performClick();
        // Started for a result; the same intent is passed to receiveResult later so the result is
        // routed back to this request.
        Intent pick = shadowOf(basic).getNextStartedActivityForResult().intent;
        assertEquals(Map.class.getName(), pick.getComponent().getClassName());

        // visible() attaches the map's window so its views get a size; the tap point is the
        // holder's center, taken from its width and height.
        ActivityController<Map> mapController = Robolectric.buildActivity(Map.class, pick).setup().visible();
        Map map = mapController.get();
        View holder = map.findViewById(R.id.mapmapmap);
        doubleTap(((android.view.ViewGroup) holder).getChildAt(0), holder.getWidth() / 2f, holder.getHeight() / 2f);
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // 360 is outside any latitude, so a result without the extra fails the range check below.
        float latitude = result.getFloatExtra("latitude_new", 360);
        assertTrue(latitude > -85 && latitude < 85);

        // Delivers the map's answer to the basic screen as if the picker had returned, then OK and
        // pause store it; the stored float must equal the sent one exactly.
        shadowOf(basic).receiveResult(pick, Activity.RESULT_OK, result);
        basic.onOptionsItemSelected(new RoboMenuItem(8));
        controller.pause();
        assertTrue(prefs.getBoolean("manualLocation", false));
        assertEquals(latitude, prefs.getFloat("latitude_new", 360), 0);
    }

    @Test
    public void networkLocationReplacesTheManualOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The network provider is switched on first; the test starts from network off and manual
        // on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        prefs.edit().putBoolean("networkLocation", false).putBoolean("manualLocation", true).commit();
        ActivityController<RainAlarmBasic> controller = Robolectric.buildActivity(RainAlarmBasic.class).setup();
        RainAlarmBasic basic = controller.get();
        basic.findViewById(R.id.config_networkLocation).performClick();
        basic.onOptionsItemSelected(new RoboMenuItem(8));
        controller.pause();
        // One click and OK turn network on and manual off, and also leave gpsLocation true.
        assertTrue(prefs.getBoolean("networkLocation", false));
        assertFalse(prefs.getBoolean("manualLocation", true));
        assertTrue(prefs.getBoolean("gpsLocation", false));
    }

    @Test
    public void radiusMapOpensAtAnAutomaticFix() throws Exception {
        // a fix as the newer location code stores it, as text
        prefs.edit().putBoolean("privacyPolicy", true).commit();
        // The fix is passed as longitude then latitude; the radius map's core must report the same
        // order, index 0 longitude and 1 latitude, within 0.001.
        LocationHelper.automaticLocationChanged(RuntimeEnvironment.getApplication(), new double[] { Stand.LON, Stand.LAT }, System.currentTimeMillis(), 10, 0, 0);
        ActivityController<MapRadius> controller = Robolectric.buildActivity(MapRadius.class).setup();
        double[] center = ((MapRadiusCore) core(controller.get())).getCurrentLocation();
        assertEquals(Stand.LON, center[0], 0.001);
        assertEquals(Stand.LAT, center[1], 0.001);
        controller.pause().stop().destroy();
    }

    @Test
    public void radiusAndSectorMapsOpenAtAManualPlaceStoredAsText() throws Exception {
        // the basic screen's manual choice, then a place picked in the newer settings
        Stand.mainLocation(RuntimeEnvironment.getApplication()).edit().putBoolean("gpsLocation", false).putBoolean("networkLocation", false).commit();
        ActivityController<MapRadius> radius = Robolectric.buildActivity(MapRadius.class).setup();
        ActivityController<MapSector> sector = Robolectric.buildActivity(MapSector.class).setup();
        // Both maps are checked with the same loop and tolerance, and both controllers are torn
        // down afterwards.
        for (double[] center : new double[][] { ((MapRadiusCore) core(radius.get())).getCurrentLocation(), ((MapSectorCore) core(sector.get())).getCurrentLocation() }) {
            assertEquals(Stand.LON, center[0], 0.001);
            assertEquals(Stand.LAT, center[1], 0.001);
        }
        radius.pause().stop().destroy();
        sector.pause().stop().destroy();
    }

    /** The core of an OSM settings map, whose field the usa map inherits. */
    static Object core(Activity map) throws ReflectiveOperationException {
        // getDeclaredField does not search superclasses, so the lookup starts at the superclass
        // that declares the field, one level above the map's own class.
        Field core = map.getClass().getSuperclass().getDeclaredField("coreMain");
        core.setAccessible(true);
        return core.get(map);
    }

    static void doubleTap(View view, float x, float y) {
        // Two down/up pairs share the gesture start t: the first down at t and up at t+20, the
        // second down at t+100 and up at t+120, all at the same point; idling afterwards runs
        // whatever the tap handling posted.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 20, MotionEvent.ACTION_UP, x, y, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hubShowsItsPagesAndTheAdvancedPageSwitchesTheMapEngine() {
        RainConfigure hub = Robolectric.buildActivity(RainConfigure.class).setup().get();
        ActionBar bar = hub.getSupportActionBar();
        Class<?>[] pages = { RainConfigureLocationFragment.class, RainConfigureDisplayFragment.class, RainConfigureAdvancedFragment.class, RainConfigureWidgetFragment.class };
        // Tabs 0 to 3 must show the four page classes in this order in the single fragment
        // container.
        for (int i = 0; i < pages.length; i++) {
            bar.selectTab(bar.getTabAt(i));
            ShadowLooper.idleMainLooper();
            assertEquals(pages[i], hub.getSupportFragmentManager().findFragmentById(R.id.fragmentActivity).getClass());
        }

        // The map engine is read first so the switch is checked relative to whatever it was: 1 -
        // impl turns 0 into 1 and 1 into 0, which holds only for those two values.
        int impl = prefs.getInt("mapsImpl", 0);
        bar.selectTab(bar.getTabAt(2));
        ShadowLooper.idleMainLooper();
        hub.findViewById(R.id.config_osm).performClick();
        // Leaving through the home item is what stores the switched engine, as the assert right
        // after it shows.
        hub.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(1 - impl, prefs.getInt("mapsImpl", 0));

        // Menu id 4 leads from the hub to the alarm list.
        hub.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals(RainAlarms.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hubPagesStoreTheirControlsAndReset() {
        RainConfigure hub = Robolectric.buildActivity(RainConfigure.class).setup().get();
        // Idling first lets the first page's fragment appear before its row is clicked; that row
        // is stored at once, with no OK.
        ShadowLooper.idleMainLooper();
        hub.findViewById(R.id.config_locationByApp).performClick();
        assertTrue(prefs.getBoolean("locationByApp", false));

        ActionBar bar = hub.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        ShadowLooper.idleMainLooper();
        // Page 1 is the display page, whose show-radius switch is set before the transparency
        // picker.
        hub.findViewById(R.id.config_showRadius).performClick();
        // the page's picker dialog opens through the hub
        hub.findViewById(R.id.config_transparency).performClick();
        AlertDialog transparency = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) transparency.findViewById(R.id.picker)).setValue(30);
        // The picker value 30 is stored on the dialog's positive button.
        transparency.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(prefs.getBoolean("showRadius", false));
        assertEquals(30, prefs.getInt("transparency", -1));

        // Menu id 3 resets: the show-radius key is removed and transparency goes back to the
        // variant's default.
        hub.onOptionsItemSelected(new RoboMenuItem(3));
        assertFalse(prefs.contains("showRadius"));
        assertEquals(MyVariant.getInstance(hub).getDefaultTransparency(), prefs.getInt("transparency", -1));
    }

    @Test
    public void alarmIsAddedEditedTestedAndDeleted() {
        RainAlarms alarms = Robolectric.buildActivity(RainAlarms.class).setup().get();
        AlarmsDB db = new AlarmsDB(alarms).open();
        // without an id the editor pane opens for a new alarm
        RainAlarmFragment editor = (RainAlarmFragment) alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_right);
        editor.getView().findViewById(R.id.alarm_notification).performClick();
        // Menu id 5 saves; four rows afterwards and three after the delete below mean three alarms
        // existed before, and the new one is the last row.
        editor.onOptionsItemSelected(new RoboMenuItem(5));
        Cursor all = db.getAll(-1);
        assertEquals(4, all.getCount());
        all.moveToLast();
        long id = all.getLong(0);
        assertEquals(1, all.getInt(13));
        all.close();

        // Reopening an id replaces the editor fragment, so it is looked up again after idling; the
        // click on enabled then saves a 0 in column 2.
        alarms.open(id);
        ShadowLooper.idleMainLooper();
        editor = (RainAlarmFragment) alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_right);
        editor.getView().findViewById(R.id.alarm_enabled).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(5));
        Cursor edited = db.get(id);
        edited.moveToFirst();
        assertEquals(0, edited.getInt(2));
        edited.close();

        alarms.open(id);
        ShadowLooper.idleMainLooper();
        editor = (RainAlarmFragment) alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_right);
        // the spoken test once the speech data check passes
        editor.onActivityResult(20174, android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        Intent test = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RainAlarmFragment.SPEECH_URI_STRING, test.getStringExtra("soundUri"));

        // Menu id 6 deletes the shown alarm.
        editor.onOptionsItemSelected(new RoboMenuItem(6));
        assertEquals(3, db.getAll(-1).getCount());
        db.close();
    }

    @Test
    public void basicTimeWindowSoundAndUnitsAreStoredOnOk() {
        ActivityController<RainAlarmBasic> controller = Robolectric.buildActivity(RainAlarmBasic.class).setup();
        RainAlarmBasic basic = controller.get();
        // the start time picker leads to the end time picker
        basic.findViewById(R.id.alarm_time).performClick();
        // Each confirm is followed by idling, so the end picker exists before getLatestDialog
        // fetches it.
        setTime((TimePickerDialog) ShadowDialog.getLatestDialog(), 8, 30);
        setTime((TimePickerDialog) ShadowDialog.getLatestDialog(), 20, 0);
        basic.findViewById(R.id.alarm_sound).performClick();
        // The opposite of the current units is chosen, which assumes they are 0 or 1; that index
        // is clicked in the list.
        int units = 1 - prefs.getInt("units", Util.getDefaultUnits());
        basic.findViewById(R.id.config_units).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(units);
        basic.onOptionsItemSelected(new RoboMenuItem(8));
        controller.pause();

        assertEquals(units, prefs.getInt("units", -1));
        AlarmsDB db = new AlarmsDB(basic).open();
        Cursor one = db.get(1);
        one.moveToFirst();
        assertEquals("08:30", one.getString(3));
        assertEquals("20:00", one.getString(4));
        one.close();
        Cursor two = db.get(2);
        two.moveToFirst();
        assertEquals("android.resource://" + basic.getPackageName() + "/" + R.raw.rainandthunder2, two.getString(11));
        two.close();
        db.close();
    }

    static void setTime(TimePickerDialog dialog, int hour, int minute) {
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alarmListOpensAndDeletesFromItsContextMenu() {
        Intent first = new Intent(RuntimeEnvironment.getApplication(), RainAlarms.class).putExtra(RainAlarms.KEY_ID, 1L);
        // KEY_ID 1 opens the list with alarm 1 in the editor pane.
        RainAlarms alarms = Robolectric.buildActivity(RainAlarms.class, first).setup().get();
        RainAlarmsFragment list = (RainAlarmsFragment) alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_left);
        // Context item 5 on row 2 opens alarm 2: the activity's intent now carries id 2 and the
        // editor pane is filled.
        list.onContextItemSelected(contextItem(5, 2));
        ShadowLooper.idleMainLooper();
        assertEquals(2, alarms.getIntent().getLongExtra(RainAlarms.KEY_ID, -1));
        assertNotNull(alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_right));

        // deleting the alarm that the editor shows closes the editor
        list.onContextItemSelected(contextItem(6, 2));
        ShadowLooper.idleMainLooper();
        assertNull(alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_right));
        AlarmsDB db = new AlarmsDB(alarms).open();
        // Two rows remain and row 2 returns no cursor rows.
        assertEquals(2, db.getAll(-1).getCount());
        assertEquals(0, db.get(2).getCount());
        db.close();
    }

    static RoboMenuItem contextItem(int itemId, long rowId) {
        // Fakes a list's long press: the menu info carries the given row id, with no target view
        // and position 0.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    @Test
    public void alarmEditorStoresProximitySoundVibrationAndColour() {
        Intent first = new Intent(RuntimeEnvironment.getApplication(), RainAlarms.class).putExtra(RainAlarms.KEY_ID, 1L);
        RainAlarms alarms = Robolectric.buildActivity(RainAlarms.class, first).setup().get();
        RainAlarmFragment editor = (RainAlarmFragment) alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_right);
        View view = editor.getView();
        // the start of the range leads to its end, which starts one above it
        view.findViewById(R.id.alarm_proximity).performClick();
        AlertDialog from = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) from.findViewById(R.id.picker)).setValue(20);
        // Confirming 20 opens the end picker, which is confirmed unchanged, so columns 5 and 6
        // hold 20 and 21.
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view.findViewById(R.id.alarm_sound).performClick();
        // Sound item 0 stores the rainandthunder2 resource URI, and vibration item 3 is stored as
        // 4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        view.findViewById(R.id.alarm_vibration).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ((android.widget.Spinner) view.findViewById(R.id.alarm_notificationColorSpinner)).setSelection(1);
        // A spinner reports its selection through a posted callback, so the looper is idled before
        // saving.
        ShadowLooper.idleMainLooper();
        editor.onOptionsItemSelected(new RoboMenuItem(5));

        AlarmsDB db = new AlarmsDB(alarms).open();
        Cursor one = db.get(1);
        one.moveToFirst();
        assertEquals(20, one.getFloat(5), 0);
        assertEquals(21, one.getFloat(6), 0);
        assertEquals("android.resource://" + alarms.getPackageName() + "/" + R.raw.rainandthunder2, one.getString(11));
        assertEquals(4, one.getInt(12));
        // The colour column is looked up by name, not by position.
        assertEquals(RainAlarmFragment.NOTIFICATION_COLORS[1], one.getInt(one.getColumnIndex(AlarmsDB.KEY_ALARMS_NOTIFICATION_COLOR)));
        one.close();
        db.close();
    }

    @Test
    public void widgetPageOpensFromTheBasicScreenAndStoresItsChoices() {
        Application app = RuntimeEnvironment.getApplication();
        // A widget of the app's provider is created before the basic screen opens.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(RainAppWidgetProvider.class, R.layout.rain_appwidget_holo_dark);
        RainAlarmBasic basic = Robolectric.buildActivity(RainAlarmBasic.class).setup().get();
        basic.findViewById(R.id.config_widget).performClick();
        // On a normal-size screen the widget row starts SimpleFragmentActivity, which holds the
        // widget page under the tag Main.
        Intent intent = shadowOf(basic).getNextStartedActivity();
        SimpleFragmentActivity host = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("Main") instanceof RainConfigureWidgetFragment);
        // The no-rain switch is stored at once; the theme row then starts the WidgetTheme
        // activity.
        host.findViewById(R.id.config_widgetNoRain).performClick();
        assertTrue(prefs.getBoolean("widgetNoRain", false));
        host.findViewById(R.id.config_widgetTheme).performClick();
        assertEquals(WidgetTheme.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hubRowsShowTheirLabels() {
        RainConfigure hub = Robolectric.buildActivity(RainConfigure.class).setup().get();
        // The decor view holds whichever page is shown, so each tab switch is followed by idling
        // and a label check on the same root.
        View screen = hub.getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        labelled(screen, R.id.config_locationByApp, R.string.config_locationByApp, R.id.config_gpsLocation, R.string.config_gpsLocation,
                R.id.config_networkLocation, R.string.config_networkLocation, R.id.config_manualLocation, R.string.config_location_manual);
        ActionBar bar = hub.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        ShadowLooper.idleMainLooper();
        labelled(screen, R.id.config_timeAgo, R.string.config_timeAgo, R.id.config_animationInterval, R.string.config_animationLength,
                R.id.config_animationRate, R.string.config_animationRate, R.id.config_transparency, R.string.config_transparency,
                R.id.config_showRadius, R.string.config_showRadius, R.id.config_zoom, R.string.config_zoomButtons);
        bar.selectTab(bar.getTabAt(2));
        ShadowLooper.idleMainLooper();
        labelled(screen, R.id.config_background, R.string.config_backgroundPolicy, R.id.config_wifi, R.string.config_wifiPolicy,
                R.id.config_ignoreAirplane, R.string.config_ignoreAirplane, R.id.config_ignoreSystemBackground, R.string.config_ignoreSystemBackground,
                R.id.config_intervalDynamic, R.string.config_intervalDynamic, R.id.config_osm, R.string.map_none);
        bar.selectTab(bar.getTabAt(3));
        ShadowLooper.idleMainLooper();
        labelled(screen, R.id.config_widgetNoRain, R.string.config_widgetNoRain);
        // The full-version row's texts, check box left out, must equal the app_name_plus string
        // exactly, not just start with it.
        assertEquals(hub.getString(R.string.app_name_plus), texts(hub.findViewById(R.id.widgetTheme_full)));
    }

    @Test
    public void basicRowsShowTheirLabels() {
        RainAlarmBasic basic = Robolectric.buildActivity(RainAlarmBasic.class).setup().get();
        // Pairs of row id and label string for the basic screen, checked with the same prefix
        // rule.
        labelled(basic.getWindow().getDecorView(), R.id.alarm_enabled, R.string.app_alarm, R.id.alarm_time, R.string.config_alarm_startEnd,
                R.id.alarm_sound, R.string.alarm_sound_variants, R.id.alarm_notification, R.string.notification,
                R.id.config_intervalDynamic, R.string.config_intervalDynamic, R.id.config_networkLocation, R.string.config_networkLocation,
                R.id.config_manualLocation, R.string.config_location_manual, R.id.config_zoom, R.string.config_zoomButtons,
                R.id.beta_enabledCB, R.string.config_beta);
    }

    @Test
    public void alarmEditorRowsShowTheirLabels() {
        RainAlarms alarms = Robolectric.buildActivity(RainAlarms.class).setup().get();
        labelled(alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_right).getView(), R.id.alarm_enabled, R.string.app_alarm,
                R.id.alarm_time, R.string.config_alarm_startEnd, R.id.alarm_sound, R.string.alarm_sound_variants,
                R.id.alarm_notification, R.string.notification);
    }

    /** Each row (a check box stands for its row) begins with its label: pairs of view id and string id. */
    static void labelled(View screen, int... rowsAndLabels) {
        // Even indexes hold view ids and odd ones string ids; an odd-length list throws at i + 1.
        for (int i = 0; i < rowsAndLabels.length; i += 2) {
            View row = screen.findViewById(rowsAndLabels[i]);
            // A check box row is read through its parent so the label beside the box is included.
            String texts = texts(row instanceof CompoundButton ? (View) row.getParent() : row);
            String label = screen.getContext().getString(rowsAndLabels[i + 1]);
            // startsWith lets a summary follow the label; the message shows label and texts
            // together when it fails.
            assertTrue(label + " / " + texts, texts.startsWith(label));
        }
    }

    /** The texts of a row's labels, in order (without its check box). */
    static String texts(View row) {
        // CompoundButton extends TextView, so it is tested inside this branch and gives an empty
        // string, leaving box captions out.
        if (row instanceof TextView) {
            return row instanceof CompoundButton ? "" : ((TextView) row).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        // Children are joined depth-first without separators, e.g. texts Alarm and On give
        // AlarmOn; views that are neither text nor groups add nothing.
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) row).getChildAt(i)));
        }
        return texts.toString();
    }
}
