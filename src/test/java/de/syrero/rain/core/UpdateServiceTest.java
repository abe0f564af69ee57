/*
 * Checks the periodic rain check of the app-wide instance (id -1) against a local radar server.
 * setUp makes AsyncTasks run inline and prepares the device. It then stores accepted privacy,
 * location providers off and fixed coordinates, and leaves exactly one alarm. check() starts
 * UpdateService, waits for its worker thread, runs the AlarmService starts it requested and
 * returns the notifications. Each test places the shower, sets an alarm window or snoozes, or
 * points at an unreachable server, then asserts on requests, preferences and notifications.
 */
package de.syrero.rain.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;

import de.syrero.android.core.util.NotifyUtil;
import de.syrero.rain.core.config.Snooze;
import de.syrero.rain.core.util.AlarmsDB;
import de.syrero.rain.core.util.ConnectivityReceiver;
import de.syrero.rain.core.util.Util;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.RadarServer;

/**
 * The periodic rain check (UpdateService) of the app-wide instance at a fixed location: it fetches
 * the result that the radar stand-in computes from the test's frames and raises the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    RadarServer radar;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Makes every AsyncTask body run on the calling thread, so work the service and Snooze
        // hand to AsyncTask is done before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Stand.device(app);
        // Instance id -1 selects the app-wide preferences that the assertions read.
        prefs = Util.getPreferences(app, -1);
        // Location providers off and float coordinates, the older form of the settings; the
        // newer-settings test removes the two flags.
        prefs.edit().putBoolean("privacyPolicy", true).putBoolean("gpsLocation", false)
                .putBoolean("networkLocation", false).putFloat("longitude_new", (float) Stand.LON)
                .putFloat("latitude_new", (float) Stand.LAT).commit();
        alarm(null, null);
    }

    /**
     * radar is null in the offline test, yet the property that test set must still be cleared.
     */
    @After
    public void tearDown() {
        if (radar != null) {
            radar.stop();
        }
        System.clearProperty("rain.server");
    }

    /** The only alarm of the app-wide instance: a notification, in the window from..to (null: always). */
    void alarm(Calendar from, Calendar to) {
        // Deletes every alarm of instance -1 by its id in column 0 before inserting, so each test
        // has exactly one alarm.
        AlarmsDB db = new AlarmsDB(app);
        db.open();
        Cursor rows = db.getAll(-1);
        while (rows.moveToNext()) {
            db.delete(rows.getInt(0));
        }
        rows.close();
        db.insert("Test", true, from, to, -1, -1, -1, -1, -1, -1, null, 0, true, AlarmsDB.DEFAULT_NOTIFICATION_COLOR, -1);
        db.close();
    }

    /** Runs one check of the app-wide instance and the alarms it starts. */
    List<Notification> check() throws InterruptedException {
        Intent intent = new Intent(app, UpdateService.class).putExtra("widgetId", -1);
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().get();
        service.onStart(intent, 1);
        // The service keeps its threads by widget id; null means no check thread was started, so
        // nothing is joined.
        Thread thread = (Thread) service.threads.get(-1);
        if (thread != null) {
            thread.join(60000);
        }
        Stand.runAlarms(app);
        return Stand.notifications(app);
    }

    @Test
    public void rainNearRaisesTheAlarmWithSnooze() throws Exception {
        // Shower right at Washington: proximityNew becomes 100 and one notification is shown.
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);

        List<Notification> shown = check();

        // The request log proves the result was asked for at longitude -77.04.
        assertTrue(radar.requests.toString(), radar.requests.toString().contains("a=result&lon=-77.04"));
        assertEquals(0, prefs.getInt("state", -9));
        assertEquals(100f, prefs.getFloat("proximityNew", 0), 0.01f);
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // The first action of the notification opens Snooze.
        assertEquals(Snooze.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // an alarm of the older settings has no channel of its own: the general one
        assertEquals(NotifyUtil.GENERAL_CHANNEL, n.getChannelId());
    }

    @Test
    public void theManualPlaceOfTheNewerSettingsIsChecked() throws Exception {
        // With the flags gone, the location written by mainLocation is used, and the query must
        // still carry -77.04.
        prefs.edit().remove("gpsLocation").remove("networkLocation").commit();
        Stand.mainLocation(app);
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);

        check();

        assertTrue(radar.requests.toString(), radar.requests.toString().contains("a=result&lon=-77.04"));
        assertEquals(100f, prefs.getFloat("proximityNew", 0), 0.01f);
    }

    @Test
    public void rainFarRaisesNoAlarm() throws Exception {
        // Ten degrees east: no notification, state 0 and proximityNew 0.
        radar = Stand.radar(tmp.getRoot(), Stand.LON + 10, Stand.LAT);

        assertTrue(check().isEmpty());
        assertEquals(0, prefs.getInt("state", -9));
        assertEquals(0f, prefs.getFloat("proximityNew", -1), 0.01f);
    }

    @Test
    public void outsideTheAlarmsTimeWindowNoAlarm() throws Exception {
        // Window from one to two hours ahead, so the current time lies outside it.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.HOUR_OF_DAY, 1);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.HOUR_OF_DAY, 2);
        alarm(from, to);
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);

        assertTrue(check().isEmpty());
    }

    @Test
    public void offlineEnablesTheConnectivityReceiver() throws Exception {
        // Nothing listens on port 1, so the fetch fails: state becomes -1 and the connectivity
        // receiver is enabled to retry when the network returns.
        System.setProperty("rain.server", "http://localhost:1");
        ComponentName receiver = new ComponentName(app, ConnectivityReceiver.class);

        check();

        assertEquals(-1, prefs.getInt("state", -9));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void snoozeStopsTheAlarmsForItsSpan() throws Exception {
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);
        // Snooze shows a list dialog; item 0 is the two-hour span.
        Robolectric.buildActivity(Snooze.class, new Intent(app, Snooze.class)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);

        long until = prefs.getLong("alarmsDisabledTime", 0);
        assertFalse(prefs.getBoolean("alarm", true));
        // Two hours is 7,200,000 ms, checked to within one minute.
        assertEquals(System.currentTimeMillis() + 2 * 3600000L, until, 60000);
        assertTrue(check().isEmpty());

        // the span is over: the next check alarms again
        prefs.edit().putLong("alarmsDisabledTime", System.currentTimeMillis() - 1000).remove("time").commit();
        assertEquals(1, check().size());
    }

    @Test
    public void snoozeForAWeekEndsAtTheStartOfNextWeek() throws Exception {
        Robolectric.buildActivity(Snooze.class, new Intent(app, Snooze.class)).setup();
        // Item 3 is the week span.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(prefs.getLong("alarmsDisabledTime", 0));
        assertTrue(until.getTimeInMillis() > System.currentTimeMillis());
        // The span ends on the first day of the week of the default Calendar locale.
        assertEquals(until.getFirstDayOfWeek(), until.get(Calendar.DAY_OF_WEEK));
    }
}
