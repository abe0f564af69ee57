/*
 * Adds native ads and in-app purchases to the weather activity. onCreate decides from recorded
 * purchases and the "privacyPolicy" preference whether ads are shown, and creates the ad loader
 * only in that case. The shop menu item exists only when ads are shown; it opens a purchase dialog
 * whose callback connects billing, buys the chosen product and then updates the adapter, the ad
 * state and the menu item. onPause and onResume release and then re-request the ads. onDestroy
 * nulls the billing helper, and pending purchase callbacks check for that.
 */
package de.syrero.rain.core.weather;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.MainCoreAds;

import unnamed.AdsConsentFragment;
import unnamed.NativeAdLoader;
import unnamed.AdsStringRes;
import unnamed.StringRes;
import unnamed.PurchaseListener;
import unnamed.RecyclableHolder;
import unnamed.BillingManager;
import unnamed.InAppBilling;
import unnamed.ColorResources;
import unnamed.DrawableResources;
import unnamed.ShopDialogFragment;
import unnamed.ForecastAdapter;
import unnamed.AdsForecastAdapter;
import unnamed.ConnectivityUtil;
import unnamed.AdsRefresher;

public class WeatherAds extends Weather {
    public static final int defaultId = 0;
    /**
     * Item id of the shop entry, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ID_BUY = 14;
    /**
     * Created on demand in buy() and set to null in onDestroy. The purchase callbacks read it
     * again each time so they can tell whether the activity was destroyed in between.
     */
    BillingManager iapHelper;
    ShopDialogFragment shopDialog;
    boolean nativeAds = false;
    NativeAdLoader adLoader = null;
    /**
     * Set only when the menu is built while ads are active; it stays null otherwise, hence the
     * null checks before hiding it.
     */
    MenuItem buyMI = null;

