/*
 * Handles the result of showInAppMessages by refreshing products and purchases: if the client was
 * disposed in the meantime, it reconnects first and refreshes through RetryRunnable, otherwise it
 * refreshes at once with the stored callback.
 */
package unnamed;

import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;

public class InAppMessageListener implements InAppMessageResponseListener {
    public final InAppBilling billing;
    public final Runnable callback;

    public InAppMessageListener(InAppBilling billing, Runnable callback) {
        this.billing = billing;
        this.callback = callback;
    }

    @Override
    public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
        inAppMessageResult.getResponseCode();

        InAppBilling bill = billing;
        if (bill.billingClient == null) {
            bill.connect(new RetryRunnable(this), null);
        } else {
            bill.refresh(callback);
        }
    }
}
