package de.syrero.rain.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Vibrator;

import androidx.preference.Preference;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.config.Snooze;
import de.syrero.rain.core.util.AlarmDatabase;

import java.util.Collections;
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
import unnamed.AlarmFragment;
import unnamed.LocationHelper;
import unnamed.SettingsScreensTest;

/**
 * The update work of a location (what the widget provider enqueues): it fetches the result that the
 * radar stand-in computes from the test's frames, stores it and raises the location's alarm. Two
 * locations at the same place, the main one and "1", each with one alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateWorkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    SharedPreferences prefs1;
    RadarServer radar;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Stand.device(app);
        prefs = Stand.mainLocation(app);
        prefs.edit().putStringSet("locations", Collections.singleton("1")).commit();
        prefs1 = LocationHelper.getPreferences(app, "1");
        prefs1.edit().putString("name", "Second").putString("longitude_new", Double.toString(Stand.LON))
                .putString("latitude_new", Double.toString(Stand.LAT)).commit();
        alarm(null, 0, null);
        alarm("1", 0, null);
    }

    /** The location's alarm (added as the alarm list adds one): a notification, vibration and sound as given. */
    void alarm(String locationId, int vibration, String sound) {
        AlarmDatabase db = new AlarmDatabase(app, locationId);
        AlarmDatabase.Alarm alarm = db.getIds().length > 0 ? db.getAlarms()[0] : db.addAlarm();
        alarm.name = "Test";
        alarm.intensityFrom = 10;
        alarm.vibrationPattern = vibration;
        alarm.soundUri = sound;
        db.save(alarm, true);
    }

    @After
    public void tearDown() {
        Stand.stop(radar);
    }

    /** Runs the update work of the location as the widget provider enqueues it. */
    void update(String locationId) {
        Data input = new Data.Builder().putString("locationId", locationId).putLong("now", System.currentTimeMillis()).build();
        WidgetUpdaterService worker = new WidgetUpdaterService(app, Stand.parameters(app, input, "update"));
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
    }

    @Test
    public void rainNearRaisesTheAlarm() throws Exception {
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);

        update(null);
        Stand.runAlarms(app);

        assertEquals(0, prefs.getInt("state", -9));
        assertEquals(100f, prefs.getFloat("proximityNew", 0), 0.01f);
        assertEquals(1, Stand.notifications(app).size());
        // the channel of the location's alarm 1, which Android 8+ needs to show it
        assertEquals("0_1_0", Stand.notifications(app).get(0).getChannelId());
    }

    @Test
    public void locationStoredByAnOlderVersionIsMigratedAndChecked() throws Exception {
        prefs.edit().putInt("lastVersion", 500).commit();
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);

        update(null);

        // the steps up to 720 ran, the installed version (1) is stored and the rain is checked
        assertTrue(prefs.getBoolean("merch_update", false));
        assertEquals(1, prefs.getInt("lastVersion", -1));
        assertEquals(100f, prefs.getFloat("proximityNew", 0), 0.01f);
    }

    @Test
    public void periodicWorkOfARemovedLocationLeavesThatOfTheOthers() throws Exception {
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);
        WidgetUpdaterService.enqueuePeriodicUpdate(app, null);
        Data input = new Data.Builder().putString("locationId", "2").putLong("now", System.currentTimeMillis())
                .putBoolean("periodic", true).build();
        // WorkManager tags every work with its worker's class name
        new WidgetUpdaterService(app, Stand.parameters(app, input, WidgetUpdaterService.class.getName())).doWork();

        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork(app.getPackageName() + "_updateWP_null").get().get(0).getState());
    }

    @Test
    public void rainFarRaisesNoAlarm() throws Exception {
        radar = Stand.radar(tmp.getRoot(), Stand.LON + 10, Stand.LAT);

        update(null);
        Stand.runAlarms(app);

        assertEquals(0, prefs.getInt("state", -9));
        assertTrue(Stand.notifications(app).isEmpty());
    }

    /** Rain near both: the update work of each location and the alarms it starts. */
    List<Notification> rainNearBoth() throws Exception {
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);
        update(null);
        update("1");
        Stand.runAlarms(app);
        return Stand.notifications(app);
    }

    @Test
    public void alarmsOfTwoLocationsGiveTwoNotifications() throws Exception {
        List<Notification> shown = rainNearBoth();

        assertEquals(2, shown.size());
        assertEquals("0_1_0", shown.get(0).getChannelId());
        assertEquals("1_2_0", shown.get(1).getChannelId());
    }

    @Test
    public void alarmsOpenedOrAddedInTheEditorAlarmAtTheNextRain() throws Exception {
        // the editor as the alarm list opens it
        SettingsScreensTest.start(SettingsScreensTest.host(app, AlarmFragment.class, null, false).putExtra("alarmId", 1));
        MainFragmentActivity added = SettingsScreensTest.start(SettingsScreensTest.host(app, AlarmFragment.class, "1", true).putExtra("alarmId", 2));
        // its switch, which keeps the added alarm, pressed off and on again
        Preference enabled = SettingsScreensTest.shown(added).findPreference("enabled");
        enabled.performClick();
        enabled.performClick();

        assertEquals(2, rainNearBoth().size());
    }

    @Test
    public void snoozeOfTheSecondLocationLeavesTheMainOneAlarming() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Notification second = rainNearBoth().get(1);

        Robolectric.buildActivity(Snooze.class, shadowOf(second.actions[0].actionIntent).getSavedIntent()).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertFalse(prefs1.getBoolean("alarm", true));
        assertEquals(System.currentTimeMillis() + 2 * 3600000L, prefs1.getLong("alarmsDisabledTime", 0), 60000);
        assertTrue(prefs.getBoolean("alarm", true));
        assertFalse(prefs.contains("alarmsDisabledTime"));
        // its notification is closed, the main location's stays
        List<Notification> shown = Stand.notifications(app);
        assertEquals(1, shown.size());
        assertEquals("0_1_0", shown.get(0).getChannelId());
    }

    @Test
    public void snoozeEndsOnTime() throws Exception {
        prefs1.edit().putBoolean("alarm", false).putLong("alarmsDisabledTime", System.currentTimeMillis() - 1000).commit();
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);

        // the check after the end turns the alarms back on, the next one alarms
        update("1");
        update("1");
        Stand.runAlarms(app);

        assertTrue(prefs1.getBoolean("alarm", false));
        assertFalse(prefs1.contains("alarmsDisabledTime"));
        assertEquals(1, Stand.notifications(app).size());
    }

    @Test
    public void alarmsVibrateWithTheirPatterns() throws Exception {
        alarm(null, 3, null);
        alarm("1", 4, "content://settings/system/notification_sound");
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        // rain at the place itself: four pulses
        update(null);
        Stand.runAlarms(app);
        assertArrayEquals(new long[]{0, 50, 300, 50, 300, 50, 300, 50}, shadowOf(vibrator).getPattern());
        update("1");
        Stand.runAlarms(app);
        assertArrayEquals(new long[]{0, 200, 400, 200, 400, 200, 400, 200}, shadowOf(vibrator).getPattern());
    }
}
