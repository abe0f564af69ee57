/*
 * Theme dialog that offers a full-version upgrade row. The row and its divider are hidden when the
 * full version is already present. Otherwise a click opens the shop through UpgradeClickListener,
 * which fills the billing and upgradeDialog fields that this class later tears down.
 */
package unnamed;

import android.view.View;

public class FullUpgradeFragment extends MapWidgetThemeDialog
{
    public BillingManager billing;
    public ShopDialogFragment upgradeDialog;

    @Override
    public void onThemeViewReady(View layoutView)
    {
        View fullView = layoutView.findViewById(ViewIds.widgetTheme_full);
        View fullDivider = layoutView.findViewById(ViewIds.widgetTheme_full_divider);

        if (ConnectivityUtil.isFullVersion(getContext()))
        {
            fullView.setVisibility(View.GONE);
            fullDivider.setVisibility(View.GONE);
        }
        else fullView.setOnClickListener(new UpgradeClickListener(this, fullView, fullDivider, layoutView));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (billing != null)
        {
            // The manager is disconnected first, and then the now-null field is passed on so the
            // host activity drops its reference too.
            billing.disconnect();
            billing = null;
            ((AlternativeResultHost) getActivity()).setResult(billing);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (upgradeDialog != null) upgradeDialog.dismiss();
    }
}
