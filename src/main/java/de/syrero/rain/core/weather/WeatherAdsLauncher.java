/*
 * WeatherAds subclass that only adds the constant launcherDefaultId, zero.
 */
package de.syrero.rain.core.weather;

public class WeatherAdsLauncher extends WeatherAds {
    public static final int launcherDefaultId = 0;
}
