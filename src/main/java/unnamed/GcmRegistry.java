package unnamed;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Whether a location gets its rain state by push, and the device states that hold pushes back.
 */
public class GcmRegistry {

    /**
     * The location is registered at the proxy (AlarmState.getState not 0) under this
     * registration id.
     */
    public static boolean isRegistered(Context context, String locationId, String regId) {
        if (regId == null || AlarmState.getState(context, locationId) == 0) {
            return false;
        }
        try {
            String params = LocationHelper.getPreferences(context, locationId).getString("gcm_parameters", "");
            return params.startsWith("id=" + URLEncoder.encode(regId + "_" + locationId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    public static boolean isRegistrationValid(Context context, String locationId, String regId) {
        return isRegistered(context, locationId, regId);
    }

    public static boolean isGcmUsed(Context context, String locationId, String regId) {
        return isRegistered(context, locationId, regId);
    }

    public static boolean isPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    /**
     * The app's standby bucket, -1 before Android 9.
     */
    public static int getStandbyBucket(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return -1;
        }
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        return usm == null ? -1 : usm.getAppStandbyBucket();
    }
}
