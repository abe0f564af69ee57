/*
 * Settings screen, chosen by rootKey, that gates extra settings for the locations/alarms pair and
 * the display/widget pair behind a shop. When neither feature of a pair is enabled,
 * onCreatePreferences adds a shop category with a buy entry and greys out that pair's settings.
 * After a purchase or on resume, updateLocationItems, updateDisplayMoreItems and
 * updateAlarmsMoreItems remove that category and restore the icons. A toolbar item toggles
 * extraSettingsHidden, which is stored as hideExtraSettingsUntil, and the three update…Visibility
 * methods apply it. billingManager and purchaseDialog are shared with the purchase listeners and
 * tasks, and they are dismissed or cleared in onPause and onDestroy.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.R;
import androidx.preference.SwitchPreference;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.MainCoreAds;
import de.syrero.rain.core.util.Utils;

public class SettingsFragment extends RainConfigureFragment {
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The toggle item is added only if hasShopMenu was already set. Its id 2 is what
		// onOptionsItemSelected switches on, and configItem keeps it so onResume and
		// onActivityResult can swap its icon.
		if (hasShopMenu) {
			MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, StringRes.config_more).setIcon(extraSettingsHidden ? DrawableResources.visibility_off_24dp : DrawableResources.visibility_24dp);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			configItem = item;
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);
		android.content.Context themedContext = null;

		// A themed context is built only when at least one feature pair is fully disabled. Each
		// shop branch below requires such a pair, so themedContext is never null where a branch
		// uses it.
		if ((!ConnectivityUtil.isEnabled(getContext(), "locations") && !ConnectivityUtil.isEnabled(getContext(), "alarms"))
				|| (!ConnectivityUtil.isEnabled(getContext(), "display") && !ConnectivityUtil.isEnabled(getContext(), "widget"))) {
			TypedValue tv = new TypedValue();
			getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, tv, true);
			int theme = tv.resourceId;
			// A resource id of 0 means the theme has no preferenceTheme. The method then stops
			// before adding shop entries or applying visibility.
			if (theme > 0) {
				themedContext = new ContextThemeWrapper(getActivity(), theme);
			} else {
				StateChecks.illegalState("Must specify preferenceTheme in theme");
				return;
			}

			hasShopMenu = true;
		}

		// 0 hides the extra settings for good, a future time hides them until then
		long time = getPreferenceManager().getSharedPreferences().getLong("hideExtraSettingsUntil", -1);
		// Worked values: the default -1 gives false, so the settings are shown; a stored time one
		// hour ahead gives true until that moment passes, then false.
		extraSettingsHidden = time == 0 || (time > 0 && System.currentTimeMillis() < time);

		// Location subscreen with neither locations nor alarms enabled: a shop category goes on
		// top (order -2) and the paid settings are greyed out.
		if (rootKey != null && rootKey.equals("location_main_automaticSettings") && !ConnectivityUtil.isEnabled(getContext(), "locations")
				&& !ConnectivityUtil.isEnabled(getContext(), "alarms")) {
			final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("location_main_automaticSettings");

			PreferenceCategory category = new PreferenceCategory(themedContext);
			category.setOrder(-2);
			category.setTitle(StringRes.shop);
			category.setKey("shopLocations");
			// The keys of the category, the buy screen and the placeholder are the ones
			// updateLocationsVisibility toggles. updateLocationItems removes the category by its
			// key.
			preferenceScreen.addPreference(category);

			Drawable shopIcon = Utils.getTintedDrawable(getContext(), DrawableResources.shopping_cart_24px);

			PreferenceScreen shopEntry = getPreferenceManager().createPreferenceScreen(themedContext);
			shopEntry.setKey("buyLocations");
			// The location buy entry uses the same sku_alarms title as the alarm buy entry.
			shopEntry.setTitle(getString(StringRes.sku_alarms));
			shopEntry.setIcon(shopIcon);
			shopEntry.setSummary(getString(StringRes.shopHint));

			Preference pref = new Preference(themedContext);
			pref.setKey("shopLocations_placeholder");
			shopEntry.addPreference(pref);
			category.addPreference(shopEntry);

			Drawable icon = Utils.getDisabledIcon(shopIcon);

			Preference dynamicRate = findPreference("locationIntervalDynamic");
			dynamicRate.setIcon(icon);
			dynamicRate.setEnabled(false);

			// locationInterval gets only the disabled icon and stays enabled. updateLocationItems
			// likewise restores only its icon.
			Preference staticRate = findPreference("locationInterval");
			staticRate.setIcon(icon);
		}

		// Display subscreen with neither display nor widget enabled. These shop keys are matched
		// in updateDisplayVisibility and updateDisplayMoreItems.
		if (rootKey != null && rootKey.equals("config_display_more") && !ConnectivityUtil.isEnabled(getContext(), "display")
				&& !ConnectivityUtil.isEnabled(getContext(), "widget")) {
			final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("config_display_more");
			PreferenceCategory category = new PreferenceCategory(themedContext);
			category.setOrder(-2);
			category.setTitle(StringRes.shop);
			category.setKey("shop");
			preferenceScreen.addPreference(category);

			Drawable shopIcon = Utils.getTintedDrawable(getContext(), DrawableResources.shopping_cart_24px);

			PreferenceScreen shopEntry = getPreferenceManager().createPreferenceScreen(themedContext);
			shopEntry.setKey("buyDisplay");
			shopEntry.setTitle(getString(StringRes.sku_display));
			shopEntry.setIcon(shopIcon);
			shopEntry.setSummary(getString(StringRes.shopHint));

			Preference pref = new Preference(themedContext);
			pref.setKey("shop_placeholder");
			shopEntry.addPreference(pref);
			category.addPreference(shopEntry);

			Drawable icon = Utils.getDisabledIcon(shopIcon);

			Preference preference;

			// Each of the seven display settings gets the greyed cart icon and is disabled;
			// updateDisplayMoreItems reverses them one by one.
			preference = findPreference("animationLength");
			preference.setIcon(icon);
			preference.setEnabled(false);

			Preference dynamicRate = findPreference("dynamicAnimationRate");
			dynamicRate.setIcon(icon);
			dynamicRate.setEnabled(false);

			Preference staticRate = findPreference("animationRate");
			staticRate.setIcon(icon);
			staticRate.setEnabled(false);

			preference = findPreference("animationSpeed");
			preference.setIcon(icon);
			preference.setEnabled(false);

			preference = findPreference("transparency");
			preference.setIcon(icon);
			preference.setEnabled(false);

			preference = findPreference("viewingDirection");
			preference.setIcon(icon);
			preference.setEnabled(false);

			preference = findPreference("showRadius");
			preference.setIcon(icon);
			preference.setEnabled(false);

		}

		// Alarm subscreen with neither alarms nor locations enabled. It uses the same gating as
		// the location branch, under the keys "shopAlarms", "buyAlarms" and
		// "shopAlarms_placeholder".
		if (rootKey != null && rootKey.equals("alarm_more") && !ConnectivityUtil.isEnabled(getContext(), "alarms")
				&& !ConnectivityUtil.isEnabled(getContext(), "locations")) {
			final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("alarm_more");
			PreferenceCategory category = new PreferenceCategory(themedContext);
			category.setOrder(-2);
			category.setTitle(StringRes.shop);
			category.setKey("shopAlarms");
			preferenceScreen.addPreference(category);

			Drawable shopIcon = Utils.getTintedDrawable(getContext(), DrawableResources.shopping_cart_24px);

			PreferenceScreen shopEntry = getPreferenceManager().createPreferenceScreen(themedContext);
			shopEntry.setKey("buyAlarms");
			shopEntry.setTitle(getString(StringRes.sku_alarms));
			shopEntry.setIcon(shopIcon);
			shopEntry.setSummary(getString(StringRes.shopHint));

			Preference pref = new Preference(themedContext);
			pref.setKey("shopAlarms_placeholder");
			shopEntry.addPreference(pref);
			category.addPreference(shopEntry);

			Drawable icon = Utils.getDisabledIcon(shopIcon);

			Preference dynamicRate = findPreference("intervalDynamicNew");
			dynamicRate.setIcon(icon);
			dynamicRate.setEnabled(false);

			// interval stays enabled; only its icon changes.
			Preference staticRate = findPreference("interval");
			staticRate.setIcon(icon);

			Preference preference;

			preference = findPreference("sector");
			preference.setIcon(icon);
			preference.setEnabled(false);

			preference = findPreference("volumeStream2");
			preference.setIcon(icon);
			preference.setEnabled(false);
		}

		// Runs last so the shop entries just added already follow extraSettingsHidden.
		updateLocationsVisibility();
		updateDisplayVisibility();
		updateAlarmsVisibility();
	}

	/**
	 * Undoes the location gating. With rootKey null it resets the "locations" entry's icon and
	 * clears its summary. On the location subscreen it removes the shop category, if still
	 * present, and restores the icons. It assumes the keyed preferences exist on the matching
	 * screen.
	 */
	public void updateLocationItems(boolean openLocations) {
		PreferenceScreen preferenceScreen = getPreferenceScreen();


		if (rootKey == null) {
			Preference preference = preferenceScreen.findPreference("locations");
			preference.setIcon(DrawableResources.add_location_white24);
			preference.setSummary(null);
		}

		if (rootKey != null && rootKey.equals("location_main_automaticSettings")) {
			final PreferenceScreen preferenceScreen2 = (PreferenceScreen) preferenceScreen.findPreference("location_main_automaticSettings");

			// A null shop means the category was never added or is already gone, so the restore
			// runs at most once per screen instance.
			Preference shop = preferenceScreen.findPreference("shopLocations");
			if (shop != null) {
				preferenceScreen2.removePreference(shop);

				Preference dynamicRate = preferenceScreen2.findPreference("locationIntervalDynamic");
				dynamicRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_donut_large_white_24dp));
				// The dynamic rate is not simply switched on: it follows the stored
				// "location_main_automatic" value, which defaults to true.
				dynamicRate.setEnabled(getPreferenceManager().getSharedPreferences().getBoolean("location_main_automatic", true));

				Preference staticRate = preferenceScreen2.findPreference("locationInterval");
				staticRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_view_week_white_24dp));
			}
		}

		// With openLocations true the locations list opens as if its entry had been tapped. This
		// works only at root, where that entry exists.
		if (rootKey == null && openLocations) {
			onPreferenceStartScreen(this, (PreferenceScreen) preferenceScreen.findPreference("locations"));
		}

		updateLocationsVisibility();
	}

	/**
	 * Undoes the display gating on the display subscreen, and only if the "shop" category is still
	 * there. It then reapplies display visibility.
	 */
	public void updateDisplayMoreItems() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (rootKey != null && rootKey.equals("config_display_more")) {
			final PreferenceScreen preferenceScreen2 = (PreferenceScreen) preferenceScreen.findPreference("config_display_more");
			Preference shop = preferenceScreen.findPreference("shop");
			if (shop != null) {
				preferenceScreen2.removePreference(shop);

				Preference staticRate = preferenceScreen2.findPreference("animationLength");
				staticRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.update_24dp));
				staticRate.setEnabled(true);

				Preference staticRateAnimation = preferenceScreen2.findPreference("dynamicAnimationRate");
				staticRateAnimation.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_view_week_white_24dp));
				staticRateAnimation.setEnabled(true);

				// The cast requires dynamicAnimationRate to be a SwitchPreference. animationRate
				// is enabled only while that switch is off; a checked switch leaves animationRate
				// disabled.
				boolean checked = ((SwitchPreference) staticRateAnimation).isChecked();

				staticRate = preferenceScreen2.findPreference("animationRate");
				staticRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_swap_horiz_white_24dp));
				staticRate.setEnabled(!checked);

				staticRate = preferenceScreen2.findPreference("animationSpeed");
				staticRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_slow_motion_video_white_24dp));
				staticRate.setEnabled(true);

				staticRate = preferenceScreen2.findPreference("transparency");
				staticRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_opacity_white_24dp));
				staticRate.setEnabled(true);

				staticRate = preferenceScreen2.findPreference("viewingDirection");
				staticRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_remove_red_eye_white_24dp));
				staticRate.setEnabled(true);

				staticRate = preferenceScreen2.findPreference("showRadius");
				staticRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_adjust_white_24dp));
				staticRate.setEnabled(true);
			}
		}

		updateDisplayVisibility();
	}

	/**
	 * Undoes the alarm gating on the alarm subscreen, and only while "shopAlarms" is still
	 * present. It then reapplies alarm visibility.
	 */
	public void updateAlarmsMoreItems() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (rootKey != null && rootKey.equals("alarm_more")) {
			final PreferenceScreen preferenceScreen2 = (PreferenceScreen) preferenceScreen.findPreference("alarm_more");
			Preference shop = preferenceScreen.findPreference("shopAlarms");
			if (shop != null) {
				preferenceScreen2.removePreference(shop);

				Preference staticRate = preferenceScreen2.findPreference("intervalDynamicNew");
				staticRate.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_donut_large_white_24dp));
				staticRate.setEnabled(true);

				// interval gets only its icon back, since onCreatePreferences never disabled it.
				Preference preference = preferenceScreen2.findPreference("interval");
				preference.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_view_week_white_24dp));

				preference = preferenceScreen2.findPreference("sector");
				preference.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_timelapse_white_24dp));
				preference.setEnabled(true);

				preference = preferenceScreen2.findPreference("volumeStream2");
				preference.setIcon(Utils.getTintedDrawable(getContext(), DrawableResources.ic_volume_up_white_24dp));
				preference.setEnabled(true);
			}
		}

		updateAlarmsVisibility();
	}

	/**
	 * Intercepts six keys. "alarms" and "widgets_placeholder2" open their lists in
	 * MainFragmentActivity with request codes 9 and 11, so returning reaches onActivityResult.
	 * "locations" starts without a result. The three buy keys open the matching shop dialog. Any
	 * other key, or a null key, goes to the superclass.
	 */
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
		if (preferenceScreen.getKey() != null) {
			if (preferenceScreen.getKey().equals("alarms")) {
				Bundle params = new Bundle();
				// The logged item_id is "mainconfig_" plus the key, for example
				// "mainconfig_alarms".
				params.putString("item_id", "mainconfig_" + preferenceScreen.getKey());
				Analytics.getInstance(getContext()).logEvent("preferenceStart", params);

				Intent intent = new Intent(activity, MainFragmentActivity.class);
				intent.setAction("none");
				intent.putExtra("class", AlarmsPreferenceFragment.class);
				intent.putExtra("className", AlarmsPreferenceFragment.class.getName());
				intent.putExtra("locationId", locationId);

				startActivityForResult(intent, 9);
				return true;
			}
			else if (preferenceScreen.getKey().equals("locations")) {
				Bundle params = new Bundle();
				params.putString("item_id", "mainconfig_" + preferenceScreen.getKey());
				Analytics.getInstance(getContext()).logEvent("preferenceStart", params);

				Intent intent = new Intent(activity, MainFragmentActivity.class);
				intent.setAction("none");
				intent.putExtra("class", LocationListFragment.class);
				intent.putExtra("className", LocationListFragment.class.getName());

				startActivity(intent);
				return true;
			}
			else if (preferenceScreen.getKey().equals("buyDisplay")) {
				showDisplayPurchase();
				return true;
			}
			else if (preferenceScreen.getKey().equals("buyLocations")) {
				// Tapping the buy entry never opens the locations list after purchase; only
				// callers that pass true do that.
				showLocationsPurchase(false);
				return true;
			}
			else if (preferenceScreen.getKey().equals("buyAlarms")) {
				showAlarmsPurchase();
				return true;
			}
			else if (preferenceScreen.getKey().equals("widgets_placeholder2")) {
				Bundle params = new Bundle();
				params.putString("item_id", "mainconfig_" + preferenceScreen.getKey());
				Analytics.getInstance(getContext()).logEvent("preferenceStart", params);

				Intent intent = new Intent(activity, MainFragmentActivity.class);
				intent.setAction("none");
				intent.putExtra("class", WidgetListFragment.class);
				intent.putExtra("className", WidgetListFragment.class.getName());
				intent.putExtra("locationId", locationId);

				startActivityForResult(intent, 11);
				return true;
			}
		}
		return super.onPreferenceStartScreen(preferenceFragment, preferenceScreen);
	}

	/**
	 * Returns at once unless the fragment is visible. A new BillingManager is made when the
	 * current one is null or its client is null, and it is passed to the activity. That activity
	 * must implement AlternativeResultHost, or the cast throws ClassCastException.
	 */
	public void showLocationsPurchase(boolean openLocations) {
		if (!isVisible()) {
			return;
		}

		FragmentManager fm = getFragmentManager();

		if (billingManager == null || billingManager.isClientNull()) {
			billingManager = new BillingManager(getActivity());
			((AlternativeResultHost) getActivity()).setResult(billingManager);
		}

		// Each call makes a fresh dialog and stores it in purchaseDialog so onPause can dismiss
		// it.
		purchaseDialog = new ShopDialogFragment();

		purchaseDialog.configure(billingManager, true, new LocationPurchaseListener(this, openLocations), true, getResources().getColor(ColorResources.accent));
		// The tag "alarms" is shared with showAlarmsPurchase.
		purchaseDialog.show(fm, "alarms");
	}

	/**
	 * Same flow as showLocationsPurchase, but with a DisplayPurchaseListener and the tag
	 * "display".
	 */
	public void showDisplayPurchase() {
		if (!isVisible()) {
			return;
		}

		FragmentManager fm = getFragmentManager();

		if (billingManager == null || billingManager.isClientNull()) {
			billingManager = new BillingManager(getActivity());
			((AlternativeResultHost) getActivity()).setResult(billingManager);
		}

		purchaseDialog = new ShopDialogFragment();

		purchaseDialog.configure(billingManager, true, new DisplayPurchaseListener(this), true, getResources().getColor(ColorResources.accent));
		purchaseDialog.show(fm, "display");
	}

	/**
	 * Same flow, with an inline listener that behaves like LocationPurchaseListener with
	 * openLocations false and uses the fragment's fields directly.
	 */
	public void showAlarmsPurchase() {
		if (!isVisible()) {
			return;
		}

		FragmentManager fm = getFragmentManager();

		if (billingManager == null || billingManager.isClientNull()) {
			billingManager = new BillingManager(getActivity());
			((AlternativeResultHost) getActivity()).setResult(billingManager);
		}

		purchaseDialog = new ShopDialogFragment();

		purchaseDialog.configure(billingManager, true, new PurchaseListener() {

			@Override
			public void onSkuSelected(final String sku) {

				if (sku.equals("temporary_full")) {
					MainCoreAds.initMobileAds(getContext());
				}
				else if (sku.equals("oldpro")) {
					String url = getString(StringRes.play_plus);
					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException ex) {
						return;
					}
				}
				else {

					if (billingManager != null) {
						// billingManager is read again inside each callback, because onDestroy can
						// set it to null at any point between connect, purchase and completion.
						billingManager.connect(new Runnable() {
							@Override
							public void run() {
								if (billingManager == null || billingManager.isClientNull()) {
									return;
								}

								billingManager.purchase(sku, new Runnable() {
									@Override
									public void run() {
										// Ads refresh for any SKU. Screens update only if
										// billingManager still exists, and display items come back
										// only for the six full SKUs.
										AdsRefresher.refresh(getContext());

										if (billingManager != null) {

											updateAlarmsMoreItems();

											updateLocationItems(false);

											if (sku.equals("full") || sku.equals("full_playpass") || sku.equals("subscription_full") || sku.equals("sub_full_yearly_23") || sku.equals("sub_full_weekly_26")
													|| sku.equals("sub_full_monthly_23")) {
												updateDisplayMoreItems();
											}

											return;
										}
									}
								}, null);
							}
						}, null);
					}
				}
			}

			@Override
			public void cancel() {
			}
		}, true, getResources().getColor(ColorResources.accent));
		purchaseDialog.show(fm, "alarms");
	}

	/**
	 * The alarm entries are visible when alarms or locations is enabled, or when extras are not
	 * hidden. For example, both disabled with extraSettingsHidden true gives false, and
	 * "alarm_more" is hidden at root.
	 */
	public void updateAlarmsVisibility() {
		boolean visible = ConnectivityUtil.isEnabled(getContext(), "alarms") || ConnectivityUtil.isEnabled(getContext(), "locations")
				|| !extraSettingsHidden;
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		if (rootKey == null) {
			Preference preference = preferenceScreen.findPreference("alarm_more");
			preference.setVisible(visible);
		}

		if (rootKey != null && rootKey.equals("alarm_more")) {
			// The shop keys are null-checked: they exist only after onCreatePreferences added them
			// and before updateAlarmsMoreItems removed the category.
			Preference alarmInfo = preferenceScreen.findPreference("shopAlarms");
			if (alarmInfo != null) {
				alarmInfo.setVisible(visible);
			}

			alarmInfo = preferenceScreen.findPreference("buyAlarms");
			if (alarmInfo != null) {
				alarmInfo.setVisible(visible);
			}

			alarmInfo = preferenceScreen.findPreference("shopAlarms_placeholder");
			if (alarmInfo != null) {
				alarmInfo.setVisible(visible);
			}
		}

	}

	/**
	 * The last shop dialog shown. onPause dismisses it; the reference is never cleared.
	 */
	public ShopDialogFragment purchaseDialog;

	/**
	 * Shared with the purchase listeners and tasks. It is null before the first shop dialog and
	 * after onDestroy, which is why every callback tests it.
	 */
	public BillingManager billingManager;
	/**
	 * Only ever set to true, in onCreatePreferences and onResume, when either feature pair is
	 * fully disabled.
	 */
	public boolean hasShopMenu = false;
	/**
	 * True hides the paid extra settings. It is derived from hideExtraSettingsUntil and flipped by
	 * menu item 2.
	 */
	public boolean extraSettingsHidden = false;
	public MenuItem configItem = null;

	/**
	 * The "locations" entry itself is always shown. Only the automatic-settings entry and the
	 * location shop entries follow the flag.
	 */
	public void updateLocationsVisibility() {
		boolean visible = ConnectivityUtil.isEnabled(getContext(), "locations") || ConnectivityUtil.isEnabled(getContext(), "alarms")
				|| !extraSettingsHidden;
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		if (rootKey == null) {
			Preference preference = preferenceScreen.findPreference("location_main_automaticSettings");
			preference.setVisible(visible);
			preference = preferenceScreen.findPreference("locations");
			preference.setVisible(true);
		}

		if (rootKey != null && rootKey.equals("location_main_automaticSettings")) {
			Preference locationInfo = preferenceScreen.findPreference("shopLocations");
			if (locationInfo != null) {
				locationInfo.setVisible(visible);
			}

			locationInfo = preferenceScreen.findPreference("buyLocations");
			if (locationInfo != null) {
				locationInfo.setVisible(visible);
			}

			locationInfo = preferenceScreen.findPreference("shopLocations_placeholder");
			if (locationInfo != null) {
				locationInfo.setVisible(visible);
			}
		}

	}

	/**
	 * Acts only on the display subscreen, so nothing at root changes here. The category and the
	 * seven settings must exist; the shop keys may be absent.
	 */
	public void updateDisplayVisibility() {
		boolean visible = ConnectivityUtil.isEnabled(getContext(), "display") || ConnectivityUtil.isEnabled(getContext(), "widget")
				|| !extraSettingsHidden;
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		if (rootKey != null && rootKey.equals("config_display_more")) {
			PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceScreen.findPreference("animationCategory");
			preferenceCategory.setVisible(visible);

			Preference preference = preferenceScreen.findPreference("animationLength");
			preference.setVisible(visible);

			preference = preferenceScreen.findPreference("dynamicAnimationRate");
			preference.setVisible(visible);

			preference = preferenceScreen.findPreference("animationRate");
			preference.setVisible(visible);

			preference = preferenceScreen.findPreference("animationSpeed");
			preference.setVisible(visible);

			preference = preferenceScreen.findPreference("transparency");
			preference.setVisible(visible);

			preference = preferenceScreen.findPreference("viewingDirection");
			preference.setVisible(visible);

			preference = preferenceScreen.findPreference("showRadius");
			preference.setVisible(visible);

			preference = preferenceScreen.findPreference("shop");
			if (preference != null) {
				preference.setVisible(visible);
			}

			preference = preferenceScreen.findPreference("buyDisplay");
			if (preference != null) {
				preference.setVisible(visible);
			}

			preference = preferenceScreen.findPreference("shop_placeholder");
			if (preference != null) {
				preference.setVisible(visible);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 2 toggles the extra settings. The log records "show" when revealing and "hide" when
		// hiding.
		switch (item.getItemId()) {
			case 2:
				Bundle params = new Bundle();
				params.putString("item_id", extraSettingsHidden ? "show" : "hide");
				Analytics.getInstance(getContext()).logEvent("menu", params);

				PreferenceScreen preferenceScreen = getPreferenceScreen();
				// When about to hide while on the location or alarm subscreen with both locations
				// and alarms disabled, the back stack is popped. The test reads
				// preferenceScreen.getKey(), not rootKey.
				if (!extraSettingsHidden && (((!ConnectivityUtil.isEnabled(getContext(), "locations")
						&& !ConnectivityUtil.isEnabled(getContext(), "alarms"))
						&& preferenceScreen.getKey() != null && preferenceScreen.getKey().equals("location_main_automaticSettings"))
						|| (!ConnectivityUtil.isEnabled(getContext(), "alarms")
						&& !ConnectivityUtil.isEnabled(getContext(), "locations") && preferenceScreen.getKey() != null
						&& preferenceScreen.getKey().equals("alarm_more")))) {
					activity.getSupportFragmentManager().popBackStack();
				}

				extraSettingsHidden = !extraSettingsHidden;
				item.setIcon(extraSettingsHidden ? DrawableResources.visibility_off_24dp : DrawableResources.visibility_24dp);

				updateLocationsVisibility();
				updateDisplayVisibility();
				updateAlarmsVisibility();

				SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
				// Hiding stores 0, so it lasts until toggled back; showing stores -1. No timed
				// value is written here.
				editor.putLong("hideExtraSettingsUntil", extraSettingsHidden ? 0 : -1);
				editor.apply();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Runs for every request code, including 9 and 11 from onPreferenceStartScreen. It reloads the
	 * stored flag and reapplies the icon and visibility before the superclass sees the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		long time = getPreferenceManager().getSharedPreferences().getLong("hideExtraSettingsUntil", -1);
		extraSettingsHidden = time == 0 || (time > 0 && System.currentTimeMillis() < time);

		if (configItem != null) {
			configItem.setIcon(extraSettingsHidden ? DrawableResources.visibility_off_24dp : DrawableResources.visibility_24dp);
		}

		updateLocationsVisibility();
		updateDisplayVisibility();
		updateAlarmsVisibility();

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each time the screen resumes, it recomputes hasShopMenu and the stored flag. For each
	 * enabled feature pair it restores the gated items, then applies visibility last.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if ((!ConnectivityUtil.isEnabled(getContext(), "locations") && !ConnectivityUtil.isEnabled(getContext(), "alarms"))
				|| (!ConnectivityUtil.isEnabled(getContext(), "display") && !ConnectivityUtil.isEnabled(getContext(), "widget"))) {
			hasShopMenu = true;
		}

		long time = getPreferenceManager().getSharedPreferences().getLong("hideExtraSettingsUntil", -1);
		extraSettingsHidden = time == 0 || (time > 0 && System.currentTimeMillis() < time);

		if (configItem != null) {
			configItem.setIcon(extraSettingsHidden ? DrawableResources.visibility_off_24dp : DrawableResources.visibility_24dp);
		}

		if (ConnectivityUtil.isEnabled(getContext(), "locations") || ConnectivityUtil.isEnabled(getContext(), "alarms")) {
			// Passes false, so resuming never opens the locations list.
			updateLocationItems(false);
		}

		if (ConnectivityUtil.isEnabled(getContext(), "display") || ConnectivityUtil.isEnabled(getContext(), "widget")) {
			updateDisplayMoreItems();
		}

		if (ConnectivityUtil.isEnabled(getContext(), "alarms") || ConnectivityUtil.isEnabled(getContext(), "locations")) {
			updateAlarmsMoreItems();
		}

		updateLocationsVisibility();
		updateDisplayVisibility();
		updateAlarmsVisibility();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Any shop dialog still showing is dismissed when the fragment pauses.
		if (purchaseDialog != null) {
			purchaseDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disconnects and clears billingManager, then passes the null value to the activity's
		// setResult. Pending purchase callbacks then find null and skip their screen updates.
		if (billingManager != null) {
			billingManager.disconnect();
			billingManager = null;
			((AlternativeResultHost) getActivity()).setResult(billingManager);
		}
	}

}
