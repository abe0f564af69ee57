/*
 * Adds an alarms entry and a purchase flow for locked alarm features to the location settings. On
 * create, if neither "alarms" nor "locations" is unlocked and the screen is the "alarm_more"
 * subscreen, it adds a shop category holding a "buyAlarms" entry and greys out four feature
 * preferences. Tapping "buyAlarms" opens a ShopDialogFragment bound to a BillingManager that is
 * shared with the activity through AlternativeResultHost. A completed purchase refreshes ads and
 * calls updatePreferenceIcons, which removes the shop category and restores the icons; onResume
 * does the same whenever either unlock is present.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.R;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.MainCoreAds;
import de.syrero.rain.core.util.Utils;

@SuppressWarnings("deprecation")
public class ShopAlarmsPreferenceFragment extends LocationSettingsFragment {

    /**
     * Created on demand in showPurchaseDialog and set back to null after dispose in onDestroy. A
     * null or disposed manager causes a new one to be created.
     */
    public BillingManager billingManager;

    public ShopDialogFragment progressDialog;

    /**
     * Acts only while the "shopAlarms" category exists, so calls after the first removal do
     * nothing. It expects the "alarm_more" group to be present whenever that category is.
     */
    public void updatePreferenceIcons() {

        PreferenceGroup pg = getPreferenceScreen();

        PreferenceGroup category = (PreferenceGroup) pg.findPreference("alarm_more");

        // The presence of the shop category marks that the locked look was applied in
        // onCreatePreferences.
        Preference p = pg.findPreference("shopAlarms");
        if (p != null) {
            category.removePreference(p);

            p = category.findPreference("intervalDynamicNew");
            p.setIcon(Utils.getTintedDrawable(getContext(), DrawableRes.ic_donut_large_white_24dp));
            p.setEnabled(true);

            // "interval" was given a greyed icon but never disabled, so only its icon is restored.
            p = category.findPreference("interval");
            p.setIcon(Utils.getTintedDrawable(getContext(), DrawableRes.ic_view_week_white_24dp));
            
            p = category.findPreference("sector");
            p.setIcon(Utils.getTintedDrawable(getContext(), DrawableRes.ic_timelapse_white_24dp));
            p.setEnabled(true);

            p = category.findPreference("volumeStream2");
            p.setIcon(Utils.getTintedDrawable(getContext(), DrawableRes.ic_volume_up_white_24dp));
            p.setEnabled(true);
        }
    }

    public void showPurchaseDialog() {
        // A detached fragment returns before it touches the fragment manager or resources.
        if (!isAdded()) {
            return;
        }

        androidx.fragment.app.FragmentManager fm = getFragmentManager();

        // A live manager is reused. A new one is passed to the activity through setResult, so the
        // activity always holds the current instance.
        if (billingManager == null || billingManager.isDisposed()) {
            billingManager = new BillingManager(getActivity());
            ((AlternativeResultHost)getActivity()).setResult(billingManager);
        }

        progressDialog = new ShopDialogFragment();
        int color = getResources().getColor(ColorRes.accent);
        progressDialog.configure(billingManager, true, new PurchaseListener() {
            @Override
            public void onSkuSelected(final String sku) {
                // "temporary_full" initializes mobile ads. "oldpro" opens the play_plus URL and
                // does nothing if no app can handle it. Any other SKU starts a billing purchase.
                if (sku.equals("temporary_full")) {
                    MainCoreAds.initMobileAds(getContext());
                } else if (sku.equals("oldpro")) {
                    String url = getString(ResStrings.play_plus);

                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(url));
                    try {
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    if (billingManager != null) {
                        // The purchase runs only after the connection callback fires, and each
                        // callback reads the field again, because onDestroy may have disposed and
                        // cleared it in the meantime.
                        billingManager.startConnection(new Runnable() {
                            @Override
                            public void run() {
                                final InAppBilling billingApi = billingManager;

                                if (billingApi == null || billingApi.isDisposed()) {
                                    return;
                                }

                                billingApi.purchase(sku, new Runnable() {
                                    @Override
                                    public void run() {
                                        // After a successful purchase, ads are refreshed first.
                                        // The preference icons are restored only if the manager is
                                        // still set.
                                        AdsRefresher.refresh(getContext());

                                        final InAppBilling billingApi1 = billingManager;
                                        if (billingApi1 == null) {
                                            return;
                                        }
                                        updatePreferenceIcons();
                                    }
                                }, new InAppBilling.ErrorCallback() {
                                    @Override
                                    public void onError(String error) {
                                    }
                                });
                            }
                        }, new InAppBilling.ErrorCallback() {
                            @Override
                            public void onError(String error) {

                            }
                        });
                    }
                }
            }

            @Override
            public void cancel() {

            }
        }, true, color);
        progressDialog.show(fm, "alarms");
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
            PreferenceScreen pref) {

        // Only the "alarms" and "buyAlarms" keys are handled here. Null keys and every other key
        // go to super.
        if (pref.getKey() != null) {
            if (pref.getKey().equals("alarms")) {
                Analytics analytics = Analytics.getInstance(getContext());
                Bundle params = new Bundle();
                // For this branch the logged item_id is always "location_alarms".
                params.putString("item_id", "location_" + pref.getKey());
                analytics.logEvent("preferenceStart", params);

                Intent intent = new Intent(activity, MainFragmentActivity.class);
                intent.setAction("none");
                intent.putExtra("class", AlarmsPreferenceFragment.class);
                intent.putExtra("className", AlarmsPreferenceFragment.class.getName());
                intent.putExtra("locationId", locationId);

                // Opens AlarmsPreferenceFragment for the same location, passed as the "locationId"
                // extra, with request code 9.
                this.startActivityForResult(intent, 9);
                return true;
            } else if (pref.getKey().equals("buyAlarms")) {
                showPurchaseDialog();
                return true;
            }
        }

        return super.onPreferenceStartScreen(caller, pref);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        
        // The locked state needs both unlocks missing; either one alone is enough to skip the shop
        // setup.
        if (!ConnectivityUtil.isUnlocked(getContext(), "alarms") && !ConnectivityUtil.isUnlocked(getContext(), "locations")) {
            final TypedValue value = new TypedValue();

            final Resources.Theme theme = getActivity().getTheme();
            theme.resolveAttribute(R.attr.preferenceTheme, value, true);

            int preferenceTheme = value.resourceId;
            if (preferenceTheme > 0) {
                Context styledContext = new ContextThemeWrapper(getActivity(), preferenceTheme);

                // Only the "alarm_more" subscreen is changed. Other roots keep the preferences
                // built by super.
                if (rootKey != null && rootKey.equals("alarm_more")) {
                    Drawable sc = Utils.getTintedDrawable(getContext(), DrawableRes.shopping_cart_24px);

                    PreferenceScreen root = (PreferenceScreen) findPreference("alarm_more");

                    PreferenceCategory newlocations = new PreferenceCategory(styledContext);
                    // An order of -2 sorts the shop category ahead of entries with non-negative
                    // orders.
                    newlocations.setOrder(-2);
                    newlocations.setTitle(ResStrings.shop);
                    newlocations.setKey("shopAlarms");
                    root.addPreference(newlocations);

                    final PreferenceManager pm = getPreferenceManager();
                    PreferenceScreen ps = pm.createPreferenceScreen(styledContext);

                    ps.setKey("buyAlarms");
                    ps.setTitle(getString(ResStrings.sku_alarms));
                    ps.setIcon(sc);
                    ps.setSummary(getString(ResStrings.shopHint));
                    // The placeholder child makes "buyAlarms" a nested screen, so a tap on it
                    // reaches onPreferenceStartScreen.
                    Preference p = new Preference(styledContext);
                    p.setKey("placeholder");
                    ps.addPreference(p);

                    newlocations.addPreference(ps);


                    // The greyed cart icon is shared by all four locked entries.
                    Drawable dImg = Utils.getDisabledIcon(sc);

                    p = findPreference("intervalDynamicNew");
                    p.setIcon(dImg);
                    p.setEnabled(false);

                    // "interval" gets the greyed icon but stays enabled.
                    p = findPreference("interval");
                    p.setIcon(dImg);

                    p = findPreference("sector");
                    p.setIcon(dImg);
                    p.setEnabled(false);

                    p = findPreference("volumeStream2");
                    p.setIcon(dImg);
                    p.setEnabled(false);

                }

            } else {
                ErrorLog.log("Must specify preferenceTheme in theme");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed on every pause, but the field is not cleared.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After dispose, the null is passed to the activity so it no longer holds the disposed
        // manager.
        if (billingManager != null) {
            billingManager.dispose();
            billingManager = null;
            ((AlternativeResultHost)getActivity()).setResult(billingManager);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume while either unlock is present. After the shop category has been
        // removed once, updatePreferenceIcons does nothing.
        if (ConnectivityUtil.isUnlocked(getContext(), "alarms") || ConnectivityUtil.isUnlocked(getContext(), "locations")) {
            updatePreferenceIcons();
        }
    }

}
