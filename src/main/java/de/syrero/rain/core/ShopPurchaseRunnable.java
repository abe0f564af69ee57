/*
 * Runs after billing reconnects and starts the purchase of the chosen SKU, with ShopUnlockRunnable
 * as completion, unless the SKU is temporary_full or the client is gone.
 */
package de.syrero.rain.core;

public class ShopPurchaseRunnable implements Runnable {
	final ShopCallback callback;

	public ShopPurchaseRunnable(ShopCallback mainCore, String id) {
		this.callback = mainCore;
		this.sku = id;
	}

	final String sku;

	@Override
	public void run() {
		if (!sku.equals("temporary_full") && callback.ads.iapHelper != null && !callback.ads.iapHelper.isClientNull()) {
			callback.ads.iapHelper.purchase(sku, new ShopUnlockRunnable(this), null);
		}
	}
}
