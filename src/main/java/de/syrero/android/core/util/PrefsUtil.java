package de.syrero.android.core.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import unnamed.LocationHelper;

/**
 * Preferences and sizes of a widget and its location.
 */
public class PrefsUtil {

	/** The preferences of the location that the widget shows. */
	public static SharedPreferences getPreferences( Context context, int appWidgetId ) {
		return LocationHelper.getPreferences( context, LocationHelper.getLocationId( context, appWidgetId ) );
	}

	/** Width and height of the widget in dp, { 0, 0 } when the host gives none. */
	public static int[] getWidgetSizes( Context context, int appWidgetId ) {
		Bundle options = AppWidgetManager.getInstance( context ).getAppWidgetOptions( appWidgetId );
		if ( options == null )
			return new int[] { 0, 0 };
		return new int[] { options.getInt( AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0 ),
				options.getInt( AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0 ) };
	}

	/** No size known: the widget keeps the size of its provider info. */
	public static boolean isDefaultSize( int[] dimen ) {
		return dimen[0] <= 0 || dimen[1] <= 0;
	}

	/** A location that still exists and has a valid position. */
	public static boolean isValidLocation( Context context, String locationId ) {
		return LocationHelper.locationIdExists( context, locationId )
				&& LocationHelper.isValidLocation( LocationHelper.queryCurrentLocation( context, locationId ) );
	}
}
