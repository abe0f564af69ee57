/*
 * Deletes, on a background thread, the notification channels of one location whose alarm no longer
 * exists in that location's AlarmDatabase. The existing alarm ids are gathered first as strings,
 * and then every channel of the app is checked against them.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.AlarmDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * Deletes the notification channels ("location_alarm_n", location "0" for the main one) of the
 * location's alarms that no longer exist.
 */
public class CleanupTask extends ParallelAsyncTask<Void, Void, Void> {

    public final Context context;
    public final String locationId;

    public CleanupTask(Context context, String locationId) {
        // Only the application context is kept, so the task holds no reference to the screen that
        // started it.
        this.context = context.getApplicationContext();
        this.locationId = locationId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Set<String> alarms = new HashSet<String>();
        for (int id : new AlarmDatabase(context, locationId).getIds()) {
            alarms.add(Integer.toString(id));
        }
        // A null location is written as "0", so its channels begin with "0_", and a location "10"
        // whose channels begin with "10_" does not match.
        String prefix = (locationId == null ? "0" : locationId) + "_";

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            String[] parts = channel.getId().split("_");
            // The channel is split into location, alarm and channel number. For example, "0_5_2"
            // gives ["0","5","2"], and it is deleted when alarm 5 is not in the set.
            if (channel.getId().startsWith(prefix) && parts.length == 3 && !alarms.contains(parts[1])) {
                manager.deleteNotificationChannel(channel.getId());
            }
        }
        return null;
    }
}
