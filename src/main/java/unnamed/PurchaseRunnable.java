/*
 * Connect callback that starts the purchase of one product ID and passes an
 * EntitlementCheckRunnable along as the purchase callback.
 */
package unnamed;

public class PurchaseRunnable implements Runnable
{
    public final PurchaseResultListener resultListener;
    public final String productId;

    public PurchaseRunnable(PurchaseResultListener listener, String productId)
    {
        resultListener = listener;
        this.productId = productId;
    }

    @Override
    public void run()
    {
        // Both the manager and its client are checked again, because the fragment's onDestroy may
        // have cleared billing.
        if (resultListener.clickListener.fragment.billing != null && !resultListener.clickListener.fragment.billing.isClientNull()) {
            resultListener.clickListener.fragment.billing.purchase(productId, new EntitlementCheckRunnable(this), null);
        }
    }
}
