package de.syrero.android.core.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.LocationFinder;
import unnamed.LocationHelper;

/**
 * The location check of the main location in automatic mode (LocationHelper.checkLocationService
 * enqueues it): it takes the newest fix that the system knows and stores it, which updates the
 * location's rain state.
 */
public class CheckLocationService extends Worker {

    /**
     * Interrupts a thread that waits for a location after 30 s, unless it finished before.
     */
    public static class Watchdog extends Thread {
        private final Thread thread;
        private final AtomicBoolean finished;

        public Watchdog(Thread thread, AtomicBoolean finished) {
            super("CheckLocationService.Watchdog");
            this.thread = thread;
            this.finished = finished;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                sleep(30000);
            } catch (InterruptedException e) {
                return;
            }
            if (!finished.get()) {
                thread.interrupt();
            }
        }
    }

    public CheckLocationService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!LocationHelper.shouldBeAutomaticLocationWithPermission(context)) {
            return Result.success();
        }
        Location location = new LocationFinder(context).getLastKnownLocation();
        if (location == null) {
            Log.i("RainAlarm", "no location known, origin " + getInputData().getString("origin"));
            return Result.success();
        }
        LocationHelper.automaticLocationChanged(context, new double[]{location.getLongitude(), location.getLatitude()},
                location.getTime(), location.getAccuracy(), location.getSpeed(), location.getAltitude(),
                "CheckLocationService");
        return Result.success();
    }
}
