/*
 * Wraps the Play Billing client for one activity and mirrors entitlements, purchase tokens,
 * purchase times, prices and error notes into SharedPreferences under per-product key prefixes. A
 * subclass supplies product lists, the signing key, lifetimes and display data. purchase first
 * tries restorePurchase, then gets ProductDetails from the static productCache or through
 * SingleProductListener, and launches the flow via PurchaseFlow. A launched flow waits in the
 * static pendingFlows map until the client's PurchasesUpdatedListener routes the result back to
 * it. queryAllProducts refreshes prices and reconciles owned purchases, and CallbackCounter joins
 * its two purchase queries into one callback, with callbacks delivered on the main thread through
 * runOnMain and notifyError.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import unnamed.AlternativeResultHost.ActivityResultCallback;

import de.syrero.android.core.billing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Subclasses supply the product id lists, the public key, display data and onPurchaseChanged,
 * which this class calls after it writes entitlement changes; the activity result hook declines
 * every request.
 */
public abstract class InAppBilling implements ActivityResultCallback {

    /**
     * Receives a readable failure message; notifyError delivers it on the main thread.
     */
    public interface ErrorCallback {
        void onError(final String msg);
    }

    /**
     * Receives the looked-up details for one product, or a failure message; it may run
     * synchronously from queryProductDetails on a cache hit, or on the billing listener's thread.
     */
    public interface FlowCallback {
        void onSuccess(ProductDetails pd);

        void onFailure(final String msg);
    }

    /**
     * One purchase attempt for one product. It is registered in pendingFlows only after the
     * billing UI launched, and it is removed again on success or on any failure.
     */
    public class PurchaseFlow implements FlowCallback {
        public String sku;
        public String productType;
        public Runnable onSuccess;
        public ErrorCallback onErr;

        public PurchaseFlow(final String sku, final String productType, Runnable onSuccess, ErrorCallback onErr) {
            this.sku = sku;
            this.productType = productType;
            this.onSuccess = onSuccess;
            this.onErr = onErr;
        }

        /**
         * Drops the pending entry and keeps the message under iap_error_<sku> so it outlasts the
         * callback, then reports it on the main thread.
         */
        public void onFailure(final String msg) {
            synchronized (pendingFlows) {
                pendingFlows.remove(sku);
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(PREFS_ERROR_ + sku, msg);
            edit.apply();
            notifyError(onErr, msg);
        }

        public void onSuccess(ProductDetails dt) {
            if (billingClient != null && billingClient.isReady()) {
                List<BillingFlowParams.ProductDetailsParams> plist = new ArrayList<>();
                final BillingFlowParams.ProductDetailsParams.Builder par = BillingFlowParams.ProductDetailsParams.newBuilder();
                par.setProductDetails(dt);
                // Subscriptions need an offer token from findSubscriptionOffer; one-time products
                // are launched with the details alone.
                if( productType.equals(BillingClient.ProductType.SUBS) ) {
                    ProductDetails.SubscriptionOfferDetails offerDetails = findSubscriptionOffer(dt);
                    if (offerDetails == null) {
                        onFailure("missing subscription offer");
                        return;
                    }
                    par.setOfferToken(offerDetails.getOfferToken());
                }
                plist.add(par.build());
                final BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(plist).build();
                // The outcome of the Play UI arrives later through the PurchasesUpdatedListener
                // built in connect, which finds this flow in pendingFlows by product id.
                final BillingResult result = billingClient.launchBillingFlow(activity, params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    onFailure("launchBillingFlow " + result.getResponseCode() + " " + result.getDebugMessage());
                } else {
                    // Registering only after an OK launch means a failed launch never leaves a
                    // flow waiting for a result that cannot come.
                    synchronized (pendingFlows) {
                        pendingFlows.put(sku, this);
                    }
                }
            } else {
                // The message carries two booleans, whether the client is null and whether it is
                // ready, so a built but unready client gives "launchBillingFlow false false".
                onFailure("launchBillingFlow " + (billingClient == null) + " " + (billingClient != null && billingClient.isReady()));
            }
        }

        public void onPurchaseUpdated(final BillingResult result, Purchase purchase) {
            // ITEM_ALREADY_OWNED is handled like OK, so a product the user already owns still goes
            // through validation and can complete the flow.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK &&
                    result.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                onFailure("onPurchaseUpdated " + result.getResponseCode() + " " + result.getDebugMessage());
            } else if ( handlePurchase(purchase) ) {
                for (String fsku : purchase.getProducts())
                    if (fsku.equals(sku)) {
                        // Writes the same flag, token and purchase time triple that
                        // PurchasesListener and queryPurchases write for a valid purchase.
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean(PREFS_ + sku, true);
                        edit.putString(PREFS_TOKEN_ + sku, purchase.getPurchaseToken());
                        edit.putLong(PREFS_PURCHASE_TIME_ + sku, purchase.getPurchaseTime());
                        edit.apply();
                        onPurchaseChanged();
                        purchase.getOrderId();
                        purchase.getPurchaseToken();
                        synchronized (pendingFlows) {
                            pendingFlows.remove(sku);
                        }
                        runOnMain(onSuccess);
                        return;
                    }
                // When the purchase does not list this sku, the flow stays in pendingFlows and
                // neither callback fires.
                DebugLog.logd("!found sku ", sku);
            } else {
                // A PENDING purchase fails the flow with "pending"; a null purchase reaches the
                // last branch, where its message ends in "null".
                if( purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ) {
                    onFailure("pending");
                } else if (purchase != null) {
                    onFailure("not valid " + result.getResponseCode() + " " + result.getDebugMessage() + " " + purchase.getPurchaseState());
                } else {
                    onFailure("not valid " + result.getResponseCode() + " " + result.getDebugMessage() + " " + purchase);
                }
            }
        }
    }

