/*
 * Static Android helpers that adapt to the running SDK level, most of them by reading platform
 * fields or calling methods through reflection. The SDK level is read once in the static
 * initializer, which then overwrites the default storage flag and show-as-action values. HOME is
 * initialized after that block, so getHome already sees the real level. Other helpers query system
 * services for connectivity, power, location, telephony and package state. A shared cached
 * TelephonyManager feeds the country guess that picks the default coordinates.
 */
package de.syrero.android.core.util;

import android.R;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;

import de.syrero.android.core.CoreConstants;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

/**
 * Utility methods.
 */
public class CoreUtilities implements CoreConstants {

	/** SDK Version of the current device */
	static int							sdk					= 3;

	/**
	 * Default used below SDK 8; on SDK 8 and above the static block replaces it with the platform
	 * field of the same name, and isOnExternalStorage tests this bit mask.
	 */
	private static int					FLAG_EXTERNAL_STORAGE		= 262144;

	/**
	 * Fallback values; on SDK 11 and above they are re-read from MenuItem in one try block, so a
	 * failure part way through keeps the defaults for the remaining fields.
	 */
	public static int					SHOW_AS_ACTION_ALWAYS		= 2;
	public static int					SHOW_AS_ACTION_IF_ROOM		= 1;
	public static int					SHOW_AS_ACTION_NEVER		= 0;
	public static int					SHOW_AS_ACTION_WITH_TEXT	= 4;

	/** SDK_INT introduced in SDK 4 */
	static {
		// If SDK_INT cannot be read, sdk stays 3 and every level-gated branch below and in the
		// helpers takes its oldest path.
		try {
			sdk = Build.VERSION.class.getField( "SDK_INT" ).getInt( null );
		}
		catch ( Throwable t ) {
		}

		if ( getSdk() >= 8 ) {
			try {
				FLAG_EXTERNAL_STORAGE = ApplicationInfo.class.getField( "FLAG_EXTERNAL_STORAGE" ).getInt( null );
			}
			catch ( Exception e ) {
			}
		}

		if ( getSdk() >= 11 ) {
			try {
				SHOW_AS_ACTION_ALWAYS = MenuItem.class.getField( "SHOW_AS_ACTION_ALWAYS" ).getInt( null );
				SHOW_AS_ACTION_IF_ROOM = MenuItem.class.getField( "SHOW_AS_ACTION_IF_ROOM" ).getInt( null );
				SHOW_AS_ACTION_NEVER = MenuItem.class.getField( "SHOW_AS_ACTION_NEVER" ).getInt( null );
				SHOW_AS_ACTION_WITH_TEXT = MenuItem.class.getField( "SHOW_AS_ACTION_WITH_TEXT" ).getInt( null );
			}
			catch ( Exception e ) {
			}
		}
	}

	/** The id for home in the action bar */
	public final static int				HOME						= getHome();

	/** Cause only one instance of TelephonyManager is needed */
	private static TelephonyManager		tm;

	/** The sync object for TelephonyManager */
	private static final Object			tmSync						= new Object();

	/**
	 * On SDK 9 and above apply is invoked reflectively and the write is queued instead of
	 * blocking. Any reflective failure logs and falls back to commit, and below SDK 9 commit is
	 * called directly; commit's boolean result is dropped either way.
	 */
	public static void commit( SharedPreferences.Editor editor ) {
		if ( getSdk() >= 9 ) {
			try {
				SharedPreferences.Editor.class.getDeclaredMethod( "apply" ).invoke( editor );
			}
			catch ( Exception e ) {
				Log.w( TAG_CORE, "cannot happen", e );
				editor.commit();
			}
		}
		else {
			editor.commit();
		}
	}

