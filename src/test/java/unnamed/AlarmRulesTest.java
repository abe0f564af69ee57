/*
 * Checks when RainAlarmScheduler.scheduleAlarms reports that one stored alarm fires, given the
 * rain's strength, proximity and area and the current time. setUp stores an alarm with fixed
 * thresholds in a fresh AlarmDatabase. fires clears the alarm's last firing time, saves it and
 * runs a new scheduler with a 75 km range. Between calls, the tests change either the rain or the
 * alarm's window and snooze preferences.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.AlarmDatabase;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules by which a rain check raises an alarm of the location (RainAlarmScheduler): its
 * thresholds, its time window and the snooze.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    Application app;
    AlarmDatabase db;
    AlarmDatabase.Alarm alarm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new AlarmDatabase(app, null);
        alarm = db.addAlarm();
        alarm.name = "Test";
        // These thresholds sit exactly on the boundaries that thresholds() probes: intensity 20
        // passes and 19 fails, area 5 passes and 4 fails.
        alarm.intensityFrom = 20;
        alarm.areaFrom = 5;
        alarm.radius = 30;
    }

    /** Whether a check with this rain within 75 km raises the alarm. */
    boolean fires(int strength, float proximity, float area) {
        // Clearing the last firing time before each check keeps an earlier firing in the same test
        // from holding the alarm back; aFiredAlarmRestsForTheInterval calls the scheduler without
        // this step.
        alarm.lastAlarmTime = -1;
        db.save(alarm, true);
        return new RainAlarmScheduler(app, null, 75f, new AlarmResult(), new AlarmResult())
                .scheduleAlarms(strength, proximity, area, System.currentTimeMillis());
    }

    /**
     * Gives the minute of the day that lies this many minutes from now, wrapping past midnight
     * through Calendar: at 23:30, 60 gives 0:30, which is 30.
     */
    static int minutesFromNow(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @Test
    public void thresholds() {
        assertTrue(fires(20, 100, 5));
        assertFalse("weaker than the alarm's intensity", fires(19, 100, 5));
        assertFalse("smaller than the alarm's area", fires(20, 100, 4));
        // proximity 70 of 75 km is 22.5 km away, 50 is 37.5 km: beyond the alarm's 30 km
        assertTrue(fires(20, 70, 5));
        assertFalse("farther than the alarm's radius", fires(20, 50, 5));
        // Proximity 100 means zero distance, so with skipZeroDistance set, the otherwise passing
        // check is refused.
        alarm.skipZeroDistance = true;
        assertFalse("rain at the location itself is skipped", fires(20, 100, 5));
    }

    @Test
    public void timeWindow() {
        alarm.start = minutesFromNow(-60);
        alarm.end = minutesFromNow(60);
        assertTrue(fires(50, 100, 50));
        alarm.start = minutesFromNow(60);
        alarm.end = minutesFromNow(120);
        assertFalse(fires(50, 100, 50));
        // a window from the evening into the morning: closed between its end and its start
        alarm.start = minutesFromNow(120);
        alarm.end = minutesFromNow(-60);
        assertFalse(fires(50, 100, 50));
        alarm.start = minutesFromNow(-60);
        alarm.end = minutesFromNow(-120);
        assertTrue(fires(50, 100, 50));
    }

    @Test
    public void snooze() {
        SharedPreferences prefs = LocationHelper.getPreferences(app, null);
        prefs.edit().putBoolean("alarm", false).putLong("alarmsDisabledTime", System.currentTimeMillis() + 3600000).commit();
        assertFalse(fires(50, 100, 50));
        // Only the disabled time moves into the past; "alarm" stays false, yet the alarm fires
        // again.
        prefs.edit().putLong("alarmsDisabledTime", System.currentTimeMillis() - 1000).commit();
        assertTrue(fires(50, 100, 50));
    }

    @Test
    public void aFiredAlarmRestsForTheInterval() {
        assertTrue(fires(50, 100, 50));
        // This is a direct call that does not reset lastAlarmTime, so whatever the first firing
        // left in the database stays in effect.
        assertFalse(new RainAlarmScheduler(app, null, 75f, new AlarmResult(), new AlarmResult())
                .scheduleAlarms(50, 100, 50, System.currentTimeMillis()));
    }
}
