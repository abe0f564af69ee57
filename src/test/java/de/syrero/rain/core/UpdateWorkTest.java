package de.syrero.rain.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import de.syrero.rain.core.util.AlarmDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.RadarServer;

/**
 * The update work of a location (what the widget provider enqueues): it fetches the result that the
 * radar stand-in computes from the test's frames, stores it and raises the location's alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateWorkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    RadarServer radar;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Stand.device(app);
        prefs = Stand.mainLocation(app);
        AlarmDatabase db = new AlarmDatabase(app, null);
        AlarmDatabase.Alarm alarm = db.addAlarm();
        alarm.name = "Test";
        alarm.intensityFrom = 10;
        db.save(alarm, true);
    }

    @After
    public void tearDown() {
        Stand.stop(radar);
    }

    /** Runs the update work of the main location as the widget provider enqueues it. */
    void update() {
        Data input = new Data.Builder().putString("locationId", null).putLong("now", System.currentTimeMillis()).build();
        WidgetUpdaterService worker = new WidgetUpdaterService(app, Stand.parameters(app, input, "update"));
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
    }

    @Test
    public void rainNearRaisesTheAlarm() throws Exception {
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);

        update();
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

        update();

        // the steps up to 720 ran, the installed version (1) is stored and the rain is checked
        assertTrue(prefs.getBoolean("merch_update", false));
        assertEquals(1, prefs.getInt("lastVersion", -1));
        assertEquals(100f, prefs.getFloat("proximityNew", 0), 0.01f);
    }

    @Test
    public void rainFarRaisesNoAlarm() throws Exception {
        radar = Stand.radar(tmp.getRoot(), Stand.LON + 10, Stand.LAT);

        update();
        Stand.runAlarms(app);

        assertEquals(0, prefs.getInt("state", -9));
        assertTrue(Stand.notifications(app).isEmpty());
    }
}
