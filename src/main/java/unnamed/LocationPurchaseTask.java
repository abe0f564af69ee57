/*
 * Second step of a location purchase, handed to billingManager.connect. It checks billingManager
 * and its client again when run, since onDestroy may have nulled the field, and then asks for the
 * SKU's purchase with LocationRefreshTask as the follow-up.
 */
package unnamed;

class LocationPurchaseTask implements Runnable {
	protected final LocationPurchaseListener listener;
	protected final String sku;

	public LocationPurchaseTask(LocationPurchaseListener listener, String sku) {
		this.listener = listener;
		this.sku = sku;
	}

	@Override
	public void run() {
		if (listener.settingsFragment.billingManager != null && !listener.settingsFragment.billingManager.isClientNull()) {
			listener.settingsFragment.billingManager.purchase(sku, new LocationRefreshTask(this), null);
		}
	}
}
