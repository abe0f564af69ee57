package de.syrero.rain.core;

import android.appwidget.AppWidgetProvider;

/**
 * The map widget's provider, named by the diagnosis report to list the map widgets' ids. The map
 * widget is not part of this program, so it is not registered and has no widgets.
 */
public class RainMapWidgetProvider extends AppWidgetProvider {
}
