/*
 * Connects the buy button of the widget configuration screen to a shop dialog and a billing
 * client. Each tap reuses the billing client unless it or its inner client is null, then opens a
 * new shop. When an SKU is chosen, it connects and purchases, and afterwards runs the screen's
 * runnable only if Metrics reports the widget unlocked. onPause closes the shop and onDestroy
 * disconnects billing.
 */
package de.syrero.android.core.weatherwidget;

import android.view.View;

import unnamed.BillingManager;
import unnamed.ColorIds;
import unnamed.ConfigureActivityHandler;
import unnamed.PurchaseListener;
import unnamed.ResourceIds2;
import unnamed.ShopDialogFragment;

/**
 * The buy button of the widget's configuration screen: it opens the shop, and once the widget (or
 * a full version) is bought, runs the screen's unlock.
 */
public class WidgetPurchase implements ConfigureActivityHandler {
    BillingManager billing;
    ShopDialogFragment shop;

    @Override
    public void attachToActivity(WeatherWidgetConfigureActivity activity, View updateLayout, Runnable runnable) {
        updateLayout.findViewById(ResourceIds2.weather_widget_buy).setOnClickListener(view -> {
            if (billing == null || billing.isClientNull()) {
                billing = new BillingManager(activity);
            }
            shop = new ShopDialogFragment();
            shop.configure(billing, false, new PurchaseListener() {
                @Override
                public void onSkuSelected(String sku) {
                    billing.connect(() -> billing.purchase(sku, () -> {
                        if (Metrics.get().isUnlocked(activity)) {
                            runnable.run();
                        }
                    }, null), null);
                }

                @Override
                public void cancel() {
                }
            }, true, activity.getColor(ColorIds.accent));
            shop.show(activity.getSupportFragmentManager(), "shopDialog");
        });
    }

    @Override
    public void onPause() {
        if (shop != null) {
            shop.dismiss();
            // Cleared so that a later pause does not dismiss the same dialog again.
            shop = null;
        }
    }

    @Override
    public void onDestroy() {
        if (billing != null) {
            billing.disconnect();
        }
    }
}
