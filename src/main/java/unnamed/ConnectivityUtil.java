package unnamed;

import android.content.Context;

import de.syrero.rain.core.util.Util;

/**
 * The purchase gates. Each reads only the purchase state that InAppBilling keeps in the global
 * preferences (InAppBilling.PREFS_ followed by the product id).
 */
public class ConnectivityUtil {
	/**
	 * Products that unlock every feature and remove the ads.
	 */
	public static final String[] FULL_PRODUCTS = {"full", "full_playpass", "subscription_full",
			"sub_full_yearly_23", "sub_full_weekly_26", "sub_full_monthly_23"};

	public static boolean isPurchased(Context context, String sku) {
		return LocationHelper.getPreferences(context, null).getBoolean(InAppBilling.PREFS_ + sku, false);
	}

	public static boolean isFullVersion(Context context) {
		for (String sku : FULL_PRODUCTS) {
			if (isPurchased(context, sku)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A feature is unlocked by its own product or by any full product.
	 */
	public static boolean isUnlocked(Context context, String sku) {
		return isPurchased(context, sku) || isFullVersion(context);
	}

	public static boolean isEnabled(Context context, String sku) {
		return isUnlocked(context, sku);
	}

	public static boolean hasFeature(Context context, String sku) {
		return isUnlocked(context, sku);
	}

	/**
	 * What the gate answers for a product, for the diagnostics report.
	 */
	public static boolean getIapCheckState(Context context, String sku) {
		return isUnlocked(context, sku);
	}

	/**
	 * The Plus build is bought as a whole, so it has no shop.
	 */
	public static boolean isShopDisabled(Context context) {
		return Util.isPlus(context);
	}

	// The connection state and the background rain check (not purchase gates).

	private static ConnectivityUtil instance;

	public static synchronized ConnectivityUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectivityUtil();
		}
		return instance;
	}

	public static boolean isConnected(Context context) {
		android.net.NetworkInfo info = ((android.net.ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The network in use is not metered, so the data saver does not hold the check back.
	 */
	public boolean isConnectionAllowed(Context context) {
		return isConnected(context) && !((android.net.ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
	}

	/**
	 * The data saver holds the app's background data back now.
	 */
	public boolean isRestricted(Context context) {
		return de.syrero.rain.core.util.Utils.isConnectionRestricted(context) && !isConnectionAllowed(context);
	}

	/**
	 * The periodic rain check is scheduled.
	 */
	public boolean isRunning(Context context) {
		return AlarmScheduler.getScheduledAlarms(context).length > 0;
	}

	public void start(Context context, boolean force) {
		AlarmScheduler.scheduleAll(context);
	}
}
