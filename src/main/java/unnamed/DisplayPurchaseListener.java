/*
 * Handles a SKU picked in the shop dialog that showDisplayPurchase opens. Two special SKUs act at
 * once. Any other SKU starts a chain that runs DisplayPurchaseTask and then DisplayRefreshTask,
 * and both reach the fragment's billingManager through settingsFragment.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import de.syrero.rain.core.MainCoreAds;

class DisplayPurchaseListener implements PurchaseListener {
	protected final SettingsFragment settingsFragment;

	public DisplayPurchaseListener(SettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}

	@Override
	public void onSkuSelected(final String sku) {

		if (sku.equals("temporary_full")) {
			MainCoreAds.initMobileAds(settingsFragment.getContext());
		}
		else if (sku.equals("oldpro")) {
			// For "oldpro" the URL from the string resource is opened with a view intent. If no
			// app can handle it, startActivity throws ActivityNotFoundException and the pick is
			// dropped without any message.
			String url = settingsFragment.getString(StringRes.play_plus);
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			try {
				settingsFragment.startActivity(i);
			} catch (ActivityNotFoundException ex) {
				return;
			}
		}
		else {
			if (settingsFragment.billingManager != null) {
				// If billingManager is null, no purchase starts.
				settingsFragment.billingManager.connect(new DisplayPurchaseTask(DisplayPurchaseListener.this, sku), null);
			}
		}
	}

	/**
	 * Cancelling the shop dialog does nothing here.
	 */
	@Override
	public void cancel() {
	}
}