	/** Get the location of a known capital city for the guessed country. */
	public static double[] getCountryLocation( Context context ) {
		// Each known code maps to a fixed two-value array, and matching ignores case. Both uk and
		// gb share one entry, and any unmatched code, including an empty one, gets the same pair
		// as us; for example, DE selects the de pair.
		double[] result;

		String country = guessCountry( context );

		if ( country.equalsIgnoreCase( "us" ) )
			result = new double[] { -77.03666687011719, 38.895111083984375 };
		else if ( country.equalsIgnoreCase( "pr" ) )
			result = new double[] { -66.0999984741211, 18.450000762939453 };
		else if ( country.equalsIgnoreCase( "gu" ) )
			result = new double[] { 144.75, 13.479166984558105 };
		else if ( country.equalsIgnoreCase( "ca" ) )
			result = new double[] { -75.66666412353516, 45.400001525878906 };
		else if ( country.equalsIgnoreCase( "uk" ) || country.equalsIgnoreCase( "gb" ) )
			result = new double[] { -0.1274999976158142, 51.50722122192383 };
		else if ( country.equalsIgnoreCase( "ie" ) )
			result = new double[] { -6.2597222328186035, 53.3477783203125 };
		else if ( country.equalsIgnoreCase( "de" ) )
			result = new double[] { 13.39888858795166, 52.50055694580078 };
		else if ( country.equalsIgnoreCase( "nl" ) )
			result = new double[] { 5.550000190734863, 52.31666564941406 };
		else if ( country.equalsIgnoreCase( "be" ) )
			result = new double[] { 4.349999904632568, 50.849998474121094 };
		else if ( country.equalsIgnoreCase( "es" ) )
			result = new double[] { -3.700000047683716, 40.43333435058594 };
		else if ( country.equalsIgnoreCase( "pt" ) )
			result = new double[] { -9.149999618530273, 38.766666412353516 };
		else if ( country.equalsIgnoreCase( "au" ) )
			result = new double[] { 149.12445068359375, -35.30805587768555 };
		else if ( country.equalsIgnoreCase( "no" ) )
			result = new double[] { 10.683333396911621, 59.93333435058594 };
		else if ( country.equalsIgnoreCase( "tw" ) )
			result = new double[] { 121.63333129882812, 25.03333282470703 };
		else if ( country.equalsIgnoreCase( "my" ) )
			result = new double[] { 101.6933364868164, 3.1475000381469727 };
		else if ( country.equalsIgnoreCase( "sg" ) )
			result = new double[] { 103.83333587646484, 1.2833329439163208 };
		else if ( country.equalsIgnoreCase( "bn" ) )
			result = new double[] { 114.94221496582031, 4.890283107757568 };
		else if ( country.equalsIgnoreCase( "is" ) )
			result = new double[] { -21.933332443237305, 64.13333129882812 };
		else if ( country.equalsIgnoreCase( "si" ) )
			result = new double[] { 14.508333206176758, 46.05555725097656 };
		else if ( country.equalsIgnoreCase( "hr" ) )
			result = new double[] { 15.983332633972168, 45.81666564941406 };
		else if ( country.equalsIgnoreCase( "cs" ) )
			result = new double[] { 20.462221145629883, 44.820556640625 };
		else if ( country.equalsIgnoreCase( "it" ) )
			result = new double[] { 12.5, 41.900001525878906 };
		else if ( country.equalsIgnoreCase( "ar" ) )
			result = new double[] { -58.38166809082031, -34.60333251953125 };
		else if ( country.equalsIgnoreCase( "jp" ) )
			result = new double[] { 139.6916961669922, 35.68950653076172 };
		else if ( country.equalsIgnoreCase( "kr" ) )
			result = new double[] { 126.97796630859375, 37.56653594970703 };
		else if ( country.equalsIgnoreCase( "bm" ) )
			result = new double[] { -64.783333, 32.3 };
		else if ( country.equalsIgnoreCase( "sv" ) )
			result = new double[] { -89.19, 13.69 };
		else if ( country.equalsIgnoreCase( "ru" ) )
			result = new double[] { 37.616667, 55.75 };
		else if ( country.equalsIgnoreCase( "by" ) )
			result = new double[] { 27.566667, 53.9 };
		else if ( country.equalsIgnoreCase( "ua" ) )
			result = new double[] { 30.523333, 50.45 };
		else if ( country.equalsIgnoreCase( "at" ) )
			result = new double[] { 16.3725, 48.208889 };
		else if ( country.equalsIgnoreCase( "mx" ) )
			result = new double[] { -99.13333129882812, 19.433332443237305 };
		else
			result = new double[] { -77.03666687011719, 38.895111083984375 };

		return result;
	}

