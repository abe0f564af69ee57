package de.syrero.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.LocationHelper;
import unnamed.WidgetIdLookup;

/**
 * Preferences and sizes of a widget, and the validity of its location.
 */
public class PrefsUtil {

	public static SharedPreferences getPreferences( Context context, int appWidgetId ) {
		return WidgetIdLookup.getPreferences( context, appWidgetId );
	}

	public static int[] getWidgetSizes( Context context, int appWidgetId ) {
		return WidgetIdLookup.getWidgetSize( context, appWidgetId );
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
