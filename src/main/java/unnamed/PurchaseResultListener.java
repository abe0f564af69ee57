/*
 * Receives the shop dialog's choice. The "oldpro" action opens the link stored in a string
 * resource. Any other action is treated as a product ID and starts a billing connection, with a
 * PurchaseRunnable as the connect callback.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class PurchaseResultListener implements PurchaseListener
{
    public final UpgradeClickListener clickListener;

    public PurchaseResultListener(UpgradeClickListener listener)
    {
        clickListener = listener;
    }

    @Override
    public void onSkuSelected(String action)
    {
        if (action.equals("oldpro"))
        {
            String url = clickListener.fragment.getString(StringIds.play_plus);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                clickListener.fragment.startActivity(intent);
            }
            catch (ActivityNotFoundException ignored) {
                // no app can open the link
            }

            return;
        }
        // No connection is made when billing is null, which is the case after the fragment's
        // onDestroy.
        if (clickListener.fragment.billing != null) clickListener.fragment.billing.connect(new PurchaseRunnable(this, action), null);
    }

    @Override
    public void cancel()
    {
    }
}
