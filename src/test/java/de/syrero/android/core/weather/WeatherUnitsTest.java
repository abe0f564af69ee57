/*
 * Drives UnitPrefs through the app-wide preferences. Setting units2 to 1 makes °F, mph and inches
 * the defaults, and 0 makes them °C, km/h and mm. Explicit unitsTemperature, unitsPrecipitation
 * and unitsWind values take precedence over those defaults. It also checks Weather's compass
 * labels and its day difference across a year boundary. Each write uses commit, so the conversions
 * that follow read the new values.
 */
package de.syrero.android.core.weather;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.LocationHelper;
import unnamed.UnitPrefs;

/**
 * The weather's units: values come in °C, m/s and mm and are shown in the user's units, whose
 * defaults follow the distance units.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherUnitsTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * A null location id gives the global preferences, which the conversions below read.
     */
    SharedPreferences global = LocationHelper.getPreferences(context, null);

    @Test
    public void milesMakeFahrenheitMilesPerHourAndInchesTheDefault() {
        global.edit().putString("units2", "1").commit();
        // 20 °C × 9/5 + 32 = 68 °F; 10 m/s × 2.23694 ≈ 22.37 mph; 25.4 mm is exactly 1 inch.
        assertEquals(68, UnitPrefs.convertTemperature(context, 20), 1e-9);
        assertEquals(22.37, UnitPrefs.convertWindSpeed(context, 10), 0.01);
        assertEquals(1, UnitPrefs.convertPrecipitation(context, 25.4), 1e-9);
        assertEquals("mph", Weather.getWindUnit(UnitPrefs.getWindUnit(context)));

        global.edit().putString("units2", "0").commit();
        assertEquals(20, UnitPrefs.convertTemperature(context, 20), 1e-9);
        // 10 m/s × 3.6 = 36 km/h exactly, hence the tight tolerance.
        assertEquals(36, UnitPrefs.convertWindSpeed(context, 10), 1e-9);
        assertEquals("km/h", Weather.getWindUnit(UnitPrefs.getWindUnit(context)));
        assertEquals("mm", Weather.getPrecipitationUnit(UnitPrefs.getDefaultPrecipitationUnit(global)));
    }

    @Test
    public void chosenUnitsWinOverTheDefaults() {
        global.edit().putString("units2", "1").putString("unitsTemperature", "0").putString("unitsPrecipitation", "0").commit();
        assertEquals(-5, UnitPrefs.convertTemperature(context, -5), 1e-9);
        assertEquals(3, UnitPrefs.convertPrecipitation(context, 3), 1e-9);
        global.edit().putString("unitsWind", "2").commit();
        // Unit 2 is knots: 10 m/s × 1.94384 ≈ 19.44.
        assertEquals(19.44, UnitPrefs.convertWindSpeed(context, 10), 0.01);
        // Beaufort: 10 m/s is force 5, 33 m/s force 12
        global.edit().putString("unitsWind", "3").commit();
        assertEquals(5, UnitPrefs.convertWindSpeed(context, 10), 0);
        assertEquals(12, UnitPrefs.convertWindSpeed(context, 33), 0);
        assertEquals("bft", Weather.getWindUnit(3));
        // An index outside the known wind units falls back to m/s.
        assertEquals("m/s", Weather.getWindUnit(9));
    }

    @Test
    public void windDirectionsAndDaysAcrossTheYear() {
        assertEquals("N", Weather.getDirection(context, 350));
        // 11.25° is the first boundary of the 22.5° sectors and already counts as NNE, while 350°
        // wraps round to N.
        assertEquals("NNE", Weather.getDirection(context, 11.25));
        assertEquals("W", Weather.getDirection(context, 270));
        assertEquals("-", Weather.getDirection(context, -1));

        Calendar newYear = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        newYear.set(2025, Calendar.JANUARY, 2);
        Calendar before = (Calendar) newYear.clone();
        before.set(2024, Calendar.DECEMBER, 30);
        // 2024 is a leap year: 366 - 365 + 2
        assertEquals(3, Weather.getDayDifference(newYear, before));
        // Swapping the arguments negates the result, so the order gives the sign.
        assertEquals(-3, Weather.getDayDifference(before, newYear));
    }
}
