package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Subscription and purchase queries on the stored purchase state, and the data-saver policy that
 * requests to the weather server carry.
 */
public class NetworkPolicy {
	/**
	 * Subscriptions are told apart from one-time products by their id, as InAppBilling.purchase
	 * does.
	 */
	public static boolean isSubscription(String sku) {
		return sku.startsWith("subscription_") || sku.startsWith("sub_");
	}

	public static boolean isPurchased(Context context, String sku) {
		return ConnectivityUtil.isPurchased(context, sku);
	}

	public static boolean hasPurchase(Context context, String sku) {
		return ConnectivityUtil.isPurchased(context, sku);
	}

	public static boolean isSubscribed(Context context, String sku) {
		return isSubscription(sku) && ConnectivityUtil.isPurchased(context, sku);
	}

	public static boolean isFullUnlocked(Context context, String sku) {
		return ConnectivityUtil.isUnlocked(context, sku);
	}

	public static boolean isProUser(Context context) {
		return ConnectivityUtil.isFullVersion(context);
	}

	/**
	 * True unless data saver restricts this app's background data on metered networks.
	 */
	public static boolean isEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}
}
