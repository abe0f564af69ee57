/*
 * Exercises the static helpers behind the alarm editor. These are DayOfWeek's conversions between
 * seven-flag arrays and bit masks, AlarmDialogFragment.getEndTime for the snooze choices,
 * UnitPrefs defaults and conversions driven by the units2 preference, and Utils formatting under
 * notificationStyle. Preferences are written through LocationHelper.getPreferences(context, null)
 * before each check, since the helpers read them there.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.rain.core.util.Utils;

import java.util.Calendar;

/**
 * The rules under the alarm editor: weekday masks, the snooze end times, unit defaults and
 * conversions, and the intensity scale of the notification style.
 */
@RunWith(RobolectricTestRunner.class)
public class DayMaskAndUnitsTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dayMaskBitsFollowCalendarDays() {
        // Bit (Calendar day minus 1) marks a day: MONDAY is 2, so bit 1, value 2; SATURDAY is 7,
        // so bit 6, value 64; together they make 66.
        boolean[] days = DayOfWeek.parseDays(1 << (Calendar.MONDAY - 1) | 1 << (Calendar.SATURDAY - 1));
        assertTrue(DayOfWeek.contains(days, Calendar.MONDAY));
        assertTrue(DayOfWeek.contains(days, Calendar.SATURDAY));
        assertFalse(DayOfWeek.contains(days, Calendar.SUNDAY));
        assertEquals(66, DayOfWeek.toMask(days));

        assertArrayEquals(new boolean[] { true, true, true, true, true, true, true }, DayOfWeek.parseDays(127));
        assertEquals(0, DayOfWeek.toMask(DayOfWeek.parseDays(0)));
        // bits above the week are ignored
        assertEquals(127, DayOfWeek.toMask(DayOfWeek.parseDays(0xff)));
    }

    @Test
    public void snoozeEndsAtTheChosenTime() {
        // The time is fixed at 10:30:15 on 5 March, so choice 2 lands on the next calendar day.
        Calendar now = Calendar.getInstance();
        now.set(2024, Calendar.MARCH, 5, 10, 30, 15);
        assertEquals(now.getTimeInMillis() + 2 * 3600000L, AlarmDialogFragment.getEndTime(0, now));
        assertEquals(now.getTimeInMillis() + 8 * 3600000L, AlarmDialogFragment.getEndTime(1, now));

        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(AlarmDialogFragment.getEndTime(2, now));
        assertEquals(6, midnight.get(Calendar.DAY_OF_MONTH));
        // Hour, minute and second are all zero, so the end is the midnight that starts 6 March.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE) + midnight.get(Calendar.SECOND));

        // Choice 4 yields -1 instead of a time.
        assertEquals(-1, AlarmDialogFragment.getEndTime(4, now));
    }

    @Test
    public void unitDefaultsFollowTheDistanceUnits() {
        LocationHelper.getPreferences(context, null).edit().putString("units2", "1").commit();
        // With units2 set to "1" and no temperature or wind unit of its own written, both units
        // default to 1.
        assertEquals(1, UnitPrefs.getTemperatureUnit(context));
        assertEquals(1, UnitPrefs.getWindUnit(context));
        // 25 °C × 9/5 + 32 = 77 °F, and 25.4 mm is 1 inch.
        assertEquals(77.0, UnitPrefs.convertTemperature(context, 25), 1e-9);
        assertEquals(1, UnitPrefs.convertPrecipitation(context, 25.4), 1e-9);

        LocationHelper.getPreferences(context, null).edit().putString("units2", "0").putString("unitsWind", "3").commit();
        assertEquals(0, UnitPrefs.getDefaultPrecipitationUnit(LocationHelper.getPreferences(context, null)));
        // Unit 0 leaves 25 unchanged, while the explicit unitsWind "3" overrides the wind default.
        assertEquals(25, UnitPrefs.convertTemperature(context, 25), 1e-9);
        // Beaufort 4 starts at 5.5 m/s
        assertEquals(4, UnitPrefs.convertWindSpeed(context, 6.5), 1e-9);
    }

    @Test
    public void intensityIsShownOnTheScaleOfTheNotificationStyle() {
        LocationHelper.getPreferences(context, null).edit().putString("notificationStyle", "0").commit();
        // Style 0 shows intensity out of ten, so 70 becomes 7/10 and 45 becomes 4.5; style 1 shows
        // it as a percentage.
        assertEquals("7/10", Utils.formatIntensity(context, 70));
        assertEquals(4.5f, Utils.toDisplayValue(context, 45), 1e-6);

        LocationHelper.getPreferences(context, null).edit().putString("notificationStyle", "1").commit();
        assertEquals("70%", Utils.formatIntensity(context, 70));
        assertEquals("2.5%", Utils.formatArea(context, 2.5));
    }
}
