/*
 * Click handler for the upgrade row. It makes sure the fragment has a usable BillingManager, then
 * opens a ShopDialogFragment wired to a PurchaseResultListener. It keeps the fragment and the row,
 * divider and root views so that later callbacks in the purchase chain can update them.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentManager;

public class UpgradeClickListener implements View.OnClickListener
{
    public final FullUpgradeFragment fragment;
    public final View fullView;
    public final View dividerView;
    public final View rootView;

    public UpgradeClickListener(FullUpgradeFragment dialog, View view, View divider, View layout)
    {
        fragment = dialog;
        fullView = view;
        dividerView = divider;
        rootView = layout;
    }

    @Override
    public void onClick(View v)
    {
        FragmentManager manager = fragment.getFragmentManager();
        // A new manager is built when none exists or its client is null, and the host activity is
        // given the new instance.
        if (fragment.billing == null || fragment.billing.isClientNull()) {
            fragment.billing = new BillingManager(fragment.getActivity());
            ((AlternativeResultHost) fragment.getActivity()).setResult(fragment.billing);
        }
        fragment.upgradeDialog = new ShopDialogFragment();
        fragment.upgradeDialog.configureExtended(fragment.billing, true, new PurchaseResultListener(this), true, fragment.getResources().getColor(ColorIds.accent), false);
        fragment.upgradeDialog.show(manager, "display");
    }
}
