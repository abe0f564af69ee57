package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The location permissions of the app, and what the user granted last (kept in the main
 * preferences, for the diagnostics and the backup).
 */
public class LocationPermissions {

    /**
     * Fine or coarse location is granted.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAnyLocationPermission(Context context) {
        return hasLocationPermission(context);
    }

    public static boolean isGranted(Context context) {
        return hasLocationPermission(context);
    }

    /**
     * Stores what is granted now.
     */
    public static void refreshLocationPermissions(Context context) {
        LocationHelper.getPreferences(context, null).edit()
                .putBoolean("locationPermissionOwned", hasLocationPermission(context))
                .putBoolean("locationBackgroundPermissionOwned", ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                .apply();
    }

    public static void init(Context context) {
        refreshLocationPermissions(context);
    }

    /**
     * The system asks to explain the location permission before requesting it again.
     */
    public static boolean shouldShowRationale(Activity activity) {
        return activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
