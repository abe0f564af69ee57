package de.syrero.rain.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import unnamed.AlarmScheduler;
import unnamed.LocationHelper;

/**
 * Restore: the restored preference files lose the keys that belong to the old device, keep the
 * settings, and the periodic updates are scheduled again.
 */
@RunWith(RobolectricTestRunner.class)
public class RainBackupAgentTest {

    @Test
    public void restoreDropsDeviceKeysAndReschedules() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());

        // as the backup brought them back from another device
        SharedPreferences global = LocationHelper.getPreferences(app, null);
        global.edit().putBoolean("privacyPolicy", true).putString("regId", "old-device").putBoolean("location_main_automatic", false)
                .putString("longitude_new", "13.4").putString("latitude_new", "52.5").putString("theme", "2")
                .putStringSet("locations", Collections.singleton("5")).commit();
        SharedPreferences location = LocationHelper.getPreferences(app, "5");
        location.edit().putStringSet("widgets", Collections.singleton("17")).putString("name", "Home").commit();

        RainBackupAgent agent = Robolectric.buildBackupAgent(RainBackupAgent.class).create().get();
        agent.onRestoreFinished();

        assertFalse(global.contains("privacyPolicy"));
        assertFalse(global.contains("regId"));
        assertEquals("2", global.getString("theme", null));
        assertFalse(location.contains("widgets"));
        assertEquals("Home", location.getString("name", null));
        // the main location has a position: its periodic update is scheduled again
        assertArrayEquals(new String[] { null }, AlarmScheduler.getScheduledAlarms(app));
    }
}
