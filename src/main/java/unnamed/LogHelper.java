package unnamed;

import android.util.Log;

/**
 * Logging under the app's tag.
 */
public class LogHelper {

    public static void warn(String message, Object subject, Throwable t) {
        Log.w("RainAlarm", message + subject, t);
    }
}
