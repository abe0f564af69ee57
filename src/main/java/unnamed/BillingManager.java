package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * The app's billing: its products, their texts and icons, on InAppBilling. Purchase state goes to
 * the global preferences, where the gates (ConnectivityUtil, NetworkPolicy) read it.
 */
public class BillingManager extends InAppBilling {
	static final String[] IN_APP_IDS = {"full", "alarms", "locations", "display", "widget", "remove_ads"};
	/**
	 * Kept last in getAllProductIds: MainCoreAds treats the last five ids as subscriptions.
	 */
	static final String[] SUBSCRIPTION_IDS = {"sub_full_yearly_23", "sub_full_monthly_23", "sub_full_weekly_26",
			"subscription_full", "sub_remove_ads_yearly_23"};

	public BillingManager(Activity activity) {
		super(activity, LocationHelper.getPreferences(activity, null));
	}

	@Override
	public String[] getInAppProductIds() {
		return IN_APP_IDS;
	}

	@Override
	public String[] getSubscriptionProductIds() {
		return SUBSCRIPTION_IDS;
	}

	@Override
	public String[] getAllProductIds() {
		String[] all = new String[IN_APP_IDS.length + SUBSCRIPTION_IDS.length];
		System.arraycopy(IN_APP_IDS, 0, all, 0, IN_APP_IDS.length);
		System.arraycopy(SUBSCRIPTION_IDS, 0, all, IN_APP_IDS.length, SUBSCRIPTION_IDS.length);
		return all;
	}

	/**
	 * Play Pass grants the full version as a product of its own.
	 */
	@Override
	public String[] getInAppOwnedIds() {
		String[] owned = new String[IN_APP_IDS.length + 1];
		System.arraycopy(IN_APP_IDS, 0, owned, 0, IN_APP_IDS.length);
		owned[IN_APP_IDS.length] = "full_playpass";
		return owned;
	}

	@Override
	public String[] getSubscriptionOwnedIds() {
		return SUBSCRIPTION_IDS;
	}

	/**
	 * The string named "sku_" + sku + suffix, or the sku itself when there is none.
	 */
	private String text(String sku, String suffix) {
		Resources res = activity.getResources();
		int id = res.getIdentifier("sku_" + sku + suffix, "string", activity.getPackageName());
		return id != 0 ? res.getString(id) : sku;
	}

	@Override
	public String getProductTitle(String sku, boolean small) {
		return text(sku, "");
	}

	@Override
	public CharSequence getProductDescription(String sku, boolean small) {
		return text(sku, "Hint");
	}

	@Override
	public Drawable getProductIcon(String sku) {
		return getDefaultIcon();
	}

	/**
	 * The product icon tinted with the given colour.
	 */
	@Override
	public Drawable getProductIconSized(String sku, int color) {
		Drawable icon = getProductIcon(sku).mutate();
		icon.setTint(color);
		return icon;
	}

	@Override
	public Drawable getDefaultIcon() {
		return activity.getDrawable(DrawableResources.shopping_cart_24px);
	}

	/**
	 * The app's licence key is not part of this source tree and none is made, so no purchase
	 * signature verifies here.
	 */
	@Override
	public String getPublicKey() {
		return null;
	}

	/**
	 * The screens read the gates again when they resume.
	 */
	@Override
	public void onPurchaseChanged() {
	}
}
