/*
 * Handles a product chosen in the shop dialog: oldpro opens the store link from resources, and any
 * other SKU reconnects billing and passes to ShopPurchaseRunnable, carrying addLocationAfterUnlock
 * on to ShopUnlockRunnable.
 */
package de.syrero.rain.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import unnamed.StringRes;
import unnamed.PurchaseListener;

public class ShopCallback implements PurchaseListener {
	final MainCoreAds ads;
	final boolean addLocationAfterUnlock;

	public ShopCallback(MainCoreAds mainCore, boolean addLocationAfterUnlock) {
		this.ads = mainCore;
		this.addLocationAfterUnlock = addLocationAfterUnlock;
	}

	@Override
	public void onSkuSelected(String sku) {
		if (sku.equals("oldpro")) {
			String url = ads.main.getString(StringRes.play_plus);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				ads.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				ads.showSnackBar(134);
			}
			return;
		}

		// Nothing happens when the billing helper is gone.
		if (ads.iapHelper == null)
			return;

		ads.iapHelper.connect(new ShopPurchaseRunnable(this, sku), null);
	}

	@Override
	public void cancel() {
	}
}
