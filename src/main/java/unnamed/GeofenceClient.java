package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.TimeUnit;

/**
 * A connection to the location services of Google Play services for one geofence request: a
 * subclass starts its request in onConnected and leaves it in pendingResult (under lock).
 */
public class GeofenceClient implements GoogleApiClient.ConnectionCallbacks {
    public GoogleApiClient apiClient;
    public final Object lock = new Object();
    public PendingResult<Status> pendingResult;

    /**
     * blocking: start() waits for the connection (the only way it is used).
     */
    public GeofenceClient(Context context, boolean blocking) {
        apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
    }

    /**
     * Connects (at most 30 s), runs onConnected and returns its request; null when Google Play
     * services cannot be reached.
     */
    public PendingResult<Status> start() {
        ConnectionResult result = apiClient.blockingConnect(30, TimeUnit.SECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        onConnected(null);
        synchronized (lock) {
            return pendingResult;
        }
    }

    public void disconnect() {
        apiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
}
