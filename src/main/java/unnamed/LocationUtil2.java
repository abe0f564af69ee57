package unnamed;

import android.content.Context;

/**
 * The app's own part of the location handling, which LocationHelper loads by the package name.
 */
public interface LocationUtil2 {

    boolean isAlarm(Context context, String locationId);

    int getInterval(Context context);

    int getIntervalDefault(Context context);

    void locationChanged(Context context, String locationId);
}
