/*
 * Tests location fixes and two system broadcast receivers under Robolectric. setUp runs AsyncTasks
 * inline, prepares the device through Stand, and accepts the privacy policy in the shared
 * preferences. tearDown stops any radar server a test started and clears the rain.server property.
 * The first test follows a fix from the LocationManager through CheckLocationService,
 * UpdateService and LocationService to the radar request. The other tests cover the stored fix
 * time, the work enqueued when connectivity returns, and the external storage receiver turning
 * itself off.
 */
package de.syrero.rain.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.syrero.android.core.location.CheckLocationService;
import de.syrero.rain.core.util.ConnectivityReceiver;
import de.syrero.rain.core.util.ExternalStorageReceiver;
import de.syrero.rain.core.util.Util;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.RadarServer;
import unnamed.LocationHelper;

/**
 * The location service that the rain check asks for a fix, and the system receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationAndReceiversTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    RadarServer radar;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work then runs on the calling thread, so its results are in place when the
        // call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Stand.device(app);
        // These are the preferences of instance -1, the same id that is passed to UpdateService as
        // widgetId below.
        prefs = Util.getPreferences(app, -1);
        prefs.edit().putBoolean("privacyPolicy", true).commit();
    }

    @After
    public void tearDown() {
        if (radar != null) {
            radar.stop();
        }
        // The property is cleared after every test, so a value set during one test does not reach
        // the next.
        System.clearProperty("rain.server");
    }

    @Test
    public void aFixOfTheLocationManagerIsStoredAndUsedByTheCheck() throws Exception {
        // The fix is half a degree away from Stand's place, so the coordinates asserted below can
        // only come from this fix.
        double lon = Stand.LON + 0.5, lat = Stand.LAT - 0.5;
        radar = Stand.radar(tmp.getRoot(), lon, lat);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // the newer location check stores the fix first, as text
        new CheckLocationService(app, Stand.parameters(app, Data.EMPTY, "check")).doWork();

        // the check asks the location service for a fix and waits for it
        Intent intent = new Intent(app, UpdateService.class).putExtra("widgetId", -1);
        UpdateService update = Robolectric.buildService(UpdateService.class, intent).create().get();
        update.onStart(intent, 1);
        // threads maps a widget id to its check thread; -1 matches the widgetId extra.
        Thread check = (Thread) update.threads.get(-1);
        Intent locate = null;
        // Polls up to 100 times at 100 ms each for the check to start LocationService. Each round
        // drains every recorded service start and keeps the matching one.
        for (int i = 0; i < 100 && locate == null; i++) {
            Thread.sleep(100);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(LocationService.class.getName())) {
                    locate = started;
                }
            }
        }
        // Robolectric only records the start intent, so the service is built and started by hand.
        LocationService location = Robolectric.buildService(LocationService.class, locate).create().get();
        location.onStart(locate, 1);
        // rain is the service's worker thread, or null when there is none; the test waits on it
        // for at most 30 s.
        Thread thread = location.rain;
        if (thread != null) {
            thread.join(30000);
        }

        // The default of 360 lies outside any valid degree, so a missing key fails. The tolerance
        // covers the float storage.
        assertEquals((float) lon, prefs.getFloat("longitude_actual", 360), 0.0001f);
        assertEquals((float) lat, prefs.getFloat("latitude_actual", 360), 0.0001f);

        // the stored fix wakes the waiting check
        for (int i = 0; i < 100 && check.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        check.join(60000);
        // The expected query uses the same float conversion as the stored coordinates, so the
        // digits match what the request carries.
        assertTrue(radar.requests.toString(), radar.requests.toString().contains("lon=" + (float) lon + "&lat=" + (float) lat));
        assertEquals(100f, prefs.getFloat("proximityNew", 0), 0.01f);
    }

    @Test
    public void theLocationCheckStoresTheSystemsNewestFixAsTheMainLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(Stand.LON);
        fix.setLatitude(Stand.LAT);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        new CheckLocationService(app, Stand.parameters(app, Data.EMPTY, "check")).doWork();

        // Index 0 holds longitude and index 1 latitude. The 1e-9 tolerance requires the full
        // double values to survive storage, unlike the float preferences in the first test.
        double[] xy = LocationHelper.queryCurrentLocation(app, null);
        assertEquals(Stand.LON, xy[0], 1e-9);
        assertEquals(Stand.LAT, xy[1], 1e-9);
    }

    @Test
    public void aRunThatFindsNoFixKeepsTheTimeOfTheStoredPosition() throws Exception {
        // The stored time is three hours before now; with no provider on and no last known fix,
        // the run must leave it as it is.
        long stored = System.currentTimeMillis() - 3 * 3600000L;
        prefs.edit().putFloat("longitude_actual", (float) Stand.LON).putFloat("latitude_actual", (float) Stand.LAT)
                .putLong("xytime_actual", stored).commit();
        // no provider is on and the system knows no fix
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent locate = new Intent("location", null, app, LocationService.class).putExtra("start", true);
        LocationService location = Robolectric.buildService(LocationService.class, locate).create().get();
        location.onStart(locate, 1);
        Thread thread = location.rain;
        if (thread != null) {
            thread.join(30000);
        }

        assertEquals(stored, prefs.getLong("xytime_actual", 0));
    }

    @Test
    public void connectivityBackSchedulesTheCheckOfTheOfflineInstance() throws Exception {
        // state -1, manual location and a stored new place describe the instance that the receiver
        // should reschedule.
        prefs.edit().putInt("state", -1).putBoolean("location_main_automatic", false)
                .putFloat("longitude_new", (float) Stand.LON).putFloat("latitude_new", (float) Stand.LAT).commit();
        // A connected Wi-Fi NetworkInfo is placed in the networkInfo extra of the legacy
        // connectivity broadcast.
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));

        new ConnectivityReceiver().onReceive(app, intent);

        // The work is looked up by the tag made of the package name and "_updateW_null"; exactly
        // one request, still enqueued, is expected.
        List<WorkInfo> update = WorkManager.getInstance(app).getWorkInfosByTag(app.getPackageName() + "_updateW_null").get();
        assertEquals(1, update.size());
        assertEquals(WorkInfo.State.ENQUEUED, update.get(0).getState());
    }

    @Test
    public void externalStorageReceiverTurnsItselfOffForAnAppOnInternalStorage() {
        // The app under test lacks the external storage flag here, so the receiver disables its
        // own component.
        new ExternalStorageReceiver().onReceive(app, new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, ExternalStorageReceiver.class)));
    }
}
