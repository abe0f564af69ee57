/*
 * Last step after a location-shop purchase. It refreshes ads and then the fragment's gated items.
 */
package unnamed;

class LocationRefreshTask implements Runnable {
	private final LocationPurchaseTask task;

	public LocationRefreshTask(LocationPurchaseTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		SettingsFragment settingsFragment = task.listener.settingsFragment;
		// Ads are refreshed for every SKU, even when billingManager is null and the screen updates
		// are skipped.
		AdsRefresher.refresh(settingsFragment.getContext());

		if (settingsFragment.billingManager != null) {

			settingsFragment.updateAlarmsMoreItems();

			settingsFragment.updateLocationItems(task.listener.openLocations);

			// Display items come back only for the six full SKUs; "alarms" restores alarm and
			// location items alone.
			if (task.sku.equals("full") || task.sku.equals("full_playpass") || task.sku.equals("subscription_full") || task.sku.equals("sub_full_yearly_23") || task.sku.equals("sub_full_weekly_26")
					|| task.sku.equals("sub_full_monthly_23")) {
				settingsFragment.updateDisplayMoreItems();
			}
		}
	}
}
