package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Finds the newest location that the system's providers already know.
 */
public class LocationFinder {
    private final Context context;

    public LocationFinder(Context context) {
        this.context = context;
    }

    /**
     * The newest last known fix of the enabled providers, or null.
     */
    public Location getLastKnownLocation() {
        if (!LocationPermissions.hasLocationPermission(context)) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location result = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (result == null || location.getTime() > result.getTime())) {
                    result = location;
                }
            } catch (SecurityException e) {
                // permission withdrawn meanwhile
            }
        }
        return result;
    }
}
