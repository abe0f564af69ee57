package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * The push registration of the app at its proxy: the registration id (the Firebase token) and the
 * one before it, kept in the main preferences, and the registration of each location with the
 * parameters of its alarms. The proxy answers a registration with the registration status: 0 it
 * does not know the id, 1 registered, 2 registered but outside every radar's range.
 */
public abstract class GcmStatus implements AppConstants {
    public Context context;
    private int registrationStatus = -1;

    public GcmStatus(Context context) {
        this.context = context;
    }

    /**
     * No location needs pushes.
     */
    public abstract boolean isIdle();

    /**
     * Seconds to wait before the moved location is sent again, or -1 for a move too small to send.
     */
    public abstract int getResendDelay(boolean fg, int maxSecs, double[] locationCurrent, double[] locationLast,
                                       StringBuilder info);

    public abstract StringBuilder buildParams(String locationId, String regId, String pregId, int mode);

    public abstract String getPreviousRegIdKey();

    public abstract String getRegIdKey();

    /**
     * Registers the location with its position; returns the HTTP status (-2 without an answer).
     */
    public abstract int sendLocation(String locationId, double lon, double lat, StringBuilder params, boolean verify)
            throws IOException;

    public abstract boolean sendParams(String locationId, StringBuilder params);

    public static boolean isFailed(int status) {
        return status == 0;
    }

    public static boolean isProblemStatus(int status) {
        return status == 0 || status == 2;
    }

    public String getRegistrationId() {
        return LocationHelper.getPreferences(context, null).getString(getRegIdKey(), null);
    }

    public String getPreviousRegistrationId() {
        return LocationHelper.getPreferences(context, null).getString(getPreviousRegIdKey(), null);
    }

    public void setRegistrationStatus(int status) {
        registrationStatus = status;
    }

    public void onLocationSent(String locationId, String params, double longitude, double latitude) {
        SharedPreferences.Editor editor = LocationHelper.getPreferences(context, locationId).edit()
                .putString("gcm_parameters", params)
                .putString("gcm_longitude", Double.toString(longitude))
                .putString("gcm_latitude", Double.toString(latitude));
        if (registrationStatus != -1) {
            editor.putInt("gcm_registration_status", registrationStatus);
        }
        editor.apply();
        sent();
    }

    public void onParamsSent(String locationId, String params) {
        LocationHelper.getPreferences(context, locationId).edit().putString("gcm_parameters", params).apply();
        sent();
    }

    private void sent() {
        SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit().putLong("gcm_lastSent", now);
        if (!prefs.contains("gcm_firstSent")) {
            editor.putLong("gcm_firstSent", now);
        }
        editor.apply();
    }

    /**
     * Registers the location at the proxy under regId as its state asks (AlarmState.getRegIdMode):
     * with its position and alarm parameters, or, in mode 0, only to remove it. A changed regId
     * becomes the current one and the old one the previous. Returns false when the proxy could not
     * be reached; a location without a position is registered once it has one.
     */
    public synchronized boolean register(String locationId, String regId) {
        String current = getRegistrationId();
        if (!regId.equals(current)) {
            LocationHelper.getPreferences(context, null).edit().putString(getPreviousRegIdKey(), current)
                    .putString(getRegIdKey(), regId).apply();
        }

        int mode = AlarmState.getRegIdMode(context, locationId);
        StringBuilder params = buildParams(locationId, regId, getPreviousRegistrationId(), mode);
        if (params == null) {
            return false;
        }

        boolean ok;
        if (mode == 0) {
            ok = sendParams(locationId, params);
        } else {
            double[] xy = LocationHelper.queryCurrentLocation(context, locationId);
            if (!LocationHelper.isValidLocation(xy)) {
                return true;
            }
            registrationStatus = -1;
            try {
                ok = sendLocation(locationId, xy[0], xy[1], params, true) == 200;
            } catch (IOException e) {
                LocationHelper.getPreferences(context, null).edit().putString("gcm_error_last", String.valueOf(e)).apply();
                ok = false;
            }
        }

        SharedPreferences global = LocationHelper.getPreferences(context, null);
        if (ok) {
            LocationHelper.getPreferences(context, locationId).edit().putInt("regIdMode", mode).apply();
            global.edit().putLong("gcm_lastRegistered", System.currentTimeMillis()).remove("regIdErrorSince").apply();
        } else if (!global.contains("regIdErrorSince")) {
            global.edit().putLong("regIdErrorSince", System.currentTimeMillis()).apply();
        }
        return ok;
    }
}