    /**
     * Static, so it uses only the static helpers; disconnects are ignored, and a later connect
     * call starts the connection again when the client is not ready.
     */
    public static class SetupListener implements BillingClientStateListener {

        public Runnable onSuccess;
        public ErrorCallback onErr;

        public SetupListener(Runnable onSuccess, ErrorCallback onErr) {
            this.onSuccess = onSuccess;
            this.onErr = onErr;
        }

        public void onBillingSetupFinished(BillingResult result) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                runOnMain(onSuccess);

            } else {
                Log.d(TAG, "Problem setting up In-app Billing: " + result.getResponseCode() + " " + result.getDebugMessage());
                notifyError(onErr, "IabResult setup " + result.getResponseCode() + " " + result.getDebugMessage());
            }
        }

        public void onBillingServiceDisconnected() {
        }
    }

    /**
     * One instance per details query, built with either the in-app list or the subscription list
     * and null for the other; it fills productCache and the stored prices.
     */
    public class ProductDetailsListener implements ProductDetailsResponseListener {

        public String[] iapSkus;
        public String[] subsSkus;

        public ProductDetailsListener(String[] iapSkus, String[] subsSkus) {
            this.iapSkus = iapSkus;
            this.subsSkus = subsSkus;
        }

        /**
         * Linear search by product id; a null list or no match gives null.
         */
        public final ProductDetails find(final List<ProductDetails> list, String sku) {
            if( list == null )
                return null;
            for ( final ProductDetails det : list )
                if ( det.getProductId().equals(sku))
                    return det;
            return null;
        }

        @Override
        public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
            final List<ProductDetails> out = queryProductDetailsResult.getProductDetailsList();
            // Collected as "id status; " pairs, so missing ids p1 and p2 give "p1 s1; p2 s2; "
            // with their status codes.
            String unfetched = "";
            if( queryProductDetailsResult.getUnfetchedProductList().size() > 0 ) {
                for (UnfetchedProduct item : queryProductDetailsResult.getUnfetchedProductList()) {
                    unfetched = unfetched + item.getProductId() + " " + item.getStatusCode() + "; ";
                }
            }
            // Caching happens even on an error result, so a later purchase of these ids skips the
            // network lookup.
            synchronized (productCache) {
                for ( final ProductDetails det : out ) {
                    productCache.put(det.getProductId(), det);
                }
            }
            // An error result only stores a timestamped note under iap_error_inventory, replacing
            // the previous one; stored prices stay as they were.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                final String msg = result.getResponseCode() + " " + result.getDebugMessage() + " unfetched " + unfetched + " ";

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(PREFS_ERROR_INVENTORY, System.currentTimeMillis() + " " + msg);
                edit.apply();

                Log.i(TAG, "IabResult inventory " + msg);

            } else {
                if( unfetched.length() > 0 ) {
                    final String msg = "unfetched " + unfetched + " ";

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(PREFS_ERROR_INVENTORY, System.currentTimeMillis() + " " + msg);
                    edit.apply();

                    Log.i(TAG, "IabResult inventory " + msg);
                }
                // One editor, applied once, collects all prices; ids with no returned details keep
                // their old stored price.
                SharedPreferences.Editor edit = prefs.edit();
                if (iapSkus != null) {
                    for (String sku : iapSkus) {
                        final ProductDetails details = find(out, sku);
                        // One-time products store the formatted price of their one-time offer.
                        if (details != null)
                            edit.putString(PREFS_PRICE_ + sku, details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    }
                }
                if (subsSkus != null) {
                    for (String sku : subsSkus) {
                        final ProductDetails details = find(out, sku);
                        if (details != null) {
                            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                            if ( offers != null ) {
                                // the base plan (offer without id) holds the regular price
                                for (ProductDetails.SubscriptionOfferDetails o : offers)
                                    if (o.getOfferId() == null) {
                                        // Only the first pricing phase of the base plan is stored
                                        // as the price.
                                        edit.putString(PREFS_PRICE_ + sku, o.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                                        break;
                                    }
                            }
                        }
                    }
                }
                edit.apply();

            }
        }
    }

    /**
     * Serves queryProductDetails for one product and hands the result to a FlowCallback; any other
     * returned products still go into the shared cache.
     */
    public static class SingleProductListener implements ProductDetailsResponseListener {

        public String sku;
        public FlowCallback callback;

        public SingleProductListener(String sku, FlowCallback callback) {
            this.sku = sku;
            this.callback = callback;
        }

        @Override
        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
            ProductDetails details = null;
            String unfetched = "";
            synchronized (productCache) {
                for (final ProductDetails det : queryProductDetailsResult.getProductDetailsList()) {
                    productCache.put(det.getProductId(), det);
                    if (det.getProductId().equals(sku)) {
                        details = det;
                    }
                }
            }
            // An unfetched entry for the sku overrides matching details, so the callback fails and
            // its message carries that status code.
            final List<UnfetchedProduct> unfetches = queryProductDetailsResult.getUnfetchedProductList();
            if (unfetches.size() > 0) {
                for (final UnfetchedProduct item : unfetches) {
                    if (item.getProductId().equals(sku)) {
                        unfetched = "" + item.getStatusCode();
                        details = null;
                    }
                }
            }
            // The callback runs on the listener's thread, not necessarily the main thread.
            if (details != null)
                callback.onSuccess(details);
            else
                callback.onFailure("not returned " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + " unfetched " + unfetched);
        }
    }

    /**
     * Joins the in-app and subscription purchase queries of queryAllProducts: success fires once
     * on the second done, and a fail before that reports once and suppresses success.
     */
    public static class CallbackCounter {
        public Runnable onSuccess;
        public ErrorCallback onFailure;
        public int ncalls;

        public CallbackCounter(Runnable onSuccess, ErrorCallback onFailure) {
            ncalls = 0;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        /**
         * Trace: done from the in-app query makes ncalls 1 and nothing runs; done from the
         * subscription query makes it 2, onSuccess runs on main and onFailure is dropped, so a
         * later fail stays silent.
         */
        public void done() {
            synchronized (this) {
                ncalls++;
                if (ncalls == 2) {
                    onFailure = null;
                    runOnMain(onSuccess);
                }
            }
        }

        /**
         * Nulling onSuccess makes any later done run nothing, and nulling onFailure keeps repeated
         * failures from reporting twice.
         */
        public void fail(String msg) {
            synchronized (this) {
                if (ncalls != 2) {
                    onSuccess = null;
                    notifyError(onFailure, msg);
                    onFailure = null;
                }
            }
        }
    }

    /**
     * Reconciles the stored entitlements of the listed ids with what Play reports for one product
     * type, then signals the shared counter.
     */
    public class PurchasesListener implements PurchasesResponseListener {

        public CallbackCounter counter;
        public String[] skus;

        public PurchasesListener(String[] skus, CallbackCounter counter) {
            this.skus = skus;
            this.counter = counter;
        }

        public void onQueryPurchasesResponse(final BillingResult result, final List<Purchase> out) {
            // A failed query leaves entitlements untouched, stores a timestamped note under
            // iap_error_inventory2 and fails the counter.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                final String msg = "queryPurchases " + result.getResponseCode() + " " + result.getDebugMessage() + " ";

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(PREFS_ERROR_INVENTORY2, System.currentTimeMillis() + " " + msg);
                edit.apply();

                String errmsg = "IabResult inventoryqp " + result.getResponseCode() + " " + result.getDebugMessage();
                Log.i(TAG, errmsg);
                counter.fail(errmsg);
            } else {
                SharedPreferences.Editor edit = prefs.edit();

                List<String> tconsume = new ArrayList<>();
                List<String> ttokens = new ArrayList<>();

                // Each id ends in one of three states: expired (flag off and queued for
                // consumption), valid (flag, token and time stored) or absent or invalid
                // (entitlement cleared).
                for (final String sku : skus) {
                    final Purchase purchase = findPurchase(out, sku);
                    final boolean valid = handlePurchase(purchase);

                    if (valid && isExpired(sku, purchase.getPurchaseTime())) {
                        markExpired(edit, sku, purchase.getPurchaseToken(), purchase.getPurchaseTime());

                        tconsume.add(sku);
                        ttokens.add(purchase.getPurchaseToken());
                    } else if (valid) {
                        edit.putBoolean(PREFS_ + sku, true);
                        edit.putString(PREFS_TOKEN_ + sku, purchase.getPurchaseToken());
                        edit.putLong(PREFS_PURCHASE_TIME_ + sku, purchase.getPurchaseTime());
                    } else {
                        clearEntitlement(edit, sku);
                    }
                }

                // Applying before consuming matters: markExpired stored the token, and
                // consumeToken's success handler clears the entitlement only when the stored token
                // matches it.
                edit.apply();

                onPurchaseChanged();

                // tconsume and ttokens are parallel lists; the consumption results are not
                // awaited, so counter.done may run before they finish.
                for (int i = 0; i < tconsume.size(); i++)
                    consumeToken(tconsume.get(i), ttokens.get(i), null, null);

                counter.done();
            }
        }
    }

    /**
     * Prefers the first offer that has an offer id, then falls back to the first entry; null
     * details or no offers give null, and PurchaseFlow then fails with "missing subscription
     * offer".
     */
    public static ProductDetails.SubscriptionOfferDetails findSubscriptionOffer(ProductDetails dt) {
        if (dt == null)
            return null;

        final List<ProductDetails.SubscriptionOfferDetails> out = dt.getSubscriptionOfferDetails();
        if ( out == null || out.isEmpty() )
            return null;

        for (ProductDetails.SubscriptionOfferDetails o : out) {
            if (o.getOfferId() != null) {
                return o;
            }
        }
        return out.get(0);
    }

    /**
     * The acknowledgement result is ignored; handlePurchase sends a new request each time it sees
     * a verified purchase that Play still reports as unacknowledged.
     */
    public AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    public static final String TAG = "BillingCore";

    /**
     * Each prefix is followed by a product id, so "iap_token_" plus "coins" gives the key
     * "iap_token_coins".
     */
    public static final String PREFS_ = "iap_";
    public static final String PREFS_TOKEN_ = "iap_token_";
    public static final String PREFS_PURCHASE_TIME_ = "iap_purchase_time_";
    public static final String PREFS_PRICE_ = "iap_price_";
    public static final String PREFS_ERROR_ = "iap_error_";
    public static final String PREFS_ERROR_INVENTORY = "iap_error_inventory";
    public static final String PREFS_ERROR_INVENTORY2 = "iap_error_inventory2";
    /**
     * Holds the last validation note per product: "suspended", "nope", "expired" or "ps" followed
     * by the purchase state.
     */
    public static final String PREFS_ERRORV_ = "iap_errorv_";

    /**
     * Shared by all instances and guarded by synchronizing on the map itself; entries are only
     * added or replaced.
     */
    public static final HashMap<String, ProductDetails> productCache = new HashMap<>();
    /**
     * Maps a product id to its launched flow, guarded by its own monitor; a second launch for the
     * same id replaces the first entry.
     */
    public static final HashMap<String, PurchaseFlow> pendingFlows = new HashMap<>();
    /**
     * Used to post callbacks when runOnMain or notifyError is called away from the main looper.
     */
    public static Handler mainHandler = new Handler();
    public BillingClient billingClient;
    public Activity activity;
    public SharedPreferences prefs;
    public float density = 1;

    public InAppBilling(Activity activity, SharedPreferences prefs) {
        super();
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;

        this.prefs = prefs;
    }

    /**
     * A null callback is a no-op; on the main thread it runs inline, otherwise it is posted.
     */
    public static void notifyError(final ErrorCallback onErr, final String msg) {
        if (onErr == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onErr.onError(msg);
                }
            });
        } else {
            onErr.onError(msg);
        }
    }

    /**
     * Same rules as notifyError: null is a no-op, inline on main, posted otherwise.
     */
    public static void runOnMain(Runnable onSuccess) {
        if (onSuccess == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(onSuccess);
        } else {
            onSuccess.run();
        }
    }

    /**
     * The client is built once and reused until disconnect nulls it; pending purchases are enabled
     * for one-time products.
     */
    public void connect(final Runnable onSuccess, final ErrorCallback onErr){
        if ( billingClient == null ) {
            billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(final BillingResult result, final List<Purchase> list) {
                    // With a list, each product of each purchase goes to its pending flow, if
                    // there is one.
                    if (list != null) {
                        for (Purchase purchase : list)
                            synchronized (pendingFlows) {
                                for (String sku : purchase.getProducts()) {
                                    final PurchaseFlow flow = pendingFlows.get(sku);
                                    if (flow != null)
                                        flow.onPurchaseUpdated(result, purchase);
                                }
                            }
                    } else {
                        synchronized (pendingFlows) {
                            // A null list, such as on cancel or error, reaches every pending flow;
                            // the key set is copied because each onFailure removes its own entry
                            // during the loop, which would otherwise break iteration.
                            HashSet<String> tset = new HashSet<>(pendingFlows.keySet());
                            for (String sku : tset) {
                                final PurchaseFlow flow = pendingFlows.get(sku);
                                if (flow != null)
                                    flow.onPurchaseUpdated(result, null);
                            }
                        }
                    }
                }
            }).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        }
        // A client that is already ready runs success at once, with no new setup round.
        if (!billingClient.isReady()) {
            try {
                billingClient.startConnection(new SetupListener(onSuccess, onErr));
            } catch (IllegalArgumentException e) {
                notifyError(onErr, e.getClass() + " " + e.getMessage());
            }
        } else {
            runOnMain(onSuccess);
        }
    }

    /**
     * The default of -1 turns off expiry in isExpired; an override gives the lifetime in
     * milliseconds.
     */
    public long getPurchaseLifetime(String sku) {
        return -1;
    }

    public abstract String[] getInAppProductIds();

    public abstract String[] getSubscriptionProductIds();

    public abstract String[] getAllProductIds();

    public abstract String[] getInAppOwnedIds();

    public abstract String[] getSubscriptionOwnedIds();

    public abstract String getProductTitle(String sku, boolean small);

    public abstract CharSequence getProductDescription(String sku, boolean small);

    public abstract Drawable getProductIcon(String sku);

    public abstract Drawable getProductIconSized(String sku, int sizeDp);

    public abstract Drawable getDefaultIcon();

    public abstract String getPublicKey();

    public abstract void onPurchaseChanged();

    public boolean isClientNull() {
        return billingClient == null;
    }

    /**
     * Every product id; the subclass lists the subscriptions last.
     */
    public String[] getSkus() {
        return getAllProductIds();
    }

    public void startConnection(final Runnable onSuccess, final ErrorCallback onErr) {
        connect(onSuccess, onErr);
    }

    public boolean isDisposed() {
        return isClientNull();
    }

    public void dispose() {
        disconnect();
    }

    public final boolean isPurchased(String sku) {
        if ( !isExpired(sku, prefs.getLong(PREFS_PURCHASE_TIME_ + sku, 0)) )
            return false;

        // The stored flag or a stored token both count, so a record left by markExpired, with the
        // flag off and the token kept, still passes here.
        return prefs.getBoolean(PREFS_ + sku, false) ||
            prefs.contains(PREFS_TOKEN_ + sku);
    }

    /**
     * Nulling the client makes isDisposed report true and makes the next connect build a new
     * client.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = null;
    }

    // onRetry runs when the stored purchase was consumed or is not owned, onOwned when it is still valid
    public final void queryPurchases(final String sku, final Runnable onRetry, final Runnable onOwned, final ErrorCallback onErr) {
        if (billingClient == null || !billingClient.isReady()) {
            notifyError(onErr, "query purchases helper not ready");
            return;
        }

        // Only one-time products are queried, so a subscription id never matches and ends in
        // onRetry after its record is cleared.
        final QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> out) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    final String msg = "queryPurchases " + result.getResponseCode() + " " + result.getDebugMessage();

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(PREFS_ERROR_INVENTORY2, System.currentTimeMillis() + " " + msg);
                    edit.apply();

                    Log.i(TAG, msg);
                    notifyError(onErr, msg);
                } else {
                    final Purchase purchase = findPurchase(out, sku);
                    final boolean valid = handlePurchase(purchase);
                    // When the purchase is valid but expired, the record is marked and the token
                    // consumed; onRetry runs only after the consume succeeds.
                    if (valid && isExpired(sku, purchase.getPurchaseTime())) {
                        SharedPreferences.Editor edit = prefs.edit();
                        markExpired(edit, sku, purchase.getPurchaseToken(), purchase.getPurchaseTime());
                        edit.apply();

                        onPurchaseChanged();

                        consumeToken(sku, purchase.getPurchaseToken(), onRetry, onErr);
                    } else if (valid) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean(PREFS_ + sku, true);
                        edit.putString(PREFS_TOKEN_ + sku, purchase.getPurchaseToken());
                        edit.putLong(PREFS_PURCHASE_TIME_ + sku, purchase.getPurchaseTime());
                        edit.apply();

                        onPurchaseChanged();

                        runOnMain(onOwned);
                    } else {
                        clearPurchaseRecord(sku);
                        runOnMain(onRetry);
                    }
                }
            }
        });
    }

    /**
     * Any exception during verification is logged and counts as an invalid signature.
     */
    public final boolean verifySignature(String tx, String signature) {
        boolean valid = false;
        try {
            valid = Security.verifyPurchase(getPublicKey(), tx, signature);
        } catch (Exception e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
        }
        return valid;
    }

    public boolean purchase(final String sku, final Runnable onSuccess, final ErrorCallback onErr) {

        // If a stored purchase exists, restorePurchase takes over: it consumes or re-checks it,
        // and the retry Runnable calls purchase again, which goes on once that record is cleared.
        if (restorePurchase(sku, new Runnable() {
            public void run() {
                purchase(sku, onSuccess, onErr);
            }
        }, onSuccess, onErr))
            return true;

        // A stored flag alone ends the call with true, with no flow launched and neither callback
        // called.
        if (prefs.getBoolean(PREFS_ + sku, false))
            return true;

        // The sku must be one of getAllProductIds; otherwise diagnostics are logged and false is
        // returned.
        int si = -1;
        final String[] skus = getAllProductIds();
        for (int i = 0; i < skus.length && si == -1; i++)
            if (skus[i].equals(sku))
                si = i;

        if (si != -1) {
            // The type comes from the id prefix: "sub_gold" gives SUBS, and "coins" gives INAPP.
            final String productType = sku.startsWith("subscription_") || sku.startsWith("sub_") ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
            queryProductDetails(sku, productType, new PurchaseFlow(sku, productType, onSuccess, onErr));
            return true;
        }

        Diagnostics.log();
        return false;
    }

    public boolean refresh(final Runnable onSuccess) {
        return queryAllProducts(onSuccess, null);
    }

    /**
     * The details queries are not tracked; only the two purchase queries feed the counter, and a
     * type with no owned ids counts as done at once so the counter still reaches two.
     */
    public boolean queryAllProducts(final Runnable onSuccess, final ErrorCallback onErr) {
        final CallbackCounter ctr = new CallbackCounter(onSuccess, onErr);

        List<QueryProductDetailsParams.Product> plist = new ArrayList<>();
        final String[] inAppIds = getInAppProductIds();
        for (String sku : inAppIds) {
            plist.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
        }
        if( ! plist.isEmpty() ) {
            final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(plist).build();
            billingClient.queryProductDetailsAsync(params, new ProductDetailsListener(inAppIds, null));
        }

        final String[] inAppOwned = getInAppOwnedIds();
        if (inAppOwned != null && inAppOwned.length > 0) {
            final QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryPurchasesAsync(params, new PurchasesListener(inAppOwned, ctr));
        } else
            ctr.done();

        List<QueryProductDetailsParams.Product> slist = new ArrayList<>();
        final String[] subsIds = getSubscriptionProductIds();
        for (final String sku : subsIds) {
            slist.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build());
        }
        if( ! slist.isEmpty() ) {
            final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(slist).build();
            billingClient.queryProductDetailsAsync(params, new ProductDetailsListener(null, subsIds));
        }

        final String[] subOwned = getSubscriptionOwnedIds();
        if (subOwned != null && subOwned.length > 0) {
            final QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
            billingClient.queryPurchasesAsync(params, new PurchasesListener(subOwned, ctr));
        } else
            ctr.done();

        return true;
    }

    /**
     * With no ready client it returns without running onSuccess; otherwise InAppMessageListener
     * refreshes afterwards, and an exception leads straight to refresh.
     */
    public void showInAppMessages(Runnable onSuccess) {
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }

        InAppMessageParams params = InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL).build();
        try {
            billingClient.showInAppMessages(activity, params, new InAppMessageListener(this, onSuccess));
        } catch (Exception e) {
            Log.e(TAG, "Got an exception trying to show in app messages: " + e);
            refresh(onSuccess);
        }
    }

    /**
     * True only for a PURCHASED purchase with a valid signature that is not suspended, except that
     * a verified unacknowledged purchase on a ready client returns true before the suspension
     * check; each rejection leaves a note under iap_errorv_.
     */
    public boolean handlePurchase(Purchase purchase) {
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            boolean verified = verifySignature(purchase.getOriginalJson(), purchase.getSignature());
            if (billingClient != null && billingClient.isReady() && verified && !purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, acknowledgeListener);
                return verified;
            }
            if (purchase.isSuspended()) {
                SharedPreferences.Editor edit = prefs.edit();
                for( String sku : purchase.getProducts())
                    edit.putString(PREFS_ERRORV_ + sku, "suspended");
                edit.apply();

                return false;

            }
            if (!verified) {
                SharedPreferences.Editor edit = prefs.edit();
                for( String sku : purchase.getProducts())
                    edit.putString(PREFS_ERRORV_ + sku, "nope");
                edit.apply();
            }
            return verified;
        } else {
            if (purchase != null) {
                SharedPreferences.Editor edit = prefs.edit();
                for( String sku : purchase.getProducts())
                    edit.putString(PREFS_ERRORV_ + sku, "ps" + purchase.getPurchaseState());
                edit.apply();
            }
            return false;
        }
    }

    /**
     * Example: with a lifetime of 86,400,000 ms and a purchase 90,000,000 ms ago, 90,000,000 >=
     * 86,400,000 makes it expired; a purchase time of 0 or less counts as expired whenever a
     * positive lifetime is set.
     */
    public final boolean isExpired(String sku, long purchaseTime) {
        final long lifetime = getPurchaseLifetime(sku);
        return lifetime > 0 && (purchaseTime <= 0 || System.currentTimeMillis() - purchaseTime >= lifetime);
    }

    /**
     * Writes the flag as false and removes the token and time; the caller applies the editor.
     */
    public final void clearEntitlement(SharedPreferences.Editor edit, String sku) {
        edit.putBoolean(PREFS_ + sku, false);
        edit.remove(PREFS_TOKEN_ + sku);
        edit.remove(PREFS_PURCHASE_TIME_ + sku);
    }

    /**
     * Applies at once and notifies the subclass, unlike clearEntitlement.
     */
    public final void clearPurchaseRecord(String sku) {
        SharedPreferences.Editor edit = prefs.edit();
        clearEntitlement(edit, sku);
        edit.apply();
        onPurchaseChanged();
    }

    /**
     * Returns the first purchase whose product list contains the sku; a null or empty list gives
     * null.
     */
    public final Purchase findPurchase(final List<Purchase> out, String sku) {
        if (out == null || out.isEmpty())
            return null;

        for (Purchase purchase : out) {
            for( String asku : purchase.getProducts())
                if (asku.equals(sku))
                    return purchase;
        }
        return null;
    }

    /**
     * Keeps the token and time, so consumeToken can still match the token, while the flag goes off
     * and "expired" is noted; the caller applies.
     */
    public final void markExpired(SharedPreferences.Editor edit, String sku, String token, long purchaseTime) {
        edit.putBoolean(PREFS_ + sku, false);
        if (token != null)
            edit.putString(PREFS_TOKEN_ + sku, token);
        else
            edit.remove(PREFS_TOKEN_ + sku);
        if (purchaseTime > 0)
            edit.putLong(PREFS_PURCHASE_TIME_ + sku, purchaseTime);
        else
            edit.remove(PREFS_PURCHASE_TIME_ + sku);
        edit.putString(PREFS_ERRORV_ + sku, "expired");
    }

    /**
     * ITEM_NOT_OWNED counts as success, because there is nothing left to consume.
     */
    public final void consume(final String token, Runnable onSuccess, final ErrorCallback onErr) {
        if (token == null) {
            notifyError(onErr, "consume missing purchase token");
            return;
        }

        if (billingClient == null || !billingClient.isReady()) {
            notifyError(onErr, "consume helper not ready");
            return;
        }

        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), new ConsumeResponseListener() {
            public void onConsumeResponse(final BillingResult result, String outToken) {
                final int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK ||
                        responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    runOnMain(onSuccess);
                } else {
                    notifyError(onErr, "consume " + responseCode + " " + result.getDebugMessage());
                }
            }
        });
    }

    /**
     * True means the call took over and will end in onRetry, onOwned or onErr; false means no
     * stored purchase was found.
     */
    public final boolean restorePurchase(final String sku, final Runnable onRetry, final Runnable onOwned, final ErrorCallback onErr) {
        if (isPurchased(sku)) {
            final String token = prefs.getString(PREFS_TOKEN_ + sku, null);
            if( token != null )
                consumeToken(sku, token, onRetry, onErr);
            else
                queryPurchases(sku, onRetry, onOwned, onErr);
            return true;
        }

        return false;
    }

    /**
     * The entitlement is cleared only while the stored token still equals the consumed one, so a
     * newer token written in the meantime survives; onSuccess runs either way, and an error is
     * kept under iap_error_<sku>.
     */
    public final void consumeToken(final String sku, final String token, final Runnable onSuccess, final ErrorCallback onErr) {
        consume(token, new Runnable() {
            @Override
            public void run() {
                if (token == null || token.equals(prefs.getString(PREFS_TOKEN_ + sku, null))) {
                    final SharedPreferences.Editor edit = prefs.edit();
                    clearEntitlement(edit, sku);
                    edit.apply();

                    onPurchaseChanged();
                }
                runOnMain(onSuccess);
            }
        }, new ErrorCallback() {
            @Override
            public void onError(String err) {
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putString(PREFS_ERROR_ + sku, err);
                edit.apply();
                notifyError(onErr, err);
            }
        });
    }

    /**
     * A cache hit calls back synchronously on the caller's thread; a miss sends a query for this
     * one product.
     */
    public void queryProductDetails(String sku, String productType, FlowCallback callback) {
        ProductDetails details;
        synchronized (productCache) {
            details = productCache.get(sku);
        }
        if( details == null ) {
            List<QueryProductDetailsParams.Product> list = new ArrayList<>(1);
            list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(productType).build());
            final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
            billingClient.queryProductDetailsAsync(params, new SingleProductListener(sku, callback));
        } else {
            callback.onSuccess(details);
        }
    }

    /**
     * Declines every activity result.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
