/*
 * Robolectric tests of the shop dialog and the purchase gates when no billing service is present.
 * openShop() shows a ShopDialogFragment over a fresh activity and returns its product list. The
 * tests check that the list has one row per product id, with the product's title and a "-" price,
 * and that tapping a row's buy view passes its SKU to the listener. Purchase state comes only from
 * boolean flags that the tests write to the global preferences under InAppBilling.PREFS_ plus the
 * SKU. The gate checks (isUnlocked, isSubscribed, isAdFree, isFullVersion) are read back against
 * those flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.syrero.rain.core.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shop and the purchase gates on this host, where the billing service is absent.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Rebuilt for each test in setUp, so dialogs and preferences start from a new activity.
     */
    private AppCompatActivity activity;
    /**
     * Global preferences (null location), where the tests write purchase flags that the gates then
     * read.
     */
    private SharedPreferences prefs;
    /**
     * SKUs passed to the shop listener, in click order.
     */
    private final List<String> selected = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        prefs = LocationHelper.getPreferences(activity, null);
    }

    private ListView openShop(BillingManager billing) {
        ShopDialogFragment shop = new ShopDialogFragment();
        // The listener records each chosen SKU. cancel() is left empty because no test dismisses
        // the shop.
        shop.configure(billing, false, new PurchaseListener() {
            @Override
            public void onSkuSelected(String sku) {
                selected.add(sku);
            }

            @Override
            public void cancel() {
            }
        }, true, Color.BLUE);
        shop.showDialog(activity, "shopDialog", true);
        // The dialog's view exists only after the main looper has run the show transaction, so
        // getView() would be null without this step.
        shadowOf(Looper.getMainLooper()).idle();
        return shop.getView().findViewById(R.id.shop_products);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call. Clicks therefore
        // act on a detached row and go straight to its listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.product_name)).getText().toString());
        }
        return titles;
    }

    @Test
    public void shopListsEveryProductWithoutAPriceAndHandsOnTheChoice() {
        BillingManager billing = new BillingManager(activity);
        ListView list = openShop(billing);

        String[] skus = billing.getAllProductIds();
        // One row per product id, and the index loop below also checks that the rows follow the
        // same order.
        assertEquals(skus.length, list.getAdapter().getCount());
        for (int i = 0; i < skus.length; i++) {
            View row = row(list, i);
            assertEquals(billing.getProductTitle(skus[i], false), ((TextView) row.findViewById(R.id.product_name)).getText().toString());
            // no price was ever fetched from the store
            assertEquals("-", ((TextView) row.findViewById(R.id.product_price)).getText().toString());
        }
        row(list, 0).findViewById(R.id.product_iap).performClick();
        // A single click must give exactly one selection: the first product id.
        assertEquals(Arrays.asList(skus[0]), selected);
    }

    @Test
    public void purchaseAttemptEndsInTheSetupErrorAndStaysUnpaid() {
        BillingManager billing = new BillingManager(activity);
        final List<String> errors = new ArrayList<>();
        final boolean[] bought = {false};
        // The purchase is only started from connect's success callback, and both error paths feed
        // the same list.
        billing.connect(() -> billing.purchase("full", () -> bought[0] = true, errors::add), errors::add);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one error, the setup failure, is expected, so the purchase success callback
        // never sets bought.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("IabResult setup"));
        assertFalse(bought[0]);
        // The failed attempt must leave "full" locked.
        assertFalse(ConnectivityUtil.isUnlocked(activity, "full"));
    }

    @Test
    public void everyGateReadsLockedWithoutAPurchase() {
        for (String sku : new BillingManager(activity).getAllProductIds()) {
            assertFalse(sku, ConnectivityUtil.isUnlocked(activity, sku));
            assertFalse(sku, NetworkPolicy.isSubscribed(activity, sku));
        }
        assertFalse(ConnectivityUtil.isFullVersion(activity));
        assertFalse(Utils.isAdFree(activity));
        // With nothing bought, the shop stays enabled.
        assertFalse(ConnectivityUtil.isShopDisabled(activity));
    }

    @Test
    public void aFullSubscriptionSetByTheTestOpensEveryGateAndLeavesTheShop() {
        // A true flag under PREFS_ plus the SKU is all the gates consult. Setting
        // sub_full_yearly_23 alone must unlock every product.
        prefs.edit().putBoolean(InAppBilling.PREFS_ + "sub_full_yearly_23", true).commit();

        for (String sku : new BillingManager(activity).getAllProductIds()) {
            assertTrue(sku, ConnectivityUtil.isUnlocked(activity, sku));
        }
        assertTrue(Utils.isAdFree(activity));
        assertTrue(Utils.isFullVersion(activity));
        assertTrue(NetworkPolicy.isSubscribed(activity, "sub_full_yearly_23"));
        // A shop opened after the subscription is owned must no longer list that subscription's
        // title.
        assertFalse(titles(openShop(new BillingManager(activity))).contains(new BillingManager(activity).getProductTitle("sub_full_yearly_23", false)));
    }

    @Test
    public void aSingleProductOpensOnlyItsOwnGate() {
        // Two single products are owned, but not the full version.
        prefs.edit().putBoolean(InAppBilling.PREFS_ + "remove_ads", true).putBoolean(InAppBilling.PREFS_ + "alarms", true).commit();

        assertTrue(Utils.isAdFree(activity));
        assertTrue(ConnectivityUtil.isUnlocked(activity, "alarms"));
        // Owning alarms does not unlock locations, so each flag opens only its own SKU.
        assertFalse(ConnectivityUtil.isUnlocked(activity, "locations"));
        assertFalse(ConnectivityUtil.isFullVersion(activity));
        // one-time products are never subscriptions
        assertFalse(NetworkPolicy.isSubscribed(activity, "remove_ads"));
    }
}
