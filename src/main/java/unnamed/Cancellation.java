package unnamed;

import android.util.Log;

/**
 * What an update does when its worker was interrupted: it gives up; this notes it.
 */
public class Cancellation {

    public static void onInterrupted() {
        Log.i("RainAlarm", "update interrupted");
    }
}