    private class PurchaseCallback implements PurchaseListener {
        @Override
        public void onSkuSelected(String sku) {
            // "oldpro" opens the link stored in a string resource, with no billing involved. If no
            // app can handle the link, nothing happens.
            if (sku.equals("oldpro")) {
                final String playPlusUrl = getString(StringRes.play_plus);
                final Intent proIntent = new Intent(Intent.ACTION_VIEW);
                proIntent.setData(Uri.parse(playPlusUrl));
                try {
                    startActivity(proIntent);
                } catch (final ActivityNotFoundException e) {
                    // no app can open the link
                }
            } else {
                // A local copy guards against iapHelper being set to null between the check and
                // the call.
                InAppBilling iap = iapHelper;
                if (iap != null) {
                    iap.connect(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again after the connection completes, because onDestroy may
                            // have nulled the helper or the client may be missing.
                            InAppBilling iap = iapHelper;
                            if (iap != null && !iap.isClientNull()) {
                                iapHelper.purchase(sku, new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the helper is still present, the UI is updated
                                        // according to the product bought. Example:
                                        // "sub_full_weekly_26" turns ads off, refreshes them and
                                        // hides the shop item. "remove_ads" does the same without
                                        // the refresh. "alarms" only refreshes. Any other product
                                        // name skips the switch but still shows the toast.
                                        if (iapHelper != null) {
                                            switch (sku) {
                                                case "subscription_full":
                                                case "sub_full_yearly_23":
                                                case "sub_full_weekly_26":
                                                case "sub_full_monthly_23":
                                                case "full":
                                                case "full_playpass":
                                                    nativeAds = false;
                                                    ((AdsForecastAdapter) forecastsAdapter).setAdsEnabled(nativeAds, adLoader);
                                                    AdsRefresher.refreshAds(WeatherAds.this);
                                                    if (buyMI != null) {
                                                        buyMI.setVisible(false);
                                                    }
                                                    break;
                                                case "remove_ads":
                                                case "sub_remove_ads_yearly_23":
                                                    nativeAds = false;
                                                    ((AdsForecastAdapter) forecastsAdapter).setAdsEnabled(nativeAds, adLoader);
                                                    if (buyMI != null) {
                                                        buyMI.setVisible(false);
                                                    }
                                                    break;
                                                case "alarms":
                                                    AdsRefresher.refreshAds(WeatherAds.this);
                                                    break;
                                            }
                                            Toast.makeText(WeatherAds.this, iapHelper.getProductTitle(sku, false) + " - " + getString(StringRes.config_alarm_enabled), Toast.LENGTH_SHORT).show();
                                        } else if (sku.equals("full") ||
                                                sku.equals("full_playpass") ||
                                                sku.equals("subscription_full") ||
                                                sku.equals("sub_full_yearly_23") ||
                                                sku.equals("sub_full_weekly_26") ||
                                                sku.equals("sub_full_monthly_23") ||
                                                sku.equals("alarms")) {
                                            AdsRefresher.refreshAds(WeatherAds.this);
                                        }
                                    }
                                }, null);
                            }
                        }
                    }, null);
                }
            }
        }

        @Override
        public void cancel() {
        }
    }

    public void buy() {
        final FragmentManager fm = getSupportFragmentManager();

        // An existing helper is reused unless it, or its client, is missing.
        if (iapHelper == null || iapHelper.isClientNull()) {
            iapHelper = new BillingManager(this);
        }

        // Any dialog already shown is dismissed before a new one is created, so only one is open
        // at a time.
        if (shopDialog != null) {
            shopDialog.dismiss();
        }
        shopDialog = new ShopDialogFragment();
        shopDialog.configure(iapHelper, false, new PurchaseCallback(), true, getResources().getColor(ColorResources.accent));
        shopDialog.show(fm, "shopDialog");
    }

    @Override
    public ForecastAdapter createItemAdapter(Context context, long appWidgetId) {
        // The last argument is true whenever urlUnwx is set, which initValues always does.
        return new AdsForecastAdapter(context, appWidgetId, callback, density, color, colorDark, accent,
                getResources().getColor(ColorResources.primary),
                getResources().getColor(ColorResources.splash_background),
                drawableExpandMore, drawableExpandLess, urlUnwx != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The casts below rely on super.onCreate having set forecastsAdapter to an
        // AdsForecastAdapter; any other type throws a ClassCastException.
        super.onCreate(savedInstanceState);

        // Ads are shown only if neither remove-ads product is recorded as purchased and the
        // "privacyPolicy" preference is true. For example, a user who has not accepted it gets no
        // ads and no ad loader.
        nativeAds = !ConnectivityUtil.isPurchased(this, "remove_ads") && !ConnectivityUtil.isPurchased(this, "sub_remove_ads_yearly_23") && globalPreferences.getBoolean("privacyPolicy", false);

        if (nativeAds) {
            // Personalised ads follow a separate preference that defaults to false. The ad SDK is
            // initialised from the onReady callback.
            adLoader = new NativeAdLoader(this, "ca-app-pub-0000000000000000/0000000000", globalPreferences.getBoolean("privacyPolicy_ads_personalized", false), new NativeAdLoader.AdInitCallback() {
                @Override
                public void onReady(Context context) {
                    MainCoreAds.initMobileAds(context);
                }
            });
            adLoader.setAdapter(forecastsAdapter);
            ((AdsForecastAdapter) forecastsAdapter).setAdsEnabled(nativeAds, adLoader);

        } else {
            ((AdsForecastAdapter) forecastsAdapter).setAdsEnabled(nativeAds, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (nativeAds) {
            // The item is added with order 2 and is always shown in the action bar. Without ads
            // there is no shop entry.
            buyMI = menu.add(0, MENU_ID_BUY, 2, AdsStringRes.shop).setIcon(DrawableResources.shopping_cart_24px);
            buyMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stored ads are cleared, and billing is disconnected and nulled, so any purchase
        // callbacks still pending take their null branches.
        if (adLoader != null) {
            adLoader.clearAds();
        }

        if (iapHelper != null) {
            iapHelper.disconnect();
            iapHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_BUY:
                buy();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only view holders currently attached as children are released; holders of type
        // RecyclableHolder give up their resources here.
        if (forecastsView != null) {
            for (int i = 0; i < forecastsView.getChildCount(); i++) {
                final RecyclerView.ViewHolder VH = forecastsView.getChildViewHolder(forecastsView.getChildAt(i));
                if (VH instanceof RecyclableHolder) {
                    ((RecyclableHolder) VH).release();
                }
            }
        }

        if (adLoader != null) {
            // The loader is reset here, and onResume asks it again for the default ads.
            adLoader.reset();
        }

        // An open shop dialog is closed so it does not stay across the pause.
        if (shopDialog != null) {
            shopDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adLoader != null) {
            adLoader.requestDefaultAds();
        }
    }

    @Override
    public void openPrivacyPolicy() {
        // Opens AdsConsentFragment instead of the plain privacy policy page, with the same action,
        // extras and request code as the base version.
        final Intent intent = new Intent(this, MainFragmentActivity.class);
        intent.setAction("none");
        intent.putExtra("class", AdsConsentFragment.class);
        intent.putExtra("className", AdsConsentFragment.class.getName());
        startActivityForResult(intent, 99);
    }
}
