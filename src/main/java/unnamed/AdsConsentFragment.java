/*
 * Adds an ads consent step to the privacy-policy screen. buildItems appends an ads group whose
 * controls switch between a personalization switch and a button that opens the User Messaging
 * Platform privacy options form. onAttach refreshes consent info, and onCreateView checks
 * purchases through a BillingManager. Both paths end in applyConsentVisibility or removeAdsEntry,
 * which act on the group at index 4 of premises. The shop dialog starts purchases and, on success,
 * removes that group and accepts premise 3. billingClient is shared by all these paths and is set
 * to null in onDestroy.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.List;

public class AdsConsentFragment extends PrivacyPolicyFragment {
	
	public BillingManager billingClient;
	public ShopDialogFragment shopDialog;
	/**
	 * Stays null when a remove-ads purchase makes onAttach return early; isPrivacyOptionsShown
	 * handles that case.
	 */
	public ConsentInformation consentInfo;
	
	/**
	 * Treats UNKNOWN like REQUIRED, so before the consent update arrives the ads item still goes
	 * through the consent form. Expects onAttach to have set consentInfo.
	 */
	public boolean isPrivacyOptionsRequired() {
		ConsentInformation.PrivacyOptionsRequirementStatus status = consentInfo.getPrivacyOptionsRequirementStatus();
		return status == ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN
				|| status == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
	}
	
	/**
	 * Returns true for REQUIRED, for UNKNOWN and when no consent info exists, so the settings
	 * button wins over the switch unless the platform reports NOT_REQUIRED.
	 */
	public boolean isPrivacyOptionsShown() {
		if (consentInfo == null) {return true;}
		return consentInfo.getPrivacyOptionsRequirementStatus()
				!= ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
	}
	
	/**
	 * Hides every view of the ads group and then drops it from premises. The casts depend on the
	 * option order built in buildItems: 0 plain, 1 switch, 2 and 3 buttons. The size guard skips
	 * all work when premises has no index 4.
	 */
	public void removeAdsEntry() {
		if (premises.size() > 4) {
			ListPremise adsGroup = (ListPremise) premises.get(4);
			for (int i = 0; i < 2; i++) {
				OptionItem option = (OptionItem) adsGroup.options.get(i);
				option.row.setVisibility(View.GONE);
				option.descriptionView.setVisibility(View.GONE);
			}
			ButtonOption option =  (ButtonOption) adsGroup.options.get(2);
			option.row.setVisibility(View.GONE);
			option.button.setVisibility(View.GONE);
			option.descriptionView.setVisibility(View.GONE);
			
			option = (ButtonOption) adsGroup.options.get(3);
			option.row.setVisibility(View.GONE);
			option.button.setVisibility(View.GONE);
			option.descriptionView.setVisibility(View.GONE);
			((SwitchOption) adsGroup.options.get(1)).toggle.setChecked(false);
			adsGroup.clickTarget.setVisibility(View.GONE);
			adsGroup.details.setVisibility(View.GONE);
			
			// If the ads group is on screen, selection moves back to index 3 before removal, so
			// currentIndex never points at the removed entry.
			if (currentIndex == 4) {
				selectPremise(3);
			}
			premises.remove(4);
		}
	}
	
	/**
	 * Verify whether the user has an ad-free "remove ads" purchase.
	 *
	 * @param context context to check with, may be null.
	 * @return true if ads should be completely disabled.
	 */
	public final boolean hasRemoveAdsPurchase(Context context) {
		// A null context, as getActivity() gives when the fragment is detached, counts as no
		// purchase.
		if (context == null) {
			return false;
		}
		// Either the one-time remove-ads product or the yearly remove-ads subscription disables
		// ads.
		return ConnectivityUtil.isPurchased(context, "remove_ads")
				|| ConnectivityUtil.isPurchased(context, "sub_remove_ads_yearly_23");
	}
	
	/**
	 * Stores the flag under "eea" and swaps the group's controls. With true, the switch row and
	 * the first option's description hide and the settings button at index 2 shows; with false it
	 * is the reverse. The remove-ads button at index 3 is left untouched.
	 */
	public void applyConsentVisibility(boolean personalized) {
		preferences.edit().putBoolean("eea", personalized).apply();
		
		if (premises.size() > 4) {
			ListPremise adsGroup = (ListPremise) premises.get(4);
			if (personalized) {
				OptionItem adsOption = adsGroup.options.get(0);
				adsOption.descriptionView.setVisibility(View.GONE);
				
				adsOption = adsGroup.options.get(1);
				adsOption.row.setVisibility(View.GONE);
				adsOption.descriptionView.setVisibility(View.GONE);
				
				ButtonOption optionButton = (ButtonOption) adsGroup.options.get(2);
				optionButton.row.setVisibility(View.VISIBLE);
				optionButton.button.setVisibility(View.VISIBLE);
				optionButton.descriptionView.setVisibility(View.VISIBLE);
			}
			else {
				OptionItem adsOption = adsGroup.options.get(0);
				adsOption.descriptionView.setVisibility(View.VISIBLE);
				
				adsOption = adsGroup.options.get(1);
				adsOption.row.setVisibility(View.VISIBLE);
				adsOption.descriptionView.setVisibility(View.VISIBLE);
				
				ButtonOption optionButton = (ButtonOption) adsGroup.options.get(2);
				optionButton.row.setVisibility(View.GONE);
				optionButton.button.setVisibility(View.GONE);
				optionButton.descriptionView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		
		if (hasRemoveAdsPurchase(context)) {
			// do not gather consents when ads are disabled
			return;
		}
		
		consentInfo = UserMessagingPlatform.getConsentInformation(context);
		// Success and failure both re-apply visibility from the status the consent info reports at
		// that moment, so a failed update still leaves the group in a defined state.
		consentInfo.requestConsentInfoUpdate(getActivity(),
				AdsSetup.consentRequestParameters(context),
				() -> applyConsentVisibility(isPrivacyOptionsShown()),
				error -> applyConsentVisibility(isPrivacyOptionsShown()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// initiate the billing connection when necessary
		if (billingClient == null || billingClient.isClientNull()) {
			billingClient = new BillingManager(getActivity());
		}
		// check whether the user has removed ads
		billingClient.connect(() -> {
			// onDestroy sets billingClient to null, so a connection that finishes after
			// destruction stops here.
			if (billingClient == null || billingClient.isClientNull()) {
				return;
			}
			// Repeats the purchase check after billing has connected and in-app messages have been
			// handled, catching purchases the synchronous check below missed.
			billingClient.showInAppMessages(() -> {
				FragmentActivity activity = getActivity();
				if (hasRemoveAdsPurchase(activity)) {
					removeAdsEntry();
				}
			});
		}, null);
		
		// Also checks synchronously, so a known purchase hides the group without waiting for the
		// connection.
		boolean adsRemoved = hasRemoveAdsPurchase(getActivity());
		if (adsRemoved) {
			removeAdsEntry();
		}
		
		// Consent controls are adjusted only while the ads group still exists.
		if (!adsRemoved) {
			applyConsentVisibility(isPrivacyOptionsShown());
		}
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disconnects only a live client; setting it to null makes pending connect callbacks
		// return early.
		if (billingClient != null && !billingClient.isClientNull()) {
			billingClient.disconnect();
		}
		billingClient = null;
	}
	
	@Override
	public List<PremiseItem> buildItems() {
		List<PremiseItem> items = super.buildItems();
		
		// Keep this order of four options: removeAdsEntry, applyConsentVisibility and setAccepted
		// read them by index and cast to SwitchOption or ButtonOption. The switch key matches the
		// one setAccepted writes.
		List<OptionItem> adsOptions = (List<OptionItem>) Arrays.asList(
				new OptionItem(
						R.string.adsSubtitle,
						R.string.adsHint),
				new SwitchOption(
						R.string.ads_personalized,
						R.string.ads_personalizedHint,
						0,
						"privacyPolicy_ads_personalized",
						true),
				new ButtonOption(
						R.string.ads_personalized,
						getString(R.string.ads_personalizedHint),
						R.string.main_menu_settings) {
					@Override
					public void onClick() {
						// opens a dialog to change ad choices
						UserMessagingPlatform.showPrivacyOptionsForm(
								getActivity(),
								onEventListener -> {
									// A non-null value carries a form error, which is only logged.
									if (onEventListener != null) {
										Log.w("AppLog",
												"showPrivacyOptionsForm: error " +
														onEventListener.getErrorCode() + " "
														+ onEventListener.getMessage());
									}
								});
					}
				},
				new ButtonOption(
						R.string.ads_remove,
						null,
						R.string.shop) {
					@Override
					public void onClick() {
						showShopDialog();
					}
				});
		items.add(
				new PrivacyPolicyItem(
						this,
						R.drawable.verified_user_fill0_wght400_grad0_opsz24,
						R.string.ads,
						R.string.agree,
						adsOptions));
		
		return items;
	}
	
	/**
	 * Ads premise whose first acceptance may go through the consent form. It reaches the
	 * fragment's preferences, premises and navigation through adsFragment.
	 */
	public static class PrivacyPolicyItem extends ListPremise {
		private final AdsConsentFragment adsFragment;
		/**
		 * Set once the form has been requested; later setAccepted calls then take the plain
		 * save-and-proceed path.
		 */
		public boolean consentFormShown = false;
		
		public PrivacyPolicyItem(AdsConsentFragment adsFragment,
				@DrawableRes int icon, @StringRes int title, @StringRes int message,
				List<OptionItem> items) {
			// Qualified super call: ListPremise is an inner class, so adsFragment supplies its
			// enclosing instance.
			adsFragment.super(icon, title, message, items);
			this.adsFragment = adsFragment;
		}
		
		@Override
		public void setAccepted(boolean value) {
			// First call while options are REQUIRED or UNKNOWN: stores acceptance and shows the
			// consent form instead of moving on.
			if (!consentFormShown && adsFragment.isPrivacyOptionsRequired()) {
				SharedPreferences.Editor edit = adsFragment.preferences.edit();
				edit.putBoolean("privacyPolicyAds", true);
				edit.apply();
				consentFormShown = true;
				
				UserMessagingPlatform.loadAndShowConsentFormIfRequired(
						adsFragment.getActivity(),
						onEventListener -> {
							if (onEventListener != null) {
								Log.d("AppLog", "loadAndShowConsentFormIfRequired: "
										+ onEventListener.getErrorCode() + " "
										+ onEventListener.getMessage());
							}
							
							PremiseItem currItem = null;
							if (adsFragment.currentIndex >= 0
									&& adsFragment.currentIndex
											< adsFragment.premises.size()) {
								currItem = (PremiseItem)
										adsFragment.premises.get(
												adsFragment.currentIndex);
							}
							
							// Only if this is the last premise and it counts as accepted does it
							// refresh and call setAccepted again. consentFormShown is true by
							// then, so that second call takes the else branch and proceeds.
							if (adsFragment.currentIndex ==
									adsFragment.premises.size() - 1
									&& currItem != null
									&& currItem.isAccepted()) {
								adsFragment.refresh();
								currItem.setAccepted(true);
							}
						});
			}
			else {
				// Saves acceptance and the switch state under the SwitchOption's key, then
				// advances to the next premise.
				SharedPreferences.Editor edit = adsFragment.preferences.edit();
				edit.putBoolean("privacyPolicyAds", true);
				edit.putBoolean("privacyPolicy_ads_personalized",
						((SwitchOption) options.get(1)).toggle.isChecked());
				edit.apply();
				adsFragment.proceed();
			}
		}
		
		@Override
		public boolean isAccepted() {
			// Both parts are needed. For example, a REQUIRED status with the stored flag but no
			// form shown yet gives false.
			return (consentFormShown || !adsFragment.isPrivacyOptionsRequired())
					&& adsFragment.preferences.getBoolean("privacyPolicyAds", false);
		}
	}
	
	/**
	 * Opens the shop dialog.
	 */
	public void showShopDialog() {
		// initiate the billing connection when necessary
		FragmentActivity activity = getActivity();
		if (billingClient == null || billingClient.isClientNull()) {
			billingClient = new BillingManager(activity);
		}
		// Keeps at most one shop dialog by dismissing the previous one.
		if (shopDialog != null) {
			shopDialog.dismiss();
		}
		shopDialog = new ShopDialogFragment();
		shopDialog.configure(
				billingClient,
				false,
				new PurchaseListener() {
					@Override
					public void onSkuSelected(final String sku) {
						switch (sku) {
							// This SKU opens the link from R.string.play_plus instead of starting
							// a purchase.
							case "oldpro": {
								final String packageName =
										getString(R.string.play_plus);
								try {
									final Intent intent =
											new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(packageName));
									startActivity(intent);
								}
								catch (final ActivityNotFoundException anfe) {
									// no app can open the link
								}
								break;
							}
							default:
								// Every other SKU reconnects billing and then purchases; the inner
								// Runnable runs after the purchase completes.
								if (billingClient != null) {
									billingClient.connect(
											new Runnable() {
												@Override
												public void run() {
													// start the purchase flow
													if (billingClient == null
															|| billingClient
															.isClientNull()) {
														// Stops if the fragment was destroyed while
														// connecting.
														return;
													}
													
													billingClient.purchase(sku,
															new Runnable() {
																@Override
																public void run() {
																	switch (sku) {
																		// Full-version products remove the ads group,
																		// refresh ads elsewhere and accept premise 3.
																		case "subscription_full":
																		case "sub_full_weekly_26":
																		case "sub_full_monthly_23":
																		case "sub_full_yearly_23":
																		case "full_playpass":
																		case "full":
																			removeAdsEntry();
																			AdsRefresher
																			.refresh(getContext());
																			((PremiseItem) premises
																					.get(3))
																					.setAccepted(
																							true);
																			break;
																		// Remove-ads products do the same without refreshing
																		// ads.
																		case "remove_ads":
																		case "sub_remove_ads_yearly_23":
																			removeAdsEntry();
																			((PremiseItem) premises
																					.get(3))
																					.setAccepted(
																							true);
																			break;
																		// This SKU only refreshes ads.
																		case "alarms":
																			AdsRefresher.refresh(getContext());
																			break;
																	}
																}
															},
													null);
												}
											},
											null);
								}
								break;
						}
					}
					
					@Override
					public void cancel() {
						// nothing to do
					}
				},
				true,
				getResources().getColor(R.color.accent));
		shopDialog.show(getActivity().getSupportFragmentManager(), "shopDialog");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Pausing closes the dialog; showShopDialog builds a fresh one next time.
		if (shopDialog != null) {
			shopDialog.dismiss();
		}
	}
}
