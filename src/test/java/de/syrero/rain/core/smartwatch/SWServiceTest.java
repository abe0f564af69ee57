/*
 * Runs the SmartWatch extension against HostProvider, which is registered under the Registration
 * authority so that every content-resolver call from the service lands in one in-memory SQLite
 * database. installHost chains host, device and display rows through their returned ids. start
 * passes an intent through SWReceiver and builds SWService from the intent the receiver started.
 * lastShown decodes the newest DISPLAY_DATA broadcast. Each test starts its own radar server in
 * setUp and stops it in tearDown. The tests cover registration rows, alarm forwarding to the
 * watch, map rendering, a late headset result, and the targets of the preference screen's items.
 */
package de.syrero.rain.core.smartwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;

import org.robolectric.RuntimeEnvironment;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import de.syrero.rain.core.Stand;
import de.syrero.rain.core.Help;
import de.syrero.rain.core.R;
import de.syrero.rain.core.config.RainAlarmBasic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.RadarServer;

@RunWith(RobolectricTestRunner.class)
public class SWServiceTest {
    /**
     * Prefix of the control API broadcast actions; the tests append START_REQUEST, START, RESUME,
     * DISPLAY_DATA and VIBRATE to it.
     */
    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";

    /** The host app's registration provider, as a test double: one SQLite table per path. */
    public static class HostProvider extends ContentProvider {
        /**
         * Held per provider instance, so each test's provider starts with empty tables.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that disappears with the instance.
            db = SQLiteDatabase.create(null);
            for (String table : new String[] { "extension(packageName)", "registration(extensionId INTEGER, hostAppPackageName)",
                    "host_application(packageName)", "device(hostAppId INTEGER)", "display(deviceId INTEGER, width, height)" }) {
                // Prepends an _id key to each column list, so "extension(packageName)" becomes
                // "extension(_id INTEGER PRIMARY KEY, packageName)". The table names must equal
                // the last path segment of the matching Registration URI, because every method
                // below picks its table that way.
                db.execSQL("CREATE TABLE " + table.replace("(", "(_id INTEGER PRIMARY KEY, "));
            }
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Adds any column the service writes that the schema lacks, such as
            // configurationActivity or controlApiVersion. Added columns have no declared type.
            for (String key : values.keySet()) {
                try {
                    db.execSQL("ALTER TABLE " + uri.getLastPathSegment() + " ADD COLUMN " + key);
                } catch (SQLException e) {
                    // already there
                }
            }
            // db.insert returns the new row id, so installHost can chain ids with
            // ContentUris.parseId.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Grouping and having are not supported; the URI only chooses the table.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(uri.getLastPathSegment(), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getLastPathSegment(), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private Application app;
    private HostProvider host;
    private int width;
    private int height;
    private RadarServer radar;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under the Registration authority, so resolver inserts and queries
        // from both the helpers and SWService reach it.
        host = Robolectric.setupContentProvider(HostProvider.class, Registration.AUTHORITY);
        // The SmartWatch 2 control size goes into the display row, and the rendered bitmaps are
        // checked against it.
        width = app.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
        height = app.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
        radar = Stand.radar();
    }

    @After
    public void tearDown() {
        Stand.stop(radar);
    }

    /** A SmartWatch 2 host with one device and its display. */
    private void installHost() {
        // Each row's id feeds the next: the host row id becomes the device's hostAppId, and the
        // device row id becomes the display's deviceId.
        long hostId = ContentUris.parseId(insert(Registration.HostApp.URI, "packageName", SWService.SW2));
        long deviceId = ContentUris.parseId(insert(Registration.Device.URI, "hostAppId", hostId));
        ContentValues display = new ContentValues();
        display.put("deviceId", deviceId);
        display.put("width", width);
        display.put("height", height);
        // The display row is inserted directly rather than through insert, so width and height
        // keep their numeric types.
        app.getContentResolver().insert(Registration.Display.URI, display);
    }

    private Uri insert(Uri uri, String key, Object value) {
        ContentValues values = new ContentValues();
        // Every value goes in as text; for hostId 1 the column receives "1", and the INTEGER
        // columns declared in the schema convert it back to 1.
        values.put(key, String.valueOf(value));
        return app.getContentResolver().insert(uri, values);
    }

    private ServiceController<SWService> start(Intent intent) {
        // The receiver is invoked directly; the service it starts is read back from the shadow
        // application instead of being run by the framework.
        new SWReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SWService.class.getName(), started.getComponent().getClassName());
        // Starts with startId 1; tests that reuse the controller pass 2, 3 and 4 for later
        // commands.
        return Robolectric.buildService(SWService.class, started).create().startCommand(0, 1);
    }

