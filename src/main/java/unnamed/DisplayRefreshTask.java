/*
 * Last step after a display-shop purchase: it refreshes whichever settings screens the bought SKU
 * unlocks.
 */
package unnamed;

class DisplayRefreshTask implements Runnable {
	private final DisplayPurchaseTask task;

	public DisplayRefreshTask(DisplayPurchaseTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		SettingsFragment settingsFragment = task.listener.settingsFragment;
		if (settingsFragment.billingManager == null) {

			// With billingManager null, as onDestroy leaves it, no screen is touched. Ads are
			// refreshed only for the six full SKUs or "alarms".
			if (task.sku.equals("full") || task.sku.equals("full_playpass") || task.sku.equals("subscription_full") || task.sku.equals("sub_full_yearly_23")
					|| task.sku.equals("sub_full_weekly_26") || task.sku.equals("sub_full_monthly_23") || task.sku.equals("alarms")) {
				AdsRefresher.refresh(settingsFragment.getContext());
			}

			return;
		}

		// The display items are restored for every SKU. The six full SKUs also restore location
		// and alarm items and refresh ads, so "alarms" updates only the display screen.
		settingsFragment.updateDisplayMoreItems();

		if (task.sku.equals("full") || task.sku.equals("full_playpass") || task.sku.equals("subscription_full") || task.sku.equals("sub_full_yearly_23") || task.sku.equals("sub_full_weekly_26")
				|| task.sku.equals("sub_full_monthly_23")) {
			settingsFragment.updateLocationItems(false);
			AdsRefresher.refresh(settingsFragment.getContext());
			settingsFragment.updateAlarmsMoreItems();
		}
	}
}
