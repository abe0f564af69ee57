package de.syrero.rain.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import kotlin.coroutines.EmptyCoroutineContext;

import org.robolectric.Robolectric;

import de.syrero.rain.core.util.CachedLoader;
import stubs.server.RadarServer;
import unnamed.LocationHelper;

/**
 * Test helper: the radar stand-in with frames placed by the test, and the services the app starts
 * run as the system would.
 */
public final class Stand {
    /** Washington, inside the stand-in's providers. */
    public static final double LON = -77.04, LAT = 38.9;
    static final int SIZE = 2048;

    private Stand() {
    }

    /**
     * Writes the frames into dir: the providers of the stand-in and one rain scan with a small
     * shower at rainLon, rainLat (none with NaN). Returns the started radar server, which the
     * "rain.server" setting points at.
     */
    public static RadarServer radar(File dir, double rainLon, double rainLat) throws IOException {
        Files.copy(new File("stubs/server/frames/providers.json").toPath(), new File(dir, "providers.json").toPath());
        rain(dir, rainLon, rainLat);
        return radar(dir);
    }

    /** Starts the radar stand-in on the frames in dir and points the "rain.server" setting at it. */
    public static RadarServer radar(File dir) throws IOException {
        RadarServer radar = RadarServer.start(0, dir);
        System.setProperty("rain.server", radar.url());
        return radar;
    }

    /** The radar stand-in on its own frames, stubs/server/frames. */
    public static RadarServer radar() throws IOException {
        return radar(new File("stubs/server/frames"));
    }

    /** Stops the radar stand-in and clears the "rain.server" setting. */
    public static void stop(RadarServer radar) {
        radar.stop();
        System.clearProperty("rain.server");
    }

    /** A fresh tile cache: the loader is a singleton that outlives a test's application. */
    public static void freshCache() throws ReflectiveOperationException {
        Field instance = CachedLoader.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void rain(File dir, double rainLon, double rainLat) throws IOException {
        BufferedImage frame = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        if (!Double.isNaN(rainLon)) {
            int x = (int) ((rainLon + 180) / 360 * SIZE);
            double mercator = Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(rainLat) / 2)));
            int y = (int) ((180 - mercator) / 360 * SIZE);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    frame.setRGB(x + dx, y + dy, 0xc80000ff);
                }
            }
        }
        File file = new File(dir, "rain_0.png");
        ImageIO.write(frame, "png", file);
        file.setLastModified(System.currentTimeMillis() + 2000);
    }

    /**
     * The device as the app finds it: installed with a signing certificate (one that is not the
     * maker's: the app's own signature check fails), background data allowed (what Android has
     * answered since 4.0; Robolectric's default is false), WorkManager on its own threads and
     * Firebase started.
     */
    public static void device(Application app) throws PackageManager.NameNotFoundException {
        firebase();
        // the installed package itself, which keeps the manifest's components and their themes
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("0123456789abcdef")};
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        workManager(app);
    }

    /**
     * Firebase as the app's process starts it: through the init provider that the manifest names
     * (Robolectric starts no provider by itself), with the app of an earlier test of this JVM dropped.
     */
    public static void firebase() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /**
     * The main location fixed at Washington, the privacy policy accepted and this version and SDK
     * recorded, so that no upgrade step runs. Returns the global preferences.
     */
    public static SharedPreferences mainLocation(Application app) throws PackageManager.NameNotFoundException {
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        SharedPreferences prefs = LocationHelper.getPreferences(app, null);
        prefs.edit().putBoolean("privacyPolicy", true).putBoolean("location_main_automatic", false)
                .putString("longitude_new", Double.toString(LON)).putString("latitude_new", Double.toString(LAT))
                .putInt("lastVersion", version).putInt("lastSdk", android.os.Build.VERSION.SDK_INT).commit();
        return prefs;
    }

    /**
     * WorkManager of the test's application, with its own background threads and database (the one
     * an earlier test of this JVM started would keep that test's application and work).
     */
    public static void workManager(Context context) {
        workManager(context, new Configuration.Builder());
    }

    /** The same with the given configuration, e.g. an executor of the test's own for the workers. */
    public static void workManager(Context context, Configuration.Builder configuration) {
        try {
            Field earlier = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            earlier.setAccessible(true);
            earlier.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(context, configuration.setDefaultProcessName(context.getPackageName()).build());
    }

    /**
     * The parameters for running a worker of the app at once on this thread, as WorkManager would
     * run it (Robolectric's network is never validated, so work with a network constraint would
     * not start).
     */
    public static WorkerParameters parameters(Context context, Data input, String tag) {
        return new WorkerParameters(UUID.randomUUID(), input, Collections.singleton(tag),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, EmptyCoroutineContext.INSTANCE,
                WorkManagerImpl.getInstance(context).getWorkTaskExecutor(), WorkManagerImpl.getInstance(context).getConfiguration().getWorkerFactory(),
                null, null);
    }

    /**
     * Runs every AlarmService start that the app asked for, as the system would, until their
     * play threads end.
     */
    public static void runAlarms(Application app) throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AlarmService.class.getName())) {
                AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().get();
                service.onStart(intent, 1);
                Thread thread = (Thread) service.threads.get(intent.getIntExtra(AlarmService.KEY_ID, -1));
                if (thread != null) {
                    thread.join(30000);
                }
            }
        }
    }

    public static List<Notification> notifications(Application app) {
        return new ArrayList<>(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications());
    }
}
