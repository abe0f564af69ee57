package de.syrero.rain.core.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import org.json.JSONObject;

import de.syrero.rain.core.Stand;
import stubs.server.RadarServer;
import stubs.server.WeatherServer;
import unnamed.LocationHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The weather stand-in on this machine for a test, a manual location (Berlin) and the user's
 * units in the global preferences.
 */
public class WeatherStand {
    public static final String LATITUDE = "52.52", LONGITUDE = "13.40";
    public final RadarServer radar;

    public WeatherStand(Context context, String temperatureUnit, String windUnit) throws Exception {
        radar = Stand.radar();
        WeatherServer.attach(radar, new File("stubs/server/weather/forecast.txt"));
        // the app's work (widget updates, the main screen's jobs) runs on WorkManager's own threads,
        // a new one for this test's application
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context,
                new Configuration.Builder().setDefaultProcessName(context.getPackageName()).build()));
        SharedPreferences global = LocationHelper.getPreferences(context, null);
        global.edit().putBoolean("privacyPolicy", true).putBoolean("location_main_automatic", false)
                .putString("longitude_new", LONGITUDE).putString("latitude_new", LATITUDE)
                .putString("unitsTemperature", temperatureUnit).putString("unitsWind", windUnit).commit();
    }

    public void stop() {
        Stand.stop(radar);
    }

    /** The stand-in's answer that the app stored under key (the screen and the widget share it). */
    public static JSONObject stored(Context context, String key) throws Exception {
        return new JSONObject(LocationHelper.getPreferences(context, null).getString(key, null));
    }

    /**
     * Runs the main looper until the condition holds (the app's tasks work on their own threads),
     * at most about 30 s: long enough for one of the weather requests' 15-s pauses before a retry.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String fahrenheit(double celsius) {
        return Math.round((float) (celsius * 9 / 5 + 32)) + "°";
    }
}
