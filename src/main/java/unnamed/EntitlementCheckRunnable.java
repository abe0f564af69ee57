/*
 * Final step of the upgrade purchase chain: a PurchaseRunnable hands it to the billing purchase
 * call, and it reaches the fragment and views through PurchaseRunnable, PurchaseResultListener and
 * UpgradeClickListener. It uses the fragment's billing field and the product ID to decide whether
 * to refresh ads, hide the upgrade row and press the layout's refresh button.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

public class EntitlementCheckRunnable implements Runnable
{
    public final PurchaseRunnable purchaseRunnable;

    public EntitlementCheckRunnable(PurchaseRunnable runnable)
    {
        purchaseRunnable = runnable;
    }

    @Override
    public void run()
    {
        // The fragment's onDestroy sets billing to null, so in that case the views are left alone
        // and only the ad refresh may run.
        if (purchaseRunnable.resultListener.clickListener.fragment.billing == null)
        {
            // Unlike the list in the check below, this list also accepts "alarms".
            if (purchaseRunnable.productId.equals("full") || purchaseRunnable.productId.equals("full_playpass") || purchaseRunnable.productId.equals("subscription_full") || purchaseRunnable.productId.equals("sub_full_yearly_23") || purchaseRunnable.productId.equals("sub_full_weekly_26") || purchaseRunnable.productId.equals("sub_full_monthly_23") || purchaseRunnable.productId.equals("alarms"))
            {
                AdsRefresher.refresh(purchaseRunnable.resultListener.clickListener.fragment.getContext());
            }
            return;
        }
        purchaseRunnable.resultListener.clickListener.fullView.setVisibility(View.GONE);
        purchaseRunnable.resultListener.clickListener.dividerView.setVisibility(View.GONE);
        if (purchaseRunnable.productId.equals("full") || purchaseRunnable.productId.equals("full_playpass") || purchaseRunnable.productId.equals("subscription_full") || purchaseRunnable.productId.equals("sub_full_yearly_23") || purchaseRunnable.productId.equals("sub_full_weekly_26") || purchaseRunnable.productId.equals("sub_full_monthly_23"))
        {
            AdsRefresher.refresh(purchaseRunnable.resultListener.clickListener.fragment.getContext());
        }
        View refresh = (ImageView) purchaseRunnable.resultListener.clickListener.rootView.findViewById(ViewIds.refresh);
        // The refresh view may be absent from the layout; when it is present, clicking it from
        // code runs whatever handler the layout attached to it.
        if (refresh != null) refresh.performClick();
    }
}