    private Bitmap lastShown() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts from newest to oldest, so the latest frame wins; it returns null
        // when no frame was ever sent.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((CONTROL + "DISPLAY_DATA").equals(broadcasts.get(i).getAction())) {
                byte[] png = broadcasts.get(i).getByteArrayExtra("data");
                return BitmapFactory.decodeByteArray(png, 0, png.length);
            }
        }
        return null;
    }

    @Test
    public void hostBroadcastRegistersTheExtensionWithEachHost() {
        assertFalse(SWService.isRegistered(app));
        installHost();

        start(new Intent(ExtensionService.ACTION_REGISTER_REQUEST));

        assertTrue(SWService.isRegistered(app));
        assertTrue(SWService.hasSmartWatch2(app));
        // Queries the provider object directly, bypassing the resolver and the service.
        try (Cursor extension = host.query(Registration.Extension.URI, null, null, null, null)) {
            assertTrue(extension.moveToFirst());
            assertEquals(SWPreferenceActivity.class.getName(),
                    extension.getString(extension.getColumnIndex("configurationActivity")));
            assertEquals(app.getPackageName(), extension.getString(extension.getColumnIndex("packageName")));
        }
        try (Cursor registration = host.query(Registration.ApiRegistration.URI, null, null, null, null)) {
            assertTrue(registration.moveToFirst());
            assertEquals(SWService.SW2, registration.getString(registration.getColumnIndex("hostAppPackageName")));
            // A controlApiVersion of 1 shows that the control API was registered for the
            // SmartWatch 2 host.
            assertEquals(1, registration.getInt(registration.getColumnIndex("controlApiVersion")));
            // the widget API is Plus-only
            assertEquals(0, registration.getInt(registration.getColumnIndex("widgetApiVersion")));
        }
    }

    @Test
    public void withoutHostNothingRegistersAndAlarmsGoNowhere() {
        // No host rows exist, so the register request finds no host to register with.
        ServiceController<SWService> service = start(new Intent(ExtensionService.ACTION_REGISTER_REQUEST));
        assertFalse(SWService.isRegistered(app));

        service.withIntent(new Intent(SWService.INTENT_ACTION_NOTIFICATION, null, app, SWService.class)
                .putExtra("notiTitle", "Rain")).startCommand(0, 2);

        // With no registration the alarm must not start a control, so no broadcast may carry the
        // control prefix.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            assertFalse(broadcast.getAction().startsWith(CONTROL));
        }
    }

    @Test
    public void alarmStartsTheControlWhichShowsTheNotification() {
        installHost();
        ServiceController<SWService> service = start(new Intent(ExtensionService.ACTION_REGISTER_REQUEST));

        // as AlarmService forwards an alarm
        service.withIntent(new Intent(SWService.INTENT_ACTION_NOTIFICATION, null, app, SWService.class)
                .putExtra("notiTitle", "Rain in 10 min").putExtra("notiText", "Strong rain").putExtra("vibPattern", 1))
                .startCommand(0, 2);
        // The last broadcast after the alarm is the request that asks the SmartWatch 2 host to
        // start the control.
        Intent request = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(CONTROL + "START_REQUEST", request.getAction());
        assertEquals(SWService.SW2, request.getPackage());

        // the host answers by starting and resuming the control
        service.withIntent(new Intent(CONTROL + "START").putExtra("aha_package_name", SWService.SW2)).startCommand(0, 3);
        service.withIntent(new Intent(CONTROL + "RESUME").putExtra("aha_package_name", SWService.SW2)).startCommand(0, 4);

        Bitmap shown = lastShown();
        assertNotNull(shown);
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
        Set<String> actions = new HashSet<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            actions.add(broadcast.getAction());
        }
        // VIBRATE may come before or after the frame, so all broadcast actions are collected
        // instead of checking one position.
        assertTrue(actions.contains(CONTROL + "VIBRATE"));
    }

    @Test
    public void mapControlRendersRadarFramesOfTheDisplaySize() throws Exception {
        // The control is built without the service, so only its own rendering and radar requests
        // are exercised.
        SWControl control = new SWControl(SWService.SW2, app, null, -1, width, height);
        control.onResume();

        Bitmap shown = null;
        // Polls at most 200 times with 50 ms sleeps, about 10 s, and idles the main looper each
        // round so work posted there runs.
        for (int i = 0; i < 200 && shown == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown = lastShown();
        }
        // Destroyed before the assertions, so the control is shut down even when one of them
        // fails.
        control.onDestroy();

        assertNotNull(shown);
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
        boolean rain = false;
        // Any request path starting with /rain/g2/z shows that rain tiles were fetched; on failure
        // the message lists every path requested.
        for (String path : radar.requests) {
            rain |= path.startsWith("/rain/g2/z");
        }
        assertTrue(radar.requests.toString(), rain);
        Set<Integer> colours = new HashSet<Integer>();
        // Samples every fourth pixel in both directions; more than two distinct colours rules out
        // a blank or single-colour frame.
        for (int x = 0; x < width; x += 4) {
            for (int y = 0; y < height; y += 4) {
                colours.add(shown.getPixel(x, y));
            }
        }
        assertTrue(colours.size() > 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headsetResultArrivingAfterDestroyIsDropped() {
        SWHSControl control = new SWHSControl(SWService.SW2, app, null, -1,
                app.getResources().getDimensionPixelSize(R.dimen.headset_pro_control_width),
                app.getResources().getDimensionPixelSize(R.dimen.headset_pro_control_height), null, null);
        control.onDestroy();

        // as the load thread delivers its result late
        control.show(-1, 0, 0, 0);
    }

    @Test
    public void preferenceItemsOpenHelpSettingsAndTheFullVersion() {
        // setup() runs the whole create, start and resume sequence, so the preferences already
        // exist.
        SWPreferenceActivity activity = Robolectric.buildActivity(SWPreferenceActivity.class).setup().get();

        click(activity, "help");
        assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "settings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(RainAlarmBasic.class.getName(), settings.getComponent().getClassName());
        // The default of 0 differs from the expected -1, so a missing extra fails the check.
        assertEquals(-1, settings.getIntExtra("widgetId", 0));
        click(activity, "pro");
        Intent pro = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        assertNotNull(pro.getData());
    }

    @SuppressWarnings("deprecation")
    private static void click(SWPreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // Calls the item's click listener directly rather than simulating a tap on the list row.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void notificationSwitchIsLabelledWithTheWatchAlarms() {
        SWPreferenceActivity activity = Robolectric.buildActivity(SWPreferenceActivity.class).setup().get();
        assertEquals(app.getString(R.string.sw_notification), activity.findPreference("notisettings").getTitle().toString());
    }
}
