/*
 * Checks version migration through two entry points, StartupHelper.checkAppVersion and
 * Updater.doUpdate. Both start from a lastVersion of 600 in the global preferences and must end
 * with the installed version 1 stored there. The first test also saves an alarm beforehand, so the
 * migration can build a notification channel named after it. setUp replaces any WorkManager left
 * by an earlier test with a new one for this application.
 */
package de.syrero.rain.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DeviceUtil;
import unnamed.LocationHelper;
import unnamed.StartupHelper;

/**
 * Version migration: a stored older version runs the migration steps above it, records the
 * installed version and sets up the alarms' notification channels anew, from the background
 * update's start and from the main screen's.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clearing the delegate first lets initialize run again in every test, because WorkManager
        // refuses a second initialize while an instance exists.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    @Test
    public void upgradeFromAnOlderVersionRunsItsMigrations() {
        SharedPreferences global = LocationHelper.getPreferences(app, null);
        global.edit().putInt("lastVersion", 600).putBoolean("privacyPolicy", true).commit();
        AlarmDatabase db = new AlarmDatabase(app, null);
        // Alarm id 3 is the id the channel lookup below passes as "3" to DeviceUtil.getAlarmName.
        // The name and settings saved here are what the migrated channel must carry.
        AlarmDatabase.Alarm alarm = db.createAlarm(3);
        alarm.name = "Storm";
        alarm.notificationType = 2;
        alarm.soundUri = "http://rainalarm.internal.example/storm";
        db.save(alarm, true);

        StartupHelper.checkAppVersion(app);

        // the steps of 699 and 720, and the installed version (1 in the manifest) recorded
        assertTrue(global.getBoolean("notiHelpShown", false));
        assertTrue(global.getBoolean("merch_update", false));
        assertEquals(1, global.getInt("lastVersion", -1));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Channels are looked up by id. The fixed "-1_0" channel must exist next to the alarm's
        // own channel, which takes the alarm's name.
        assertNotNull(manager.getNotificationChannel("-1_0"));
        NotificationChannel channel = manager.getNotificationChannel(DeviceUtil.getAlarmName(app, "3", null));
        assertEquals("Storm", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void theMainScreensUpdaterRunsTheNewerStepsToo() {
        SharedPreferences global = LocationHelper.getPreferences(app, null);
        global.edit().putInt("lastVersion", 600).commit();

        // The call gets the same 600 that lastVersion holds and the 1 it must end at, so only the
        // steps between them can run.
        Updater.doUpdate(app, 1, 600); // as MainCore's UpdateTask does

        assertTrue(global.getBoolean("merch_update", false));
        assertEquals(1, global.getInt("lastVersion", -1));
    }
}
