/*
 * Applies a finished purchase. Full and subscription SKUs call alignForAds(false, false) and
 * AdsRefresher, alarms only refreshes, and remove-ads SKUs only realign. Then an unlock snackbar
 * appears and, when requested, addLocation is retried.
 */
package de.syrero.rain.core;

import unnamed.AdsRefresher;

public class ShopUnlockRunnable implements Runnable {
	final ShopPurchaseRunnable purchase;

	public ShopUnlockRunnable(ShopPurchaseRunnable purchase) {
		this.purchase = purchase;
	}

	@Override
	public void run() {
		// With the billing helper gone, only the refresh runs for full or alarms SKUs, with no
		// snackbar, because showSnackBarUnlock needs the helper.
		if (purchase.callback.ads.iapHelper == null) {
			if (purchase.sku.equals("full") 
					|| purchase.sku.equals("full_playpass")
					|| purchase.sku.equals("subscription_full")
					|| purchase.sku.equals("sub_full_yearly_23")
					|| purchase.sku.equals("sub_full_weekly_26")
					|| purchase.sku.equals("sub_full_monthly_23")
					|| purchase.sku.equals("alarms")) {
				AdsRefresher.refresh(purchase.callback.ads.main);
				return;
			}
		} else {
			switch (purchase.sku) {
				case "alarms":
					AdsRefresher.refresh(purchase.callback.ads.main);
					break;
				case "full":
				case "full_playpass":
				case "subscription_full":
				case "sub_full_yearly_23":
				case "sub_full_weekly_26":
				case "sub_full_monthly_23":
					purchase.callback.ads.alignForAds(false, false);
					AdsRefresher.refresh(purchase.callback.ads.main);
					break;
				case "remove_ads":
				case "sub_remove_ads_yearly_23":
					purchase.callback.ads.alignForAds(false, false);
					break;
			}

			purchase.callback.ads.showSnackBarUnlock(purchase.sku);

			if (purchase.callback.addLocationAfterUnlock) {
				purchase.callback.ads.addLocation();
			}
		}
	}
}
