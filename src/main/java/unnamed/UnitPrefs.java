package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

/**
 * Weather units, stored as numbers in strings in the main preferences: "unitsTemperature" (0 °C,
 * 1 °F), "unitsWind" (0 m/s, 1 mph, 2 knots, 3 Beaufort, 4 km/h) and "unitsPrecipitation" (0 mm,
 * 1 in). Their defaults follow the distance units "units2" (1 = miles). Forecast values come in
 * °C, m/s and mm.
 */
public class UnitPrefs {

    static boolean isImperial(SharedPreferences prefs) {
        return Integer.parseInt(prefs.getString("units2", Integer.toString(Util.getDefaultUnits()))) == 1;
    }

    static int getUnit(Context context, String key, int defaultUnit) {
        return Integer.parseInt(LocationHelper.getPreferences(context, null).getString(key, Integer.toString(defaultUnit)));
    }

    public static int getTemperatureUnit(Context context) {
        return isImperial(LocationHelper.getPreferences(context, null)) ? 1 : 0;
    }

    public static int getWindUnit(Context context) {
        return isImperial(LocationHelper.getPreferences(context, null)) ? 1 : 4;
    }

    public static int getDefaultPrecipitationUnit(SharedPreferences prefs) {
        return isImperial(prefs) ? 1 : 0;
    }

    public static double convertTemperature(Context context, double celsius) {
        return getUnit(context, "unitsTemperature", getTemperatureUnit(context)) == 1 ? celsius * 9 / 5 + 32 : celsius;
    }

    public static double convertWindSpeed(Context context, double metersPerSecond) {
        switch (getUnit(context, "unitsWind", getWindUnit(context))) {
            case 1:
                return metersPerSecond * 3600 / 1609.344;
            case 2:
                return metersPerSecond * 3600 / 1852;
            case 3:
                // Beaufort number: v = 0.836 B^(3/2) m/s
                return Math.round(Math.pow(metersPerSecond / 0.836, 2.0 / 3.0));
            case 4:
                return metersPerSecond * 3.6;
            default:
                return metersPerSecond;
        }
    }

    public static double convertPrecipitation(Context context, double millimeters) {
        SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        return getUnit(context, "unitsPrecipitation", getDefaultPrecipitationUnit(prefs)) == 1 ? millimeters / 25.4 : millimeters;
    }

    // The weather providers (weather): the server names the provider it used ("rp"), which is
    // asked for again next time; "fc" is the forecast's own.

    /** The provider of the current weather at a location. */
    public static String getWeatherProvider(Context context, SharedPreferences global, SharedPreferences prefs) {
        return prefs.getString("weatherProvider", getForecastProvider(context, global));
    }

    /** The provider of the forecast. */
    public static String getForecastProvider(Context context, SharedPreferences global) {
        return global.getString("weatherForecastProvider", "fc");
    }

    public static void setWeatherProvider(Context context, SharedPreferences global, SharedPreferences prefs, String provider) {
        prefs.edit().putString("weatherProvider", provider).apply();
    }

    public static void setForecastProvider(Context context, SharedPreferences global, String provider) {
        global.edit().putString("weatherForecastProvider", provider).apply();
    }

    /** Asks a weather request for the values in °C, m/s and mm, which the methods above convert. */
    public static void appendUnitsParam(Context context, SharedPreferences prefs, String locationId, StringBuilder sb) {
        sb.append("&u=si");
    }
}
