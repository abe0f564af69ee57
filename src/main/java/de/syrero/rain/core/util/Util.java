package de.syrero.rain.core.util;

import de.syrero.android.core.util.ParallelAsyncTask;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.syrero.android.core.util.CoreUtilities;
import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.mutil.B64CodecUTF8;
import de.syrero.mutil.MMath;
import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.RainAppWidgetProvider;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Util extends CoreUtilities implements RainAConstants {
	/**
	 * Private, so the class is used only through its static members.
	 */
	private Util() {
	}

	/**
	 * Increments the stored "def" counter if the signature or the reference check fails.
	 */
	public static void addSig(final Context context) {
		// Starts false, so a failed package lookup or a missing signature match both leave it
		// false.
		boolean ok = false;
		// The reference string is this literal joined with the static field sig2; isPiratedSig
		// builds the same string, and the two must stay identical.
		String sigAll = "de19efe76ae80a962753f95e549d30bda9d14bedb698817";
		sigAll += sig2;

		final PackageManager pm = context.getPackageManager();

		try {
			final PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

			final Signature sigs[] = pinfo.signatures;

			for (final Signature sig : sigs) {
				// A substring match in any one signature is enough; it does not have to equal the
				// whole signature string.
				if (sig.toCharsString().indexOf(sigAll) >= 0) {
					ok = true;
					break;
				}
			}
		} catch (final PackageManager.NameNotFoundException e) {
			// ignore
		}

		// Because of short-circuit &&, the CachedLoader check runs only after a signature has
		// matched.
		ok = ok && CachedLoader.getInstance(context).check();

		if (!ok) {
			final SharedPreferences def = Util.getPreferences(context, -1);

			int r;

			try {
				// The counter is stored as a base-3 string; for example, a stored "12" parses to 5
				// and is written back as Integer.toString(6, 3), which is "20".
				r = Integer.parseInt(def.getString("def", "120"), 3);
			} catch (final NumberFormatException e) {
				// A stored value that is not base-3 digits falls back to the default, so the
				// counter restarts from there.
				r = Integer.parseInt("120", 3);
			}

			final SharedPreferences.Editor defEdit = def.edit();

			defEdit.putString("def", Integer.toString(r + 1, 3));

			Util.commit(defEdit);
		}

	}

	/**
	 * With "instances" on, only the given widget is refreshed; otherwise every id from
	 * WidgetUtil.getWidgetIdsApp is refreshed, and the widgetId argument is ignored.
	 */
	public static void alternativeBroadcast(final Context context, final int widgetId, final long timeShift, final String source) {
		final int[] widgetIds;

		if (getPreferences(context, -1).getBoolean("instances", false)) {
			widgetIds = new int[1];
			widgetIds[0] = widgetId;
		} else {
			widgetIds = WidgetUtil.getWidgetIdsApp(context);
		}

		alternativeBroadcast(context, widgetIds, timeShift, source);
	}

	/**
	 * Same as the shifted overload with a time shift of 0.
	 */
	public static void alternativeBroadcast(final Context context, final int widgetId, final String source) {
		alternativeBroadcast(context, widgetId, 0, source);
	}

	/**
	 * Returns at once; the refresh itself runs in AlternativeBroadcastTask.doInBackground through
	 * executeParallel.
	 */
	public static void alternativeBroadcast(final Context context, final int[] widgetIds, final long timeShift, final String source) {
		(new AlternativeBroadcastTask()).executeParallel(new ABParam(context, widgetIds, timeShift, source));
	}

	public static void alternativeBroadcast(final Context context, final int[] widgetIds, final String source) {
		alternativeBroadcast(context, widgetIds, 0, source);
	}

	/**
	 * Each widget is disabled first, then a single refresh is sent for id -1, which the int
	 * overload turns into either just -1 or all app widget ids, depending on "instances".
	 */
	public static void disableInstances(final Context context) {
		final int[] widgetIds = WidgetUtil.getWidgetIds(context);

		for (int j = 0; j < widgetIds.length; j++) {
			RainAppWidgetProvider.disable(context, widgetIds[j]);
		}

		alternativeBroadcast(context, -1, "disableInstances");
	}

	/**
	 * Starts one background task per widget, not one task for all of them.
	 */
	public static void enableInstances(final Context context) {
		final int[] widgetIds = WidgetUtil.getWidgetIds(context);

		for (int j = 0; j < widgetIds.length; j++) {
			alternativeBroadcast(context, widgetIds[j], "enableInstances");
		}
	}

	/**
	 * Returns the app icon.
	 */
	public static int getAppIcon(final Context context) {
		// Two package-name flags pick one of four icons: isPlus (the name ends in ".plus") and
		// isOSM (the name lacks ".usa"). For example, "x.usa.plus" yields launcher_plus.
		if (isPlus(context)) {
			if (isOSM(context)) {
				return R.drawable.launcher_osm_plus;
			} else {
				return R.drawable.launcher_plus;
			}
		} else {
			if (isOSM(context)) {
				return R.drawable.launcher_osm;
			} else {
				return R.drawable.launcher;
			}
		}
	}

	/**
	 * Returns the app name.
	 */
	public static int getAppName(final Context context) {
		// Same two-flag choice as getAppIcon, applied to the name strings.
		if (isPlus(context)) {
			if (isOSM(context)) {
				return R.string.app_name_osm_plus;
			} else {
				return R.string.app_name_plus;
			}
		} else {
			if (isOSM(context)) {
				return R.string.app_name_osm;
			} else {
				return R.string.app_name;
			}
		}
	}

	/**
	 * Returns the app name plus.
	 */
	public static int getAppNamePlus(final Context context) {
		// Ignores isPlus, so it always returns one of the two plus names.
		if (isOSM(context)) {
			return R.string.app_name_osm_plus;
		} else {
			return R.string.app_name_plus;
		}
	}

	/**
	 * Returns the app widget name.
	 */
	public static int getAppNameWidget(final Context context) {
		if (isPlus(context)) {
			if (isOSM(context)) {
				return R.string.app_name_widget_osm_plus;
			} else {
				return R.string.app_name_widget_plus;
			}
		} else {
			if (isOSM(context)) {
				return R.string.app_name_widget_osm;
			} else {
				return R.string.app_name_widget;
			}
		}
	}

	/**
	 * @return 0 = SI, 1 = Miles or US customary
	 */
	public static int getDefaultUnits() {
		// The country code of the default locale, upper-cased. Only "US" and "GB" select unit 1.
		final String country = Locale.getDefault().getCountry().toUpperCase();

		if (country.equals("US") || country.equals("GB")) {
			return 1;
		} else {
			return 0;
		}
	}

	public static float getDefaultZoom(final Context context) {
		// OSM builds always use 8. Otherwise "mapsImpl" 0 gives 6 and any other value gives 8, and
		// a preference read that throws (for example, the key stored as another type) gives 6.
		if (isOSM(context)) {
			return 8.0f;
		}
		try {
			if (getPreferences(context, -1).getInt("mapsImpl", 0) == 0) {
				return 6.0f;
			} else {
				return 8.0f;
			}
		} catch (final Exception e) {
			return 6.0f;
		}
	}

	public static String getDeviceId(final Context context) {
		// The id joins ANDROID_ID, Build.SERIAL and the telephony device id with "_". Each part
		// that fails becomes "null", which is also what string concatenation prints for a null
		// ANDROID_ID.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (getSdk() >= 9) {
			try {
				// Read by reflection, so the lookup only runs on SDK 9 and above, and a missing
				// field is caught.
				id += "_" + (String) android.os.Build.class.getField("SERIAL").get(null);
			} catch (final Exception e) {
				id += "_null";
			}
		}

		try {
			id += "_" + getTelephonyManager(context).getDeviceId();
		} catch (final Exception e) {
			id += "_null";
		}

		try {
			// Hashed into a name-based UUID from the default-charset bytes. If this raises
			// AssertionError, the joined string is Base64-encoded instead, and the result is then
			// not UUID-shaped.
			id = (UUID.nameUUIDFromBytes(id.getBytes())).toString();
		} catch (final java.lang.AssertionError e) {
			id = B64CodecUTF8.encodeAsString(id);
		}

		return id;
	}

	public static int getFullUrl(final Context context) {
		// The first matching build flag wins, and the store flags are checked before isOSM.
		// Because every build check shown here returns false, only isOSM decides the result.
		if (isAmazonBuild(context)) {
			return R.string.main_fullUrl_amazon;
		}
		if (isBlackberryBuild(context)) {
			return R.string.main_fullUrl_blackberry;
		}
		if (isNokiaBuild(context)) {
			return R.string.main_fullUrl_nokia;
		}
		if (isSamsungBuild(context)) {
			return R.string.main_fullUrl_samsung;
		}
		if (isOSM(context)) {
			return R.string.main_fullUrl_osm;
		}
		return R.string.main_fullUrl;
	}

	public static String getGoogleMapsApiKey(final Context context) {
		// Built from a char array plus two literals; the context argument is not used.
		final char[] chars = new char[] { 'Y', 'O', 'U', 'R', '_' };

		return new String(chars) + "MAPS_API" + "_KEY";
	}

	public static String getInstanceName(final Context context, final int widgetId, final SharedPreferences pref) {
		// A stored "instanceName" always wins over the generated name.
		String composed = pref.getString("instanceName", null);

		if (composed == null) {
			if (widgetId == -1) {
				composed = context.getText(R.string.instance_app).toString();
			} else {
				final int[] widgetIds = WidgetUtil.getWidgetIds(context);

				int pos;

				// Finds the widget's position in WidgetUtil.getWidgetIds. If the id is absent, pos
				// ends at the array length.
				for (pos = 0; pos < widgetIds.length; pos++) {
					if (widgetIds[pos] == widgetId) {
						break;
					}
				}

				// The first widget gets its own string. Any other position is shown one-based; for
				// example, ids {7, 9} with widgetId 9 give pos 1 and format the number 2.
				if (pos == 0) {
					composed = context.getText(R.string.widget1).toString();
				} else {
					composed = String.format(context.getText(R.string.instance_widget).toString(), pos + 1);
				}
			}
		}

		return composed;
	}

	public static PendingIntent getPendingIntent(final Context context, final int widgetId) {
		// Using the widget id as the action makes intents for different widgets unequal, so each
		// widget gets its own PendingIntent even though the request code is always 0.
		final Intent intent = new Intent(Integer.toString(widgetId), null, context, MyVariant.getInstance(context).getMainClass());

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("widgetId", widgetId);

		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent getPendingIntentNotification(final Context context, final int widgetId) {
		final Intent intent = new Intent(Integer.toString(widgetId), null, context, MyVariant.getInstance(context).getMainClass());

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("widgetId", widgetId);
		// The action, component and request code match getPendingIntent for the same widget, so
		// both resolve to one PendingIntent. FLAG_UPDATE_CURRENT applies the extras of whichever
		// call ran last.
		intent.putExtra("notification", true);

		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * @param widgetId
	 *            widget id or -1 for the app preferences
	 */
	public static SharedPreferences getPreferences(final Context context, final int widgetId) {
		// Widget files are named PREFERENCES_WIDGET plus the id; for example, id 42 opens
		// "MRain_42".
		if (widgetId == -1) {
			return context.getSharedPreferences(Util.PREFERENCES, Context.MODE_PRIVATE);
		} else {
			return context.getSharedPreferences(Util.PREFERENCES_WIDGET + widgetId, Context.MODE_PRIVATE);
		}
	}

	public static synchronized DateFormat getPrettyTimeFormat(final Context context) {
		// Built once, from the first caller's context; contexts passed later are ignored. The
		// static synchronized keeps creation single.
		if (PRETTY_TIME_FORMAT == null) {
			PRETTY_TIME_FORMAT = new SynchronizedDateFormat(android.text.format.DateFormat.getTimeFormat(context));
		}

		return PRETTY_TIME_FORMAT;
	}

	public static ArrayList getProviderCopyrights(final Context context, final double left, final double top, final double right, final double bottom) {
		// The doubles are narrowed to float before the private overload filters.
		return getProviderCopyrights(context, (float) left, (float) top, (float) right, (float) bottom);
	}

	private static ArrayList getProviderCopyrights(final Context context, final float left, final float top, final float right, final float bottom) {
		final ArrayList results = new ArrayList(1);

		// Holding the providers lock stops a concurrent reload. getProviders takes the same lock
		// again, which Java monitors allow.
		synchronized (providers) {
			float mLeft;
			float mTop;
			float mRight;
			float mBottom;

			final ArrayList prov = getProviders(context, false);

			float _left;
			float _top;
			String lastCopyright = null;

			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;

			for (MyProvider p : (ArrayList<MyProvider>) prov) {
				_left = p.left;
				_top = p.top;

				// The first clause is a plain overlap test, for example view left 10, right 20,
				// top 50, bottom 40 against a box 15..25 by 45..55. The other two clauses apply
				// only when mLeft > mRight, and each drops one horizontal bound.
				if ((_left < mRight && _top > mBottom && p.right > mLeft && p.bottom < mTop)
						|| (mLeft > mRight && _top > mBottom && p.right > mLeft && p.bottom < mTop)
						|| (mLeft > mRight && _left < mRight && _top > mBottom && p.bottom < mTop)) {
					if (results.size() == 0 || !lastCopyright.equals(p.copyright)) {
						results.add(p.copyright);
						lastCopyright = p.copyright;
					}
				}
			}
		}

		return results;
	}

	public static ArrayList getProviderCopyrights(final Context context, final double[] topLeft, final double[] bottomRight) {
		// Index 0 is used as the horizontal coordinate and index 1 as the vertical one. Each array
		// needs at least two elements.
		return getProviderCopyrights(context, topLeft[0], topLeft[1], bottomRight[0], bottomRight[1]);
	}

	/**
	 * The returned list is the shared static cache itself, so callers see later resets.
	 */
	public static ArrayList getProviders(final Context context, final boolean reset) {
		synchronized (providers) {
			if (reset) {
				providers.clear();
			}
			// Reloads only when the cache is empty, so a table with no kept rows is queried again
			// on every call.
			if (providers.size() == 0) {
				final AlarmsDB db = new AlarmsDB(context);
				Cursor providerCursor = null;
				db.open();
				try {
					providerCursor = db.getProviderCopyrights();

					while (providerCursor.moveToNext()) {
						// Only rows whose column 5 is null are kept.
						if (providerCursor.isNull(5)) {
							// Columns 0 to 3 go to the constructor's top, left, bottom and right
							// parameters in that order.
							providers.add(new MyProvider(providerCursor.getFloat(0), providerCursor.getFloat(1), providerCursor.getFloat(2), providerCursor.getFloat(3), providerCursor.getString(4)));
						}
					}
				} finally {
					// The finally block closes the cursor and the database even if the query
					// throws.
					if (providerCursor != null) {
						providerCursor.close();
					}
					db.close();
				}
			}
		}

		return providers;
	}

	public static synchronized DateFormat getServerDateFormat() {
		if (FORMAT == null) {
			// Uses English names so month and day parsing does not depend on the device locale,
			// with the zone argument UTC.
			FORMAT = new SynchronizedDateFormat(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH), UTC);
		}

		return FORMAT;
	}

	public static synchronized DateFormat getServerTimeFormat() {
		if (TIME_FORMAT == null) {
			// Four digits with no separator; for example, 14:05 formats as "1405".
			TIME_FORMAT = new SynchronizedDateFormat(new SimpleDateFormat("HHmm", Locale.ENGLISH), UTC);
		}

		return TIME_FORMAT;
	}

	public static String getSource(final Context context, final List providers, final String seperator) {
		final StringBuilder source = new StringBuilder();

		for (int i = 0; i < providers.size(); i++) {
			// Every entry is prefixed by the separator, the first one included. For example, ["A",
			// "B"] with ", " gives ", A, B", and an empty list gives "".
			source.append(seperator).append((String) providers.get(i));
		}

		return source.toString();
	}

	public static String getSquareUnit(final Context context, final SharedPreferences sp) {
		String unit = null;

		// Unit codes other than 0 and 1 leave the result null.
		switch (sp.getInt("units", Util.getDefaultUnits())) {
			case 0 :
				unit = context.getText(R.string.unit_square_km).toString();
				break;
			case 1 :
				unit = context.getText(R.string.unit_square_miles).toString();
				break;
		}

		return unit;
	}

	public static int getSquareValue(final SharedPreferences sp, float value) {
		int result = 0;

		switch (sp.getInt("units", Util.getDefaultUnits())) {
			case 0 :
				result = MMath.round(value);
				break;
			case 1 :
				// Divides square kilometres by about 2.59 per square mile; for example, 10 becomes
				// about 3.86 before MMath.round.
				value = value / 2.5899882f;
				result = MMath.round(value);
				break;
			// Unknown unit codes are treated like 0.
			default :
				result = MMath.round(value);
				break;
		}

		return result;
	}

	public static String getUnit(final Context context, final SharedPreferences sp) {
		String unit = null;

		// Returns null for unit codes other than 0 and 1.
		switch (sp.getInt("units", Util.getDefaultUnits())) {
			case 0 :
				unit = context.getText(R.string.unit_km).toString();
				break;
			case 1 :
				unit = context.getText(R.string.unit_miles).toString();
				break;
		}

		return unit;
	}

	public static String getUnitLong(final Context context, final SharedPreferences sp, final String value) {
		String unit = null;

		final int units = sp.getInt("units", Util.getDefaultUnits());

		// Russian needs one of three plural forms, chosen from the trailing digits; other
		// languages get one fixed form.
		if (context.getText(R.string.language).toString().equals("ru")) {
			// The decimal separator of the default locale, which has to match how value was
			// formatted.
			final char seperator = new DecimalFormatSymbols().getDecimalSeparator();
			String newValue = value;
			int pos = newValue.indexOf(seperator);

			// Only the digits after the separator decide the form; for example, "2,5" is reduced
			// to "5".
			if (pos >= 0) {
				newValue = newValue.substring(pos + 1);
			}

			// Throws NumberFormatException for non-digits, and also when nothing follows the
			// separator.
			final int i = Integer.parseInt(newValue);

			switch (units) {
				case 0 :
					// Traces: "11" and "12" fall in 5..20 and take form 3, "22" ends in 2 and
					// takes form 2, and "21" ends in 1 and takes form 1.
					if (newValue.endsWith("0") || (i >= 5 && i <= 20) || newValue.endsWith("5") || newValue.endsWith("6") || newValue.endsWith("7") || newValue.endsWith("8") || newValue.endsWith("9")) {
						unit = context.getText(R.string.unitLong_km3).toString();
					} else if (newValue.endsWith("2") || newValue.endsWith("3") || newValue.endsWith("4")) {
						unit = context.getText(R.string.unitLong_km2).toString();
					} else if (newValue.endsWith("1")) {
						unit = context.getText(R.string.unitLong_km).toString();
					}
					break;
				case 1 :
					if (newValue.endsWith("0") || (i >= 5 && i <= 20) || newValue.endsWith("5") || newValue.endsWith("6") || newValue.endsWith("7") || newValue.endsWith("8") || newValue.endsWith("9")) {
						unit = context.getText(R.string.unitLong_miles3).toString();
					} else if (newValue.endsWith("2") || newValue.endsWith("3") || newValue.endsWith("4")) {
						unit = context.getText(R.string.unitLong_miles2).toString();
					} else if (newValue.endsWith("1")) {
						unit = context.getText(R.string.unitLong_miles).toString();
					}
					break;
			}
		} else {
			// Unit codes other than 0 and 1 leave the result null here as well.
			switch (units) {
				case 0 :
					unit = context.getText(R.string.unitLong_km).toString();
					break;
				case 1 :
					unit = context.getText(R.string.unitLong_miles).toString();
					break;
			}
		}

		return unit;
	}

	public static String getUnitLongPercentage(final Context context, final SharedPreferences sp, final String value) {
		String unit = "";

		// Null, empty or non-Russian input returns "". Any form that is found gets a leading
		// space.
		if (value != null && value.length() > 0 && context.getText(R.string.language).toString().equals("ru")) {
			final char seperator = new DecimalFormatSymbols().getDecimalSeparator();
			String newValue = value;
			int pos = newValue.indexOf(seperator);

			if (pos >= 0) {
				newValue = newValue.substring(pos + 1);
			}

			final int i = Integer.parseInt(newValue);

			if (newValue.endsWith("0") || (i >= 5 && i <= 20) || newValue.endsWith("5") || newValue.endsWith("6") || newValue.endsWith("7") || newValue.endsWith("8") || newValue.endsWith("9")) {
				unit = " " + context.getText(R.string.unitLong_percent3).toString();
			} else if (newValue.endsWith("2") || newValue.endsWith("3") || newValue.endsWith("4")) {
				unit = " " + context.getText(R.string.unitLong_percent2).toString();
			} else if (newValue.endsWith("1")) {
				unit = " " + context.getText(R.string.unitLong_percent).toString();
			}
		}

		return unit;
	}

	public static double getValue(final SharedPreferences sp, double value) {
		switch (sp.getInt("units", Util.getDefaultUnits())) {
			case 0 :
				break;
			case 1 :
				// Converts kilometres to miles; for example, 10 becomes about 6.21.
				value = value / 1.6093440055847168;
				break;
		}

		return value;
	}

	public static float getValue(final SharedPreferences sp, float value) {
		switch (sp.getInt("units", Util.getDefaultUnits())) {
			case 0 :
				break;
			case 1 :
				value = value / 1.609344f;
				break;
		}

		return value;
	}

	/**
	 * The inverse of getValue(float): it multiplies miles back to kilometres.
	 */
	public static float getValueReverse(final SharedPreferences sp, float value) {
		switch (sp.getInt("units", Util.getDefaultUnits())) {
			case 0 :
				break;
			case 1 :
				value = value * 1.609344f;
				break;
		}

		return value;
	}

	public static String getVariantPackageName(final Context context, final String packageName) {
		String result = packageName;

		// A null name falls back to this app's own package name.
		if (result == null) {
			result = context.getPackageName();
		}

		// Only the first matching suffix is appended. Every build check shown here returns false,
		// so the name comes back unchanged.
		if (isPlus(context) && isSelfBuild(context)) {
			result += ".self";
		} else if (isAmazonBuild(context)) {
			result += ".amazon";
		} else if (isBlackberryBuild(context)) {
			result += ".blackberry";
		} else if (isNokiaBuild(context)) {
			result += ".nokia";
		}

		return result;
	}

	public static boolean hasTouchscreen(final Context context) {
		// Below SDK 8 a touchscreen is assumed without querying the feature.
		return (getSdk() < 8 || hasSystemFeature(context, PackageManager.FEATURE_TOUCHSCREEN));
	}

	public static boolean isActualLocationNeeded(final Context context, final SharedPreferences prefs) {
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Either source is enough when its preference (default true) is on and its provider is
		// enabled.
		return (prefs.getBoolean("gpsLocation", true) && isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER)) || (prefs.getBoolean("networkLocation", true) && isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER));
	}

	public static boolean isAmazonBuild(final Context context) {
		return false;
	}

	public static boolean isBlackberryBuild(final Context context) {
		return false;
	}

	public static boolean isGooglePlayServicesAvailable(final Context context) {
		try {
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

			// SERVICE_VERSION_UPDATE_REQUIRED also counts as available.
			return result == ConnectionResult.SUCCESS || result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
		} catch (Throwable e) {
			Log.w("RainAlarm", "ignoring " + e.getMessage());
			return false;
		}
	}

	public static boolean isGoogleTV(final Context context) {
		return hasSystemFeature(context, "com.google.android.tv");
	}

	public static boolean isKindleFire() {
		// Computed once, when the class loads, from Build.MANUFACTURER.
		return kindleFire;
	}

	public static boolean isLocalConnection(final Context context) {
		boolean result = false;

		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr != null) {
			final NetworkInfo info = connMgr.getActiveNetworkInfo();

			if (info != null) {
				// WiFi, WiMAX and Ethernet count as local; mobile data and having no active
				// network both give false.
				result = (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX || info.getType() == ConnectivityManager.TYPE_ETHERNET);
			}
		}

		return result;
	}

	public static boolean isNokiaBuild(final Context context) {
		return false;
	}

	public static boolean isOSM(final Context context) {
		// Any package name without ".usa" counts as OSM.
		return context.getPackageName().indexOf(".usa") < 0;
	}

	public static boolean isPiratedRef(final Context context) {
		return !CachedLoader.getInstance(context).check();
	}

	public static boolean isPiratedSig(final Context context) {
		// Starts true and stays true if the package lookup fails or no signature contains the
		// reference string built as in addSig.
		boolean piratedSig = true;

		String sigAll = "de19efe76ae80a962753f95e549d30bda9d14bedb698817";
		sigAll += sig2;

		final PackageManager pm = context.getPackageManager();

		try {
			final PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

			final Signature sigs[] = pinfo.signatures;

			for (final Signature sig : sigs) {
				if (sig.toCharsString().indexOf(sigAll) >= 0) {
					piratedSig = false;
					break;
				}
			}
		} catch (final PackageManager.NameNotFoundException e) {
			// ignore
		}

		return piratedSig;
	}

	public static boolean isPlus(final Context context) {
		return isPlusImpl(context);
	}

	public static boolean isPlusAndLicensed(final Context context) {
		return isPlus(context) && !Licensing.getInstance(context).isBasic(context);
	}

	private static boolean isPlusImpl(final Context context) {
		return context.getPackageName().endsWith(".plus");
	}

	public static boolean isSamsungBuild(final Context context) {
		return false;
	}

	public static boolean isSelfBuild(final Context context) {
		return false;
	}

	public static boolean isSig(final Context context) {
		// Reads the same base-3 "def" counter that addSig increments.
		final SharedPreferences def = Util.getPreferences(context, -1);

		int r;

		try {
			r = Integer.parseInt(def.getString("def", "1000011"), 3);
		} catch (final NumberFormatException e) {
			r = Integer.parseInt("1000011", 3);
		}

		// Passes when the counter is exactly 733 or below 151.
		boolean ok = r == 733;

		if (!ok) {
			ok = r < 151;
		}

		// On failure the counter grows by one and is written back. Skipping 733 means this path
		// never lands on the passing value; for example, r = 200 is stored as 201 in base 3.
		if (!ok) {
			final SharedPreferences.Editor defEdit = def.edit();
			r += 1;
			if (r == 733) {
				r += 1;
			}
			defEdit.putString("def", Integer.toString(r, 3));

			Util.commit(defEdit);
		}

		return ok;
	}

	public static boolean isTablet(final Context context) {
		// Keeps only the size bits of screenLayout.
		final int s = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// value of SCREENLAYOUT_SIZE_XLARGE, read by reflection where available
		int s2 = 4;

		if (getSdk() >= 9) {
			try {
				s2 = Configuration.class.getField("SCREENLAYOUT_SIZE_XLARGE").getInt(null);
			} catch (final Exception e) {
				// keep default
			}
		}

		// Both the large and the xlarge size count as a tablet.
		return s == Configuration.SCREENLAYOUT_SIZE_LARGE || s == s2;
	}

	public static boolean isTesting() {
		return false;
	}

	public static boolean isWifi(final Context context) {
		boolean result = false;

		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr != null) {
			final NetworkInfo info = connMgr.getActiveNetworkInfo();

			// No active network gives false.
			result = (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
		}

		return result;
	}

	public static float normalizeArea(final float a, final float proximity) {
		// Gives a as a percentage of a circle of radius proximity; for example, an area of 25π
		// with proximity 10 gives 25. A proximity of 0 yields Infinity or NaN.
		return (float) (100.0f * a / (Math.PI * proximity * proximity));
	}

	/**
	 *
	 * Normalize the area for usage in view
	 *
	 * @param a
	 * @return percentage of width and height of the box
	 */
	public static int normalizeAreaView(float a) {
		// Zero and negative areas skip scaling and are truncated to int. For example, 25 becomes
		// sqrt(2500) = 50.
		if (a > 0.0f) {
			a = MMath.round(Math.sqrt(a * 100.0f));

			// Capped at 100. A positive input that rounds to 0 becomes 1, so a non-zero area stays
			// visible.
			if (a > 100.0f) {
				a = 100.0f;
			} else if (a <= 0.0f) {
				a = 1.0f;
			}
		}

		return (int) a;
	}

	public static float normalizeProximity(final float p, final float proximity) {
		// For example, 5 out of 20 gives 25.
		return 100.0f * p / proximity;
	}

	public static void prepareCatcher(final Context context) {
		prepareCatcher(context, Thread.currentThread());
	}

	public static void prepareCatcher(final Context context, final Thread thread) {
		// Replaces any handler already set on that thread.
		thread.setUncaughtExceptionHandler(new RUncaughtExceptionHandler(context));
	}

	public static void vibrate(final Vibrator v, final int count, final int pattern) {
		if (v != null) {
			if (pattern == 1) {
				// Patterns 1 and 2 give one vibration of count times 50 or 200 ms. Pattern values
				// above 4 do nothing.
				v.vibrate(count * 50);
			} else if (pattern == 2) {
				v.vibrate(count * 200);
			} else {
				long[] pat;

				if (pattern == 3) {
					// Entries alternate between wait and on times, starting with a 0 wait. For
					// example, count 3 gives {0, 50, 300, 50, 300, 50}, and -1 means the pattern
					// is not repeated. count must be at least 1 here and in pattern 4.
					pat = new long[count * 2];

					pat[0] = 0;
					pat[1] = 50;

					for (int i = 1; i < count; i++) {
						pat[i * 2] = 300;
						pat[i * 2 + 1] = 50;
					}

					v.vibrate(pat, -1);
				} else if (pattern == 4) {
					pat = new long[count * 2];

					pat[0] = 0;
					pat[1] = 200;

					for (int i = 1; i < count; i++) {
						pat[i * 2] = 400;
						pat[i * 2 + 1] = 200;
					}

					v.vibrate(pat, -1);
				}
			}
		}
	}

	/**
	 * File names for app preferences; widget files append the widget id.
	 */
	private static final String PREFERENCES = "MRain";
	private static final String PREFERENCES_WIDGET = "MRain_";

	/**
	 * Created lazily inside synchronized getters; null until the first call.
	 */
	private static DateFormat FORMAT;
	private static DateFormat TIME_FORMAT;

	private static DateFormat PRETTY_TIME_FORMAT;

	/**
	 * Shared provider cache, also used as the lock for loading and filtering.
	 */
	private static ArrayList providers = new ArrayList();

	/**
	 * Second half of the reference string used by addSig and isPiratedSig.
	 */
	private static String sig2 = "caa453b48577de886247db17f905ca0ae0cc58";

	private static boolean kindleFire = Build.MANUFACTURER.equals("Amazon");

	public static class MyProvider {
		public float top;
		public float left;
		public float bottom;
		public float right;
		public String copyright;

		public MyProvider(final float top, final float left, final float bottom, final float right, final String copyright) {
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
			this.copyright = copyright;
		}
	}

	/**
	 * Bundles the refresh arguments for the background task.
	 */
	static class ABParam {
		Context context;
		int[] widgetIds;
		String source;
		long timeShift;

		public ABParam(final Context context, final int[] widgetIds, final long timeShift, final String source) {
			this.context = context;
			this.widgetIds = widgetIds;
			this.timeShift = timeShift;
			this.source = source;
		}
	}

	/**
	 * Runs the refresh off the calling thread.
	 */
	private static class AlternativeBroadcastTask extends ParallelAsyncTask<ABParam, Void, Void> {
		@Override
		protected Void doInBackground(final ABParam... params) {
			// Only params[0] is read; the app preferences hold the "instances" and default
			// "backgroundPolicy" flags.
			final SharedPreferences ps = Util.getPreferences(params[0].context, -1);

			// The SYNC lock is held across all widgets, so the whole refresh runs as one step
			// against other code that locks SYNC.
			synchronized (RainAppWidgetProvider.SYNC) {
				boolean background = ps.getBoolean("backgroundPolicy", true);

				if (ps.getBoolean("instances", false)) {
					for (int j = 0; j < params[0].widgetIds.length; j++) {
						final SharedPreferences pix = Util.getPreferences(params[0].context, params[0].widgetIds[j]);
						// A widget's own policy is used only when its "longitude_new" is at most
						// 180. An absent key defaults to 360, which falls back to the app policy.
						final boolean backgroundix = pix.getFloat("longitude_new", 360.0f) <= 180.0f ? pix.getBoolean("backgroundPolicy", true) : background;

						RainAppWidgetProvider.initiateBackgroundShifted(params[0].context, pix, backgroundix, params[0].widgetIds[j], params[0].timeShift, params[0].source);
					}
				} else {
					// With instances off, one run uses the app preferences and id -1, and the
					// widgetIds are ignored.
					RainAppWidgetProvider.initiateBackgroundShifted(params[0].context, ps, background, -1, params[0].timeShift, params[0].source);
				}
			}

			return null;
		}
	}
}
