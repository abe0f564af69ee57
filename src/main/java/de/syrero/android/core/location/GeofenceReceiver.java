/*
 * A started service that reads a fused location result from its start intent and passes the last
 * fix, as longitude then latitude with time, accuracy, speed and altitude, to
 * LocationHelper.automaticLocationChanged. A null intent or missing result is ignored.
 */
package de.syrero.android.core.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.google.android.gms.location.LocationResult;

import unnamed.LocationHelper;

/**
 * Receives the location updates that the fused provider delivers by pending intent and stores the
 * newest fix as the automatic location.
 */
public class GeofenceReceiver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && LocationResult.hasResult(intent)) {
            Location location = LocationResult.extractResult(intent).getLastLocation();
            if (location != null) {
                LocationHelper.automaticLocationChanged(this, new double[]{location.getLongitude(), location.getLatitude()},
                        location.getTime(), location.getAccuracy(), location.getSpeed(), location.getAltitude(),
                        "GeofenceReceiver.exit");
            }
        }
        // Stopping with startId only stops the service when no newer start arrived, and
        // START_NOT_STICKY keeps the system from restarting it after a kill.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