	/**
	 * Builds a string from ANDROID_ID, adding an underscore and Build.SERIAL on SDK 9 and above.
	 * It then hashes the string's default-charset bytes into a name-based UUID, so the same inputs
	 * always give the same id.
	 */
	public static String getDeviceIdLight( Context context ) {
		String deviceID = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		if ( getSdk() >= 9 ) {
			try {
				deviceID += "_" + (String) Build.class.getField( "SERIAL" ).get( null );
			}
			catch ( Exception e ) {
				// If SERIAL cannot be read, the literal suffix _null is appended so the id keeps
				// the same shape.
				deviceID += "_null";
			}
		}
		try {
			return UUID.nameUUIDFromBytes( deviceID.getBytes() ).toString();
		}
		catch ( java.lang.AssertionError e ) {
			// An AssertionError from UUID generation yields this fixed marker instead of an id.
			return "noMD5";
		}
	}

	/** Return the id for home in the action bar */
	static int getHome() {
		// On SDK 11 and above the id is read from android.R.id at run time; otherwise, or if that
		// read fails, the constant compiled into this class is returned.
		if ( getSdk() >= 11 ) {
			try {
				return R.id.class.getField( "home" ).getInt( null );
			}
			catch ( Exception e ) {
			}
		}
		return android.R.id.home;
	}

	/** Returns the task affinity of the default launcher. */
	public static String getLauncher( Context context ) {
		// Resolves the activity for a MAIN intent with the HOME and DEFAULT categories and returns
		// its taskAffinity. It returns null when nothing resolves, when the activity info is
		// absent or when any exception occurs.
		try {
			PackageManager localPackageManager = context.getPackageManager();
			Intent localIntent = new Intent( "android.intent.action.MAIN" );
			localIntent.addCategory( "android.intent.category.HOME" );
			localIntent.addCategory( "android.intent.category.DEFAULT" );
			ResolveInfo localResolveInfo = localPackageManager
					.resolveActivity( localIntent, PackageManager.MATCH_DEFAULT_ONLY );
			if ( ( localResolveInfo != null ) && ( localResolveInfo.activityInfo != null ) ) {
				return localResolveInfo.activityInfo.taskAffinity;
			}
		}
		catch ( Exception localException ) {
		}
		return null;
	}

	/** get the SDK version */
	public static int getSdk() {
		return sdk;
	}

	/** Get the TelephonyManager */
	public static TelephonyManager getTelephonyManager( Context context ) {
		// The manager is fetched once from the first context passed and shared by all later
		// callers; if the service came back null, the next call tries again.
		synchronized ( tmSync ) {
			if ( tm == null ) {
				tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
			}
		}
		return tm;
	}

	/** Try to guess the country code. */
	private static String guessCountry( Context context ) {
		TelephonyManager tm = getTelephonyManager( context );
		String country = null;
		if ( tm != null )
			country = tm.getNetworkCountryIso();
		// A missing or empty network country falls back to the default locale's country, which may
		// itself be empty and then leads to the default pair.
		if ( country == null || country.length() == 0 )
			country = Locale.getDefault().getCountry();

		return country;
	}

	public static boolean hasLocationProvider( Context context, LocationManager lm ) {
		// A null manager is looked up from the context; a missing GPS provider or any exception
		// counts as no provider.
		if ( lm == null )
			lm = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		try {
			return lm.getProvider( LocationManager.GPS_PROVIDER ) != null;
		}
		catch ( Exception e ) {
			return false;
		}
	}

