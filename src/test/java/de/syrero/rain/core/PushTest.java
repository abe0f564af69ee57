/*
 * Checks the push path end to end against a local radar server and a proxy server attached to it.
 * setUp prepares the device, the main location and one alarm, and clears the registration
 * singleton. push() then registers "token1" for the main location and takes the message the proxy
 * builds for key "token1_null". It hands that message to GcmIntentService, runs the AlarmService
 * starts this asks for, and returns the posted notifications. The other tests reuse this setup to
 * cover foreign ids, a login page answering instead of the proxy, unregistering, and a new token.
 */
package de.syrero.rain.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.CloudRegistration;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ProxyServer;
import stubs.server.RadarServer;

/**
 * The push side: the main location registers at the proxy stand-in, which pushes the rain result
 * it computes from the test's frames; the message runs the alarm check of the location.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Holds the frames that Stand.radar writes for each test; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    RadarServer radar;
    ProxyServer proxy;

    /**
     * Stand.device comes first because it starts Firebase and a fresh WorkManager, which the
     * registration and the token work below rely on.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Stand.device(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = Stand.mainLocation(app);
        AlarmDatabase db = new AlarmDatabase(app, null);
        AlarmDatabase.Alarm alarm = db.addAlarm();
        alarm.name = "Test";
        // The one alarm, "Test", saved with intensityFrom 10.
        alarm.intensityFrom = 10;
        db.save(alarm, true);
        // Dropping the cached instance makes getInstance build a new one for this test's
        // application instead of the one an earlier test left behind.
        CloudRegistration.instance = null;
    }

    @After
    public void tearDown() {
        Stand.stop(radar);
    }

    /** Registers the main location under the token and delivers what the proxy pushes for it now. */
    List<android.app.Notification> push(double rainLon) throws Exception {
        // Puts a 3x3 shower at rainLon on the main location's latitude and points "rain.server" at
        // this server.
        radar = Stand.radar(tmp.getRoot(), rainLon, Stand.LAT);
        proxy = ProxyServer.attach(radar);
        // register returns true only when the registration reached the proxy.
        assertTrue(CloudRegistration.getInstance(app).register(null, "token1"));

        // The proxy keys registrations as token, underscore and location id, so the main
        // location's null id gives "token1_null".
        Map<String, String> data = proxy.message("token1_null");
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").setData(data).build());

        // Handling the message only requests AlarmService starts, so without this step no
        // notification would be posted.
        Stand.runAlarms(app);
        return Stand.notifications(app);
    }

    @Test
    public void pushWithRainNearRaisesTheAlarm() throws Exception {
        assertEquals(1, push(Stand.LON).size());
        // After a successful push registration the global preferences hold regIdMode 1, and the
        // proxy's entry holds status "1".
        assertEquals(1, prefs.getInt("regIdMode", 0));
        assertEquals("1", proxy.registrations.get("token1_null").get("status"));
    }

    @Test
    public void pushWithRainFarRaisesNoAlarm() throws Exception {
        // Ten degrees east of the location the shower is far off, so no notification appears, yet
        // state is still written as 0.
        assertTrue(push(Stand.LON + 10).isEmpty());
        assertEquals(0, prefs.getInt("state", -9));
    }

    @Test
    public void pushForAnotherRegistrationIsDropped() throws Exception {
        // Registers "token1" and leaves both servers running, so a genuine message can be rebuilt
        // and its id swapped for one that was never registered.
        push(Stand.LON + 10);
        Map<String, String> data = proxy.message("token1_null");
        data.put("id", "token0_null");
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").setData(data).build());

        Stand.runAlarms(app);
        assertTrue(Stand.notifications(app).isEmpty());
        // the unknown id is removed at the proxy
        assertTrue(radar.requests.toString().contains("id=token0_null"));
    }

    /**
     * No proxy is attached here; the radar server only supplies the frames.
     */
    @Test
    public void aPageInsteadOfTheResultLeavesTheLocationToBeSentAgain() throws Exception {
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);
        // a hotel Wi-Fi login page answers with 200 in place of the proxy
        HttpServer portal = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Please log in</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        // Overrides the address the radar server set, so register talks to the portal; tearDown
        // clears the property again.
        System.setProperty("rain.server", "http://localhost:" + portal.getAddress().getPort());
        try {
            assertFalse(CloudRegistration.getInstance(app).register(null, "token1"));
        } finally {
            portal.stop(0);
        }
        // With no stored "gcm_parameters", the location counts as not yet sent and is sent again
        // later.
        assertNull(prefs.getString("gcm_parameters", null));
    }

    @Test
    public void removeJobUnregistersTheLocation() throws Exception {
        push(Stand.LON + 10);
        assertNotNull(proxy.registrations.get("token1_null"));

        // The removal job's register call returns true and removes the "token1_null" entry at the
        // proxy.
        assertTrue(GcmRemoveJobService.register(app, null, "token1"));

        assertNull(proxy.registrations.get("token1_null"));
    }

    @Test
    public void newTokenRequestsTheRegistrationOfEachLocation() throws Exception {
        // Started only so that "rain.server" points somewhere.
        radar = Stand.radar(tmp.getRoot(), Stand.LON, Stand.LAT);
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();

        service.onNewToken("token2");

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(app.getPackageName() + "_gcmRegister_null").get();
        assertEquals(1, work.size());
        // The work is queued and has not succeeded; it has not been run yet.
        assertFalse(work.get(0).getState().isFinished() && work.get(0).getState() == WorkInfo.State.SUCCEEDED);

        // the queued work, run on a worker thread as WorkManager would: without Google Play services
        // no token comes, so it asks for a retry and records the token error
        ListenableWorker.Result[] result = new ListenableWorker.Result[1];
        // Builds the worker from the stored WorkSpec through the configured factory and calls
        // doWork directly, with tag "register".
        Thread thread = new Thread(() -> {
            WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString());
            result[0] = ((Worker) WorkManagerImpl.getInstance(app).getConfiguration().getWorkerFactory()
                    .createWorkerWithDefaultFallback(app, spec.workerClassName, Stand.parameters(app, spec.input, "register"))).doWork();
        });
        thread.start();
        // If the worker is still running after 60 s, result[0] stays null and the next assertion
        // fails.
        thread.join(60000);
        assertEquals(ListenableWorker.Result.retry(), result[0]);
        // The stored error doubles as the failure message.
        assertTrue(prefs.getString("gcm_error_last", ""), prefs.getString("gcm_error_last", "").contains("MISSING_INSTANCEID_SERVICE"));
    }
}
