/*
 * Weather subclass adding no members; every behaviour is inherited unchanged.
 */
package de.syrero.rain.core.weather;

public class WeatherLauncher extends Weather {
}
