/*
 * Subclass of the core widget RemoteViews service, adding no members of its own.
 */
package de.syrero.rain.core.weatherwidget;

public class WeatherWidgetRemoteViewsService extends de.syrero.android.core.weatherwidget.WeatherWidgetRemoteViewsService {
}
