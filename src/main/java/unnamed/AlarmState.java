package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import de.syrero.rain.core.WidgetUpdaterService;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.CloudRegistration;

import java.util.concurrent.TimeUnit;

/**
 * The rain-check state of a location. Its mode: 0 nothing to check, 1 alarms are on (switched on,
 * not snoozed, one alarm enabled), 2 only widgets show the location. Its state is the mode that the
 * push proxy has for it ("regIdMode"). A change of alarms, widgets or position brings the proxy's
 * registration and the periodic update work in line with them.
 */
public class AlarmState {

    public static int getMode(Context context, String locationId) {
        SharedPreferences prefs = LocationHelper.getPreferences(context, locationId);
        long now = System.currentTimeMillis();
        boolean on = prefs.getBoolean("alarm", true) && prefs.getLong("alarmsEnabledTime", Long.MAX_VALUE) >= now
                || prefs.getLong("alarmsDisabledTime", Long.MAX_VALUE) < now;
        if (on) {
            for (AlarmDatabase.Alarm alarm : new AlarmDatabase(context, locationId).getAlarms()) {
                if (alarm.enabled) {
                    return 1;
                }
            }
        }
        return LocationHelper.getWidgetIds(context, locationId).length > 0 ? 2 : 0;
    }

    public static int getStatus(Context context, String locationId) {
        return getMode(context, locationId);
    }

    /**
     * The mode to register the location with.
     */
    public static int getRegIdMode(Context context, String locationId) {
        return getMode(context, locationId);
    }

    public static int getState(Context context, String locationId) {
        return LocationHelper.getPreferences(context, locationId).getInt("regIdMode", 0);
    }

    public static void update(Context context, String locationId, String origin) {
        update(context, locationId, false, origin);
    }

    /**
     * The location's alarms or widgets changed (origin names where): a timed change whose end has
     * passed ends (the switch turns, the end time goes), a mode the proxy does not have yet (or
     * force) is registered, and the update work runs now, or stops in mode 0.
     */
    public static void update(Context context, String locationId, boolean force, String origin) {
        Log.i("RainAlarm", "AlarmState.update " + locationId + " " + origin);
        SharedPreferences prefs = LocationHelper.getPreferences(context, locationId);
        long now = System.currentTimeMillis();
        boolean enableEnded = prefs.getLong("alarmsEnabledTime", Long.MAX_VALUE) < now;
        if (enableEnded || prefs.getLong("alarmsDisabledTime", Long.MAX_VALUE) < now) {
            prefs.edit().putBoolean("alarm", !enableEnded).remove("alarmsEnabledTime").remove("alarmsDisabledTime").commit();
        }
        int mode = getMode(context, locationId);
        if (force || mode != getState(context, locationId)) {
            requestRegistration(context, locationId, origin);
        }
        if (mode != 0) {
            WidgetUpdaterService.enqueueOneTimeUpdate(context, locationId, System.currentTimeMillis());
        } else {
            WidgetUpdaterService.cancelPeriodicWork(context, locationId);
        }
    }

    /**
     * A widget of the location was removed: its last result is dropped and the registration
     * follows the new mode.
     */
    public static void clear(Context context, String locationId, String origin) {
        LocationHelper.getPreferences(context, locationId).edit().remove("state").remove("time").apply();
        if (getMode(context, locationId) != getState(context, locationId)) {
            requestRegistration(context, locationId, origin);
        }
    }

    /**
     * The location's position changed: its widgets are updated, and a registered location is
     * sent again once it moved far enough (CloudRegistration.getResendDelay).
     */
    public static void notifyChanged(Context context, String locationId, String origin) {
        SharedPreferences prefs = LocationHelper.getPreferences(context, locationId);
        if (getState(context, locationId) != 0 && prefs.contains("gcm_longitude")) {
            double[] last = {Double.parseDouble(prefs.getString("gcm_longitude", "0")),
                    Double.parseDouble(prefs.getString("gcm_latitude", "0"))};
            StringBuilder info = new StringBuilder();
            int delay = CloudRegistration.getInstance(context).getResendDelay(false, 900,
                    LocationHelper.queryCurrentLocation(context, locationId), last, info);
            if (delay >= 0) {
                enqueueRegistration(context, locationId, origin, delay);
            }
        }
        if (getMode(context, locationId) != 0) {
            WidgetUpdaterService.enqueueOneTimeUpdate(context, locationId, System.currentTimeMillis());
        }
    }

    public static void requestRegistration(Context context, String locationId, String origin) {
        enqueueRegistration(context, locationId, origin, 0);
    }

    private static void enqueueRegistration(Context context, String locationId, String origin, long delaySeconds) {
        Data data = new Data.Builder().putString("locationId", locationId).putString("origin", origin).build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(Registration.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(context.getPackageName() + "_gcmRegister_" + locationId,
                ExistingWorkPolicy.REPLACE, work);
    }

    /**
     * Registers a location at the proxy with the app's Firebase token; without a token (no Google
     * Play services) it is retried later.
     */
    public static class Registration extends Worker {

        public Registration(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            String token;
            try {
                token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 30, TimeUnit.SECONDS);
            } catch (Exception e) {
                LocationHelper.getPreferences(getApplicationContext(), null).edit()
                        .putString("gcm_error_last", String.valueOf(e)).apply();
                return Result.retry();
            }
            return CloudRegistration.getInstance(getApplicationContext()).register(getInputData().getString("locationId"),
                    token) ? Result.success() : Result.retry();
        }
    }
}