	public static boolean hasSystemFeature( Context context, String feature ) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature( feature );
	}

	/** is current connection not by wifi, ethernet or wimax */
	public static boolean isMobileConnection( Context context ) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		// A missing connectivity service or no active network is reported as mobile, returning
		// true.
		if ( cm == null )
			return true;
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if ( netInfo == null )
			return true;
		// Only wifi, type 9 and WiMAX count as non-mobile; every other type, for example
		// TYPE_MOBILE, returns true.
		if ( netInfo.getType() != ConnectivityManager.TYPE_WIFI && netInfo.getType() != 9 ) {
			if ( netInfo.getType() != ConnectivityManager.TYPE_WIMAX ) {
				return true;
			}
		}
		return false;
	}

	/** is App on external storage */
	public static boolean isOnExternalStorage( Context context ) {
		if ( getSdk() >= 8 ) {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo( context.getPackageName(), 0 );
				// Every bit of FLAG_EXTERNAL_STORAGE must be set in the application flags; below
				// SDK 8, or when the package is not found, the answer is false.
				if ( ( pi.applicationInfo.flags & FLAG_EXTERNAL_STORAGE ) == FLAG_EXTERNAL_STORAGE )
					return true;
				else
					return false;
			}
			catch ( PackageManager.NameNotFoundException e ) {
				return false;
			}
		}
		return false;
	}

	/** is device plugged in */
	public static boolean isPlugged( Context context ) {
		boolean isPlugged = false;
		// Registering a null receiver only returns the current sticky battery intent; a plugged
		// extra of 0, or no intent at all, means not plugged.
		Intent intent = context.registerReceiver( null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
		if ( intent != null ) {
			int plugged = intent.getIntExtra( "plugged", 0 );
			isPlugged = plugged != 0;
		}
		return isPlugged;
	}

	public static boolean isProviderEnabled( LocationManager lm, String provider ) {
		try {
			// Any exception is reported as disabled rather than thrown.
			return lm.isProviderEnabled( provider );
		}
		catch ( Exception e ) {
			return false;
		}
	}

	/** is screen on */
	public static boolean isScreenOn( PowerManager pm ) {
		// Below SDK 7, on a reflective failure or on a null result, the screen is reported as off.
		if ( getSdk() >= 7 ) {
			try {
				Method m = PowerManager.class.getMethod( "isScreenOn" );
				Object result = m.invoke( pm );
				if ( result != null )
					return (Boolean) result;
			}
			catch ( Exception e ) {
				Log.w( TAG_CORE, e );
			}
		}
		return false;
	}

	/** Load raw resource text file */
	public static String loadRawTextFile( Context context, int resource ) {
		final InputStream stream = context.getResources().openRawResource( resource );
		String result = null;

		try {
			byte[] data = new byte[0];

			// Reads in 16 KB chunks and grows data on each round by copying the old bytes plus the
			// new chunk; for example, a 40 KB file might take reads of 16, 16 and 8 KB before read
			// returns -1.
			byte[] chunk = new byte[16 * 1024];

			int c;

			while ( ( c = stream.read( chunk ) ) >= 0 ) {
				byte[] newData = new byte[data.length + c];

				System.arraycopy( data, 0, newData, 0, data.length );

				System.arraycopy( chunk, 0, newData, data.length, c );

				data = newData;
			}

			// Bytes are decoded as UTF-8 only after the whole stream is read, so a multibyte
			// character split across chunks stays intact; on IOException the result stays null.
			result = new String( data, UTF8 );
		}
		catch ( IOException e ) {
			Log.w( TAG_CORE, "loadRawTextFile " + resource, e );
		}
		finally {
			if ( stream != null ) {
				try {
					stream.close();
				}
				catch ( IOException e1 ) {
				}
			}
		}

		return result;
	}

	/** Set ShowAsAction to the given Menu Item */
	public static void setShowAsAction( MenuItem item, int showAsAction ) {
		try {
			// Any Throwable from Api11, linkage errors included, is swallowed, so the caller never
			// sees a failure.
			Api11.setShowAsAction( item, showAsAction );
		}
		catch ( Throwable t ) {
		}
	}
}
