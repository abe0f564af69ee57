/*
 * Extends MainCore with a banner ad slot, a fallback house-ad page, an interstitial tied to the
 * HowToOooFragment dialog, a wait on the app-open ad before the guard step, and billing-driven
 * unlocks and revocations. The banner is built only after ConsentGate reports a result. It is torn
 * down on every pause and rebuilt when guardAds runs again. Dialog fragments are tracked through
 * lifecycle callbacks; while any counted dialog is open, or an interstitial is waiting to close,
 * the children of the ad slot are hidden and made unclickable. On resume the billing helper
 * reconnects, and unlock states from before and after its in-app messages are compared to show
 * snackbars and strip features that were lost.
 */
package de.syrero.rain.core;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.applovin.mediation.AppLovinExtras;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.ads.mediation.pangle.PangleMediationAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.mbridge.msdk.out.MBridgeSDKFactory;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.mutil.MMath;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.Utils;
import de.syrero.rain.core.weather.WeatherAds;
import de.syrero.rain.usa.MapAndAdApplication;

import java.util.Arrays;

import org.json.JSONObject;

import unnamed.AdsConsentFragment;
import unnamed.AdsRefresher;
import unnamed.BillingManager;
import unnamed.ColorResources;
import unnamed.ConnectivityUtil;
import unnamed.ConsentGate;
import unnamed.ForecastHost;
import unnamed.HowToOooFragment;
import unnamed.InAppBilling;
import unnamed.LocationHelper;
import unnamed.NetworkPolicy;
import unnamed.RainConfigureFragment;
import unnamed.ShopAlarmsPreferenceFragment;
import unnamed.ShopDialogFragment;
import unnamed.SettingsFragment;
import unnamed.StringRes;
import unnamed.AlarmScheduler;
import unnamed.ViewIds;
import unnamed.WidgetIdLookup;

public class MainCoreAds extends MainCore {
	/**
	 * Dialog ids that affectsInnerDialogSuppression excludes, so these three never hide the
	 * banner.
	 */
	private static final int DIALOG_REFRESHINGX = 34;
	private static final int DIALOG_REFRESHINGX2 = 234;
	private static final int DIALOG_REFRESHINGX3 = 334;
	private static final int MENU_SHOP = 22;
	private static final int MENU_SUBSCRIPTION = 23;
	/**
	 * Page that houseAd loads into a WebView when no banner can be shown.
	 */
	private static final String URL_HOUSE_AD = "https://www.app.example/charity_housead.html";
	/**
	 * Preference key for how many times the HowToOooFragment dialog has been shown;
	 * shouldEnableInterstitialForCurrentOooDialog reads and increments it.
	 */
	private static final String PREFERENCES_OOO_DIALOG_OPEN_COUNT = "oooDialogOpenCount";
	/**
	 * Number of dialog openings that get no interstitial: stored counts 0 to 3 are skipped, so the
	 * fifth opening is the first eligible one.
	 */
	private static final int OOO_INTERSTITIAL_SKIP_FIRST_DIALOGS = 4;
	/**
	 * Ad unit that loadOooInterstitialIfNeeded loads.
	 */
	private static final String OOO_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/2222222222";
	private static final String OOO_INTERSTITIAL_AD_UNIT_ID_TEST = "ca-app-pub-3940256099942544/1033173712";
	private static final String OOO_INTERSTITIAL_AD_UNIT_ID_PROD = "ca-app-pub-0000000000000000/2222222222";
	/**
	 * Milliseconds a deferred guard call waits before it rechecks the app-open ad; the wait is
	 * rearmed while the ad is still showing.
	 */
	private static final long APP_OPEN_AD_GUARD_TIMEOUT = 2000L;
	/**
	 * Current banner; null before consent, after a load failure and after each pause.
	 */
	AdView admob;
	/**
	 * Adaptive banner size, computed lazily by findAdSize and cleared in onStop so the next use
	 * measures the screen again.
	 */
	AdSize adsize;
	BillingManager iapHelper;
	ShopDialogFragment shopDialog;
	/**
	 * Set by the first guardAds(true) call, so only that call delays banner creation.
	 */
	boolean resumedBefore = false;
	/**
	 * A guard call held back while an app-open ad blocks it; refresh and resume are OR-merged
	 * across deferred calls.
	 */
	private boolean appOpenAdGuardPending = false;
	private boolean appOpenAdGuardRefresh = false;
	private boolean appOpenAdGuardResume = false;
	/**
	 * Fires after APP_OPEN_AD_GUARD_TIMEOUT, so a deferred guard still runs if no finish notice
	 * arrives.
	 */
	private final Runnable appOpenAdGuardTimeout = new Runnable() {
		@Override
		public void run() {
			runPendingGuardAfterAppOpenAd(true);
		}
	};

	/**
	 * Posted or run by guardAds; asks ConsentGate before any banner is built.
	 */
	Runnable initiateCreateAdView = new Runnable() {
		@Override
		public void run() {
			ConsentGate.request(main, createAdView);
		}
	};
	/**
	 * Fills the slot once consent is known. With consent, a banner is created and loaded. Without
	 * consent, or when one of the caught load-time exceptions occurs, the house-ad page fills the
	 * slot instead.
	 */
	ConsentGate.Callback createAdView = new ConsentGate.Callback() {
		@Override
		public void onResult(boolean z) {
			// Results that arrive after onPause are dropped, because the slot was already cleared
			// there.
			if (paused)
				return;

			if (z) {
				initMobileAds(main);
				((MapAndAdApplication) main.getApplication()).loadAppOpenAd(main);
			}

			// The slot gets refreshAdView in both branches; refreshAdView does nothing while admob
			// is null, so it has no effect on the house ad.
			adView.setRefresh(refreshAdView, loadHandler);

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.CENTER_HORIZONTAL);

			if (z) {
				try {
					findAdSize();

					admob = new AdView(main);
					admob.setAdSize(adsize);
					admob.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

					admob.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
						}

						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError error) {
							// A failed load logs banner_loadFail, empties the slot and drops admob
							// so refreshAdView stops reloading, then puts the house ad in its
							// place.
							Bundle bundle = new Bundle();
							appTracker.logEvent("banner_loadFail", bundle);

							clearWebView(adView);
							admob = null;
	
							RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
							houseAd(rl);
						}

						@Override
						public void onAdOpened() {
							Bundle bundle = new Bundle();
							appTracker.logEvent("banner_opened", bundle);
						}
					});

					adView.addView(admob, rl);

					// A new banner starts hidden if a dialog is already open.
					applyDialogBannerSuppression();

					AdRequest.Builder adbuilder = new AdRequest.Builder();

					// Without the personalized-ads opt-in, the request carries npa=1, which asks
					// AdMob for non-personalized ads.
					if (!globalPreferences.getBoolean("privacyPolicy_ads_personalized", false)) {
						Bundle extras = new Bundle();
						extras.putString("npa", "1");
						adbuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
					}

					// A throw from loadAd itself falls back the same way as an asynchronous load
					// failure.
					try {
						admob.loadAd(adbuilder.build());
					} catch (Throwable e) {
						// unknown
						clearWebView(adView);
						admob = null;
						houseAd(rl);
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
					// happens sometime
					houseAd(rl);
				} catch (VerifyError e) {
					// happens sometime
					houseAd(rl);
				} catch (IllegalArgumentException e) {
					// Only errors whose message contains the known text fall back to the house ad;
					// any other error is rethrown.
					if (e.getMessage().indexOf("Optimized data directory") >= 0) {
						// happens sometime
						houseAd(rl);
					} else
						throw e;
				} catch (IllegalStateException e) {
					if (e.getMessage().indexOf("The meta-data tag in ") >= 0) {
						// happens sometime
						houseAd(rl);
					} else
						throw e;
				}
			} else
				houseAd(rl);

			adView.invalidate();
		}
	};

	/**
	 * Reloads the existing banner with the same consent extras; does nothing when admob is null
	 * and swallows any load error.
	 */
	Runnable refreshAdView = new Runnable() {
		@Override
		public void run() {
			if (admob != null) {
				AdRequest.Builder adbuilder = new AdRequest.Builder();
	
				if (!globalPreferences.getBoolean("privacyPolicy_ads_personalized", false)) {
					Bundle extras = new Bundle();
					extras.putString("npa", "1");
					adbuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
				}
				try {
					admob.loadAd(adbuilder.build());
				} catch (Throwable e) {
				}
			}
		}
	};

	/**
	 * Process-wide one-shot flag for initMobileAds; getAndSet lets only the first caller do the
	 * setup.
	 */
	final static java.util.concurrent.atomic.AtomicBoolean mobileAdsInitialized = new java.util.concurrent.atomic.AtomicBoolean(false);

	/**
	 * Set in onPause when it closes a full shop that was opened from the intent, so onResume
	 * reopens it.
	 */
	boolean shopDialogReopenFull = false;
	/**
	 * Positive values override the measured ad size; houseAd sets 50 high and 320 wide when no
	 * WebView can be built.
	 */
	int forceAdHeight = -1;
	int forceAdWidth = -1;
	/**
	 * Number of counted dialogs now shown; the banner children stay hidden while it is above zero.
	 */
	int innerDialogVisibleCount = 0;
	/**
	 * Whether the ad slot was visible when the first dialog opened; decides whether the slot is
	 * realigned once all dialogs close.
	 */
	boolean bannerSlotWasVisibleBeforeDialogs = false;
	/**
	 * Interstitial state: the loaded ad, a loading flag that blocks duplicate loads, a pending
	 * flag set when an eligible HowToOooFragment dialog closes, a waiting flag that keeps the
	 * banner hidden until the interstitial is gone, and the current dialog's eligibility.
	 */
	com.google.android.gms.ads.interstitial.InterstitialAd oooInterstitialAd = null;
	boolean oooInterstitialLoading = false;
	boolean pendingOooInterstitialOnDialogClose = false;
	boolean waitingForOooInterstitialClose = false;
	boolean currentOooDialogEligibleForInterstitial = false;
	/**
	 * Identity set of the dialog fragments counted as shown. Adding and removing through it keeps
	 * each fragment counted once, even though both stop and destroy report its end.
	 */
	final java.util.Set<Fragment> trackedDialogFragments = java.util.Collections.newSetFromMap(
			new java.util.IdentityHashMap<>());
	FragmentManager.FragmentLifecycleCallbacks dialogLifecycleCallbacks = null;

	/**
	 * True until the first onResume and again after each onPause; asynchronous callbacks check it
	 * and return early.
	 */
	boolean paused = true;

	public MainCoreAds(AppCompatActivity main, IMain parent) {
		super(main, parent);
	}

	public MainCoreAds(AppCompatActivity main, IMainCore parent) {
		super(main, parent);
	}

	/**
	 * Captures the slot's visibility only when the first dialog opens; nested dialogs only raise
	 * the count.
	 */
	@Override
	public void onInnerDialogShown() {
		if (innerDialogVisibleCount == 0) {
			bannerSlotWasVisibleBeforeDialogs = adView != null && adView.getVisibility() == View.VISIBLE;
		}
		innerDialogVisibleCount++;
		applyDialogBannerSuppression();
	}

	@Override
	public void onInnerDialogDismissed() {
		// The count never goes below zero, so an extra dismiss is ignored.
		if (innerDialogVisibleCount > 0) {
			innerDialogVisibleCount--;
		}
		if (innerDialogVisibleCount == 0) {
			// When the last dialog closes, a pending interstitial is shown first. If it shows, the
			// slot stays hidden and is restored from the interstitial's dismiss callback instead.
			if (tryShowPendingOooInterstitial()) {
				applyDialogBannerSuppression();
				return;
			}
			restoreBannerSlotAfterDialogs();
		}
		applyDialogBannerSuppression();
	}

	/**
	 * The banner is hidden while any counted dialog is open or an interstitial is waiting to
	 * close, and shown otherwise.
	 */
	private void applyDialogBannerSuppression() {
		boolean suppress = innerDialogVisibleCount > 0 || waitingForOooInterstitialClose;
		setBannerContentVisible(!suppress);
	}

	/**
	 * Only the children change, and they get INVISIBLE rather than GONE, so the slot keeps its
	 * layout size. They are also disabled and made unclickable, so hidden ads cannot take taps.
	 */
	private void setBannerContentVisible(boolean visible) {
		if (adView == null) {
			return;
		}
		final int visibility = visible ?
				View.VISIBLE :
				View.INVISIBLE;
		for (int i = 0; i < adView.getChildCount(); i++) {
			View child = adView.getChildAt(i);
			child.setVisibility(visibility);
			child.setEnabled(visible);
			child.setClickable(visible);
		}
	}

	/**
	 * Does nothing until both the dialogs and the interstitial are gone. It realigns only if the
	 * slot was visible before the dialogs, then forgets that state.
	 */
	private void restoreBannerSlotAfterDialogs() {
		if (innerDialogVisibleCount != 0 || waitingForOooInterstitialClose) {
			return;
		}
		if (bannerSlotWasVisibleBeforeDialogs) {
			alignForAds(true, false);
		}
		bannerSlotWasVisibleBeforeDialogs = false;
	}

	/**
	 * Each showing clears any pending interstitial from the previous dialog and counts this
	 * opening. If the opening is eligible, it starts loading so the ad can be ready when the
	 * dialog closes.
	 */
	@Override
	public void onOooDialogShown() {
		pendingOooInterstitialOnDialogClose = false;
		currentOooDialogEligibleForInterstitial = shouldEnableInterstitialForCurrentOooDialog();
		if (currentOooDialogEligibleForInterstitial) {
			loadOooInterstitialIfNeeded();
		}
	}

	@Override
	public void onOooDialogDismissed() {
		// The dialog's eligibility becomes the pending flag; tryShowPendingOooInterstitial shows
		// the ad once no counted dialog remains.
		pendingOooInterstitialOnDialogClose = currentOooDialogEligibleForInterstitial;
	}

	/**
	 * Reads the stored count, stores count plus one and tests the old value: a stored 3 gives
	 * false and stores 4, and the next call, reading 4, gives true.
	 */
	private boolean shouldEnableInterstitialForCurrentOooDialog() {
		int openCount = globalPreferences.getInt(PREFERENCES_OOO_DIALOG_OPEN_COUNT, 0);
		globalEditor.putInt(PREFERENCES_OOO_DIALOG_OPEN_COUNT, openCount + 1).apply();
		return openCount >= OOO_INTERSTITIAL_SKIP_FIRST_DIALOGS;
	}

	private boolean isOooInterstitialAllowedByWeatherAdsGate() {
		// Allowed only when neither remove-ads product is unlocked and the privacyPolicy
		// preference is true.
		return !ConnectivityUtil.isUnlocked(main, "remove_ads")
				&& !ConnectivityUtil.isUnlocked(main, "sub_remove_ads_yearly_23")
				&& globalPreferences.getBoolean("privacyPolicy", false);
	}

	/**
	 * Not blocking when the application is not a MapAndAdApplication or the app-open ad was
	 * skipped. Otherwise blocking while the ad shows, or while it is pending or loading and has
	 * not been shown yet.
	 */
	private boolean isAppOpenAdBlockingGuard() {
		Application application = main.getApplication();
		if (!(application instanceof MapAndAdApplication)) {
			return false;
		}
		MapAndAdApplication app = (MapAndAdApplication) application;
		if (app.isAppOpenAdSkipped()) {
			return false;
		}
		return app.isAppOpenAdShowing() || (!app.isAppOpenAdShown()
				&& (app.isAppOpenAdPending() || app.isAppOpenAdLoading()));
	}

	/**
	 * Drops the deferred call and its timeout.
	 */
	private void clearPendingAppOpenAdGuard() {
		appOpenAdGuardPending = false;
		appOpenAdGuardRefresh = false;
		appOpenAdGuardResume = false;
		loadHandler.removeCallbacks(appOpenAdGuardTimeout);
	}

	/**
	 * Runs the deferred guard with the merged flags unless nothing is pending or the activity is
	 * paused. While the app-open ad still shows, a timeout call rearms itself and so polls every
	 * APP_OPEN_AD_GUARD_TIMEOUT, while a finish call just returns and leaves any armed timeout in
	 * place.
	 */
	private void runPendingGuardAfterAppOpenAd(boolean timedOut) {
		if (!appOpenAdGuardPending || paused) {
			return;
		}
		Application application = main.getApplication();
		if (application instanceof MapAndAdApplication
				&& ((MapAndAdApplication) application).isAppOpenAdShowing()) {
			if (timedOut) {
				loadHandler.postDelayed(appOpenAdGuardTimeout, APP_OPEN_AD_GUARD_TIMEOUT);
			}
			return;
		}
		// The flags are copied before clearPendingAppOpenAdGuard resets them.
		boolean refresh = appOpenAdGuardRefresh;
		boolean resume = appOpenAdGuardResume;
		clearPendingAppOpenAdGuard();
		guard(refresh, resume);
	}

	/**
	 * Defers only resume guards, and returns true when the call was stored for later. For example,
	 * refresh=true followed by refresh=false while blocked leaves one pending call with
	 * refresh=true, and each call restarts the 2000 ms timeout.
	 */
	@Override
	public boolean deferGuardForAppOpenAd(boolean refresh, boolean resume) {
		if (!resume) {
			return false;
		}
		if (!isAppOpenAdBlockingGuard()) {
			clearPendingAppOpenAdGuard();
			return false;
		}
		appOpenAdGuardPending = true;
		appOpenAdGuardRefresh |= refresh;
		appOpenAdGuardResume |= resume;
		loadHandler.removeCallbacks(appOpenAdGuardTimeout);
		loadHandler.postDelayed(appOpenAdGuardTimeout, APP_OPEN_AD_GUARD_TIMEOUT);
		return true;
	}

	/**
	 * Notice that the app-open ad is done; it runs a deferred guard at once unless the ad still
	 * reports showing.
	 */
	public void onAppOpenAdFinished() {
		runPendingGuardAfterAppOpenAd(false);
	}

	/**
	 * The AppLovin extras mute audio and also carry npa=1 when personalized ads are off; this
	 * bundle is registered for AdMobAdapter.
	 */
	private AdRequest buildAdRequestForInterstitial() {
		AdRequest.Builder builder = new AdRequest.Builder();
		Bundle interstitialExtras = new AppLovinExtras.Builder()
				.setMuteAudio(true)
				.build();
		if (!globalPreferences.getBoolean("privacyPolicy_ads_personalized", false)) {
			interstitialExtras.putString("npa", "1");
		}
		builder.addNetworkExtrasBundle(AdMobAdapter.class, interstitialExtras);
		return builder.build();
	}

	/**
	 * Loads at most one interstitial at a time. The gate, pause and duplicate checks are repeated
	 * in the consent callback because the state can change while ConsentGate is pending.
	 */
	private void loadOooInterstitialIfNeeded() {
		if (!isOooInterstitialAllowedByWeatherAdsGate()
				|| paused) {
			return;
		}
		if (oooInterstitialAd != null || oooInterstitialLoading) {
			return;
		}
		ConsentGate.request(main, new ConsentGate.Callback() {
			@Override
			public void onResult(boolean consentReady) {
				if (!isOooInterstitialAllowedByWeatherAdsGate()
						|| !consentReady
						|| paused
						|| oooInterstitialAd != null
						|| oooInterstitialLoading) {
					return;
				}
				initMobileAds(main);
				((MapAndAdApplication) main.getApplication()).loadAppOpenAd(main);
				// App audio is muted before the load.
				com.google.android.gms.ads.MobileAds.setAppMuted(true);
				com.google.android.gms.ads.MobileAds.setAppVolume(0.0f);
				oooInterstitialLoading = true;
				com.google.android.gms.ads.interstitial.InterstitialAd.load(main, OOO_INTERSTITIAL_AD_UNIT_ID,
						buildAdRequestForInterstitial(),
						new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
							@Override
							public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd ad) {
								oooInterstitialLoading = false;
								oooInterstitialAd = ad;
								// Dismissal and a failure to show both drop the used ad, end the
								// wait, restore the banner slot and preload the next ad.
								ad.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
									@Override
									public void onAdDismissedFullScreenContent() {
										oooInterstitialAd = null;
										waitingForOooInterstitialClose = false;
										restoreBannerSlotAfterDialogs();
										applyDialogBannerSuppression();
										loadOooInterstitialIfNeeded();
									}

									@Override
									public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {
										oooInterstitialAd = null;
										waitingForOooInterstitialClose = false;
										restoreBannerSlotAfterDialogs();
										applyDialogBannerSuppression();
										loadOooInterstitialIfNeeded();
									}
								});
							}

							@Override
							public void onAdFailedToLoad(@NonNull com.google.android.gms.ads.LoadAdError loadError) {
								// A failed load only clears the flags; the next eligible dialog
								// opening tries again.
								oooInterstitialLoading = false;
								oooInterstitialAd = null;
							}
						});
			}
		});
	}

	/**
	 * Shows the interstitial only when a dialog left it pending, no counted dialog is open and
	 * none is already showing. The pending flag is consumed even when nothing can be shown.
	 * Returns true only when show ran without throwing; a throw resets the state and starts a new
	 * load.
	 */
	private boolean tryShowPendingOooInterstitial() {
		if (!pendingOooInterstitialOnDialogClose || innerDialogVisibleCount != 0 || waitingForOooInterstitialClose) {
			return false;
		}
		pendingOooInterstitialOnDialogClose = false;
		// If the gate now forbids ads, such as after a remove-ads unlock, any loaded ad is
		// dropped.
		if (!isOooInterstitialAllowedByWeatherAdsGate()) {
			oooInterstitialAd = null;
			return false;
		}
		if (oooInterstitialAd == null) {
			return false;
		}
		// Set before show so that applyDialogBannerSuppression keeps the banner hidden until the
		// full-screen callbacks clear it.
		waitingForOooInterstitialClose = true;
		try {
			com.google.android.gms.ads.MobileAds.setAppMuted(true);
			com.google.android.gms.ads.MobileAds.setAppVolume(0.0f);
			oooInterstitialAd.show(main);
			return true;
		} catch (Throwable ignored) {
			waitingForOooInterstitialClose = false;
			oooInterstitialAd = null;
			loadOooInterstitialIfNeeded();
			return false;
		}
	}

	/**
	 * Height in dp: the forced value if set, else the adaptive height in pixels divided by
	 * density, so 150 px at density 3.0 gives 50. Falls back to 50 when the ads classes fail to
	 * load.
	 */
	@Override
	public int getAdHeight() {
		if (forceAdHeight > 0)
			return forceAdHeight;

		findAdSize();

		try {
			return MMath.round(adsize.getHeightInPixels(main) / density);
		} catch (NoClassDefFoundError ex) {
			// ignore
		}
		return 50;
	}

	/**
	 * Width in dp, derived like getAdHeight but without the class-loading fallback.
	 */
	public int getAdWidth() {
		if (forceAdWidth > 0)
			return forceAdWidth;

		findAdSize();

		return MMath.round(adsize.getWidthInPixels(main) / density);
	}

	/**
	 * Anchored adaptive banner for the current orientation, sized to the screen width in dp: 1080
	 * px at density 2.625 gives 411 after the int cast.
	 */
	public void findAdSize() {
		if (adsize == null) {
			DisplayMetrics metrics = main.getResources().getDisplayMetrics();
			adsize = AdSize
					.getCurrentOrientationAnchoredAdaptiveBannerAdSize(main, (int) (metrics.widthPixels / density));
		}
	}

	/**
	 * True while an app-open ad is loading or after one was shown, unless it was skipped; false
	 * for any other Application type.
	 */
	@Override
	public boolean isAvoidStandardAds() {
		Application application = main.getApplication();
		if (application instanceof MapAndAdApplication) {
			final MapAndAdApplication madApplication = (MapAndAdApplication) application;
			return (madApplication.isAppOpenAdLoading() || madApplication.isAppOpenAdShown()) && !madApplication.isAppOpenAdSkipped();
		}
		return false;
	}

	/**
	 * The passed layout params are replaced, so the WebView fills the slot. If creating a WebView
	 * throws AndroidRuntimeException, the slot is sized as a 320 by 50 banner and realigned with
	 * no content.
	 */
	public void houseAd(RelativeLayout.LayoutParams rl) {
		try {
			WebView webview = new WebView(main);
			webview.clearCache(true);
			webview.loadUrl(URL_HOUSE_AD);

			rl = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			adView.addView(webview, rl);
			applyDialogBannerSuppression();
		} catch (AndroidRuntimeException ar) {
			forceAdHeight = 50;
			forceAdWidth = 320;
			alignForAds(true, false);
		}
	}

	/**
	 * Empties a group from the front: WebViews are stopped and destroyed, AdViews are destroyed
	 * and then cleared of their own children, and nested groups are cleared recursively.
	 */
	public void clearWebView(ViewGroup group) {
		while (group.getChildCount() > 0) {
			View child = group.getChildAt(0);
			group.removeViewAt(0);

			if (child instanceof WebView) {
				WebView wv = (WebView) child;
				wv.stopLoading();
				wv.destroy();
			} else if (child instanceof AdView) {
				AdView adview = (AdView) child;
				adview.destroy();
				clearWebView((ViewGroup) child);
				adview.removeAllViews();
			} else if (child instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) child;
				clearWebView(vg);
				vg.removeAllViews();
			}
		}

		if (group == adView) {
			adView.removeAllViews();
		}
	}

	/**
	 * Same teardown as clearWebView, except that an AdView is destroyed and emptied without
	 * recursing into its children.
	 */
	private void destroyWebView(ViewGroup group) {
		while (group.getChildCount() > 0) {
			View child = group.getChildAt(0);
			group.removeViewAt(0);

			if (child instanceof WebView) {
				WebView wv = (WebView) child;
				wv.stopLoading();
				wv.destroy();
			} else if (child instanceof AdView) {
				AdView adview = (AdView) child;
				adview.destroy();
				adview.removeAllViews();
			} else if (child instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) child;
				destroyWebView(vg);
				vg.removeAllViews();
			}
		}

		if (group == adView) {
			adView.removeAllViews();
		}
	}

	/**
	 * Runs once per process. When the eea preference is true or absent, consent is passed to
	 * Pangle and InMobi first; each failure is only logged, so the ads SDK still initializes.
	 */
	public static void initMobileAds(final Context a) {
		if (mobileAdsInitialized.getAndSet(true)) {
			return;
		}

		if (LocationHelper.getPreferences(a, null).getBoolean("eea", true)) {
			try {
				PangleMediationAdapter.setPAConsent(1);
			} catch (Throwable t) {
				Log.w("RainAlarm", "PangleMediationAdapter setPAConsent failed", t);
			}

			try {
				JSONObject consentJson = new JSONObject();
				consentJson.put("gdpr_consent_available", true);
				consentJson.put("gdpr", "1");
				InMobiConsent.updateGDPRConsent(consentJson);
			} catch (Throwable t) {
				Log.w("RainAlarm", "InMobiConsent updateGDPRConsent failed", t);
			}
		}

		// Requests are capped at PG content and marked not child-directed. Under-age-of-consent is
		// left at -1, which the Google Mobile Ads SDK treats as unspecified. The test devices come
		// from ForecastHost.
		RequestConfiguration requestConfiguration =
				new RequestConfiguration.Builder().setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_PG)
				.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
				.setTagForUnderAgeOfConsent(-1)
				.setTestDeviceIds(Arrays.asList(ForecastHost.testDeviceIds)).build();
		MobileAds.setRequestConfiguration(requestConfiguration);
		// MBridge consent is set only after initialization completes, and its failure is only
		// logged.
		MobileAds.initialize(a, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(@NonNull InitializationStatus status) {
				try {
					MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(a);
				} catch (Throwable t) {
					Log.w("RainAlarm", "MBridgeSDK setConsentStatus failed", t);
				}
			}
		});
		MobileAds.setAppMuted(true);
	}

	private static void _lambda$initMobileAds$0(Context a) {
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(a.getApplicationContext());
			String advertisingId = adInfo.getId();
			boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
			Log.d("RainAlarm", "Advertising ID = " + advertisingId);
			Log.d("RainAlarm", "Limit ad tracking = " + isLimitAdTrackingEnabled);
		} catch (Exception e) {
			Log.e("RainAlarm", "Failed to get Advertising ID", e);
		}
	}
	/**
	 * Showing the overlay hides its dismiss button and hint for 3000 ms, then shows them so the
	 * user can close it; hiding only removes the overlay.
	 */
	public void setFakeLoading(boolean visible) {
		if (visible) {
			main.findViewById(ViewIds.fakeLoadingDismiss).setVisibility(View.GONE);
			main.findViewById(ViewIds.fakeLoadingDismissHint).setVisibility(View.GONE);
			main.findViewById(ViewIds.fakeLoading).setVisibility(View.VISIBLE);
			loadHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					main.findViewById(ViewIds.fakeLoadingDismiss).setVisibility(View.VISIBLE);
					main.findViewById(ViewIds.fakeLoadingDismissHint).setVisibility(View.VISIBLE);
				}
			}, 3000L);
		} else {
			main.findViewById(ViewIds.fakeLoading).setVisibility(View.GONE);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered recursively, so dialogs in child fragment managers are counted too. A
		// DialogFragment counts when it starts. Stop or destroy, whichever comes first, uncounts
		// it, and the identity set makes the other call a no-op.
		dialogLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
				if (!(fragment instanceof androidx.fragment.app.DialogFragment)) {
					return;
				}
				if (!trackedDialogFragments.add(fragment)) {
					return;
				}
				if (fragment instanceof HowToOooFragment) {
					onOooDialogShown();
				}
				onInnerDialogShown();
			}

			@Override
			public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
				if (!(fragment instanceof androidx.fragment.app.DialogFragment)) {
					return;
				}
				if (!trackedDialogFragments.remove(fragment)) {
					return;
				}
				// The pending flag is set before onInnerDialogDismissed, which may show the
				// interstitial when this was the last dialog; in the reverse order it would be
				// skipped.
				if (fragment instanceof HowToOooFragment) {
					onOooDialogDismissed();
				}
				onInnerDialogDismissed();
			}

			@Override
			public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
				if (!(fragment instanceof androidx.fragment.app.DialogFragment)) {
					return;
				}
				if (!trackedDialogFragments.remove(fragment)) {
					return;
				}
				if (fragment instanceof HowToOooFragment) {
					onOooDialogDismissed();
				}
				onInnerDialogDismissed();
			}
		};
		main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(dialogLifecycleCallbacks, true);

		MapAndAdApplication application = (MapAndAdApplication) main.getApplication();

		// The overlay covers the screen while the app-open ad is still pending or loading.
		if (application.isAppOpenAdPending() || application.isAppOpenAdLoading())
			setFakeLoading(true);

		// Initialize IAB helper.
		iapHelper = new BillingManager(main);

		OnClickListener fakeDismiss = new OnClickListener() {
			@Override
			public void onClick(View view) {
				setFakeLoading(false);
			}
		};

		main.findViewById(ViewIds.fakeLoadingDismiss).setOnClickListener(fakeDismiss);

		// Handle "open shop" extra
		if (isShowShopFull(main.getIntent())) {
			showShop(true, false);
		}
	}
	/**
	 * True only when the intent carries a shop extra whose boolean value is true.
	 */
	public boolean isShowShopFull(Intent intent) {
		return intent != null && intent.hasExtra("shop") && intent.getBooleanExtra("shop", false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (isShowShopFull(intent)) {
			showShop(true, false);
		}
	}
	/**
	 * Unregisters the dialog callbacks and resets all dialog and interstitial state before the
	 * parent tears down. Banner destroy errors are ignored, and the billing connection is closed
	 * last.
	 */
	@Override
	public void onDestroy() {
		if (dialogLifecycleCallbacks != null) {
			main.getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(dialogLifecycleCallbacks);
			dialogLifecycleCallbacks = null;
		}
		trackedDialogFragments.clear();
		innerDialogVisibleCount = 0;
		bannerSlotWasVisibleBeforeDialogs = false;
		oooInterstitialAd = null;
		oooInterstitialLoading = false;
		pendingOooInterstitialOnDialogClose = false;
		waitingForOooInterstitialClose = false;
		currentOooDialogEligibleForInterstitial = false;
		super.onDestroy();
		if (admob != null)
			try {
				admob.destroy();
			} catch (IllegalStateException ex) {
			} catch (NullPointerException ex) {
			}

		if (iapHelper != null) {
			iapHelper.disconnect();
			iapHelper = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dropping adsize makes findAdSize measure again after a restart, for example in a new
		// orientation.
		adsize = null;
	}

	/**
	 * Cancels pending guard and banner work, the consent callback and the banner, then closes an
	 * open shop dialog. paused is set last, so pending callbacks return early.
	 */
	@Override
	public void onPause() {
		super.onPause();
		loadHandler.removeCallbacks(appOpenAdGuardTimeout);
		loadHandler.removeCallbacks(initiateCreateAdView);
		if (createAdView != null) {
			createAdView.cancel();
		}
		// The banner is paused and dropped, and createAdView builds a new one. The banner and
		// house-ad WebViews in the slot are destroyed.
		if (admob != null) {
			admob.pause();
			admob = null;
		}
		if (adView != null)
			destroyWebView(adView);

		shopDialogReopenFull = false;
		if (shopDialog != null && !shopDialog.isDismissed()) {
			shopDialog.dismiss();
			shopDialog = null;
			// The shop is reopened in onResume only when the activity's intent asked for the full
			// shop.
			shopDialogReopenFull = isShowShopFull(main.getIntent());
		}

		paused = true;
	}

	@Override
	public void onResume() {
		MapAndAdApplication application = (MapAndAdApplication) main.getApplication();

		// The overlay shows only while the app-open ad is pending or loading and has not been
		// shown yet.
		setFakeLoading(!application.isAppOpenAdShown() && (application.isAppOpenAdPending() || application.isAppOpenAdLoading()));

		// Cleared before super.onResume, so work the parent starts from there is not dropped by
		// the paused checks.
		paused = false;

		super.onResume();

		if (admob != null) {
			admob.resume();
		}

		// A fresh helper replaces one whose client is gone; connect failures are stored in
		// preferences by the error callback.
		if (iapHelper == null || iapHelper.isClientNull()) {
			iapHelper = new BillingManager(main);
		}

		iapHelper.connect(new Runnable() {
			@Override
			public void run() {
				if (iapHelper == null || iapHelper.isClientNull()) {
					return;
				}

				// Unlock states are captured before the in-app messages run, so the inner callback
				// can tell what changed while they were shown.
				final String[] ids = iapHelper.getSkus();
				final boolean[] premium = new boolean[ids.length];
				for (int i = 0; i < ids.length; i++) {
					premium[i] = ConnectivityUtil.isUnlocked(main, ids[i]);
				}

				iapHelper.showInAppMessages(new Runnable() {
					@Override
					public void run() {
						if (iapHelper == null || iapHelper.isClientNull()) {
							return;
						}

						// Remove-ads owners get alignForAds(false, false), and alarms or locations
						// owners trigger AdsRefresher.
						if (ConnectivityUtil.isUnlocked(main, "remove_ads") || ConnectivityUtil.isUnlocked(main, "sub_remove_ads_yearly_23")) {
							alignForAds(false, false);
						}

						if (ConnectivityUtil.isUnlocked(main, "alarms") || ConnectivityUtil.isUnlocked(main, "locations")) {
							AdsRefresher.refresh(main);
						}

						// The flag turns false once a snackbar is shown and suppresses the
						// snackbars of later loops. The last five SKUs are checked by subscription
						// state and the others by unlock state; with 8 SKUs, indexes 3 to 7 are
						// the last five.
						boolean no_remove_prem_allowed = true;

						for (int i = ids.length - 5; i < ids.length && no_remove_prem_allowed; i++) {
							if (!premium[i] && NetworkPolicy.isSubscribed(main, ids[i])) {
								showSnackBarUnlock(ids[i]);
								no_remove_prem_allowed = false;
							}
						}

						if (no_remove_prem_allowed) {
							for (int i = 0; i < ids.length - 5; i++) {
								if (!premium[i] && ConnectivityUtil.isUnlocked(main, ids[i])) {
									showSnackBarUnlock(ids[i]);
									no_remove_prem_allowed = false;
								}
							}
						}

						// Remove premium
						for (int i = ids.length - 5; i < ids.length && no_remove_prem_allowed; i++) {
							if (premium[i] && !ConnectivityUtil.isUnlocked(main, ids[i])) {
								showSnackBarLock(ids[i]);
								no_remove_prem_allowed = false;
							}
						}

						// A non-subscription SKU that was unlocked before and is not now loses its
						// features even when no snackbar is shown.
						for (int i = 0; i < ids.length - 5; i++) {
							if (premium[i] && !ConnectivityUtil.isUnlocked(main, ids[i])) {
								if (no_remove_prem_allowed) {
									showSnackBarLock(ids[i]);
								}

								// For locations, the first two slots are kept and stored locations
								// from index 2 on are removed. Index 1 stays selected only if it
								// was selected; otherwise index 0 is. For example, four ids with
								// index 3 selected become {null, id1} with index 0.
								if (ids[i].equals("locations")) {
									if (locationIds.length <= 2)
										continue;
									for (int i2 = 2; i2 < locationIds.length; i2++) {
										LocationUtil.remove(main, locationIds[i2]);
									}
									locationIds = new String[] { null, locationIds[1] };
									currentLocations = new double[locationIds.length][2];
									locationIdIndex = locationIdIndex == 1 ?
											1 :
											0;
									initLocation();
								} else if (ids[i].equals("alarms")) {
									for (String locationId2 : locationIds) {
										AlarmDatabase db = new AlarmDatabase(main, locationId2);
										de.syrero.rain.core.util.AlarmDatabase.Alarm[] alarmsDelete = db.getAlarms();
										for (de.syrero.rain.core.util.AlarmDatabase.Alarm alarmDelete : alarmsDelete) {
											db.delete(alarmDelete.id);
										}
										db.save();
									}
									if (locationIds.length <= 1)
										continue;
									for (String locationId2 : locationIds) {
										if (locationId2 == null)
											continue;
										LocationUtil.remove(main, locationId2);
									}
									locationIds = new String[] { null };
									currentLocations = new double[locationIds.length][2];
									locationIdIndex = 0;
									initLocation();
								} else if (ids[i].equals("display")) {
									for (String preferencesBasicDisplay : RainConfigureFragment.basicPreferenceKeys) {
										globalEditor.remove(preferencesBasicDisplay);
									}
									globalEditor.apply();
									for (int id2 : AlarmScheduler.getWidgetIds(main)) {
										Editor localPrefsEditor_ = WidgetIdLookup.getWidgetPreferences(main, id2).edit();
										localPrefsEditor_.remove("widgetTheme_bg");
										localPrefsEditor_.remove("widgetTheme_type");
										localPrefsEditor_.apply();
									}
								} else if (ids[i].equals("widget")) {
									for (int id2 : AlarmScheduler.getWidgetIds(main)) {
										Editor localPrefsEditor_ = WidgetIdLookup.getWidgetPreferences(main, id2).edit();
										localPrefsEditor_.remove("widgetTheme_bg");
										localPrefsEditor_.remove("widgetTheme_type");
										localPrefsEditor_.apply();
									}
								} else if (ids[i].equals("remove_ads") || ids[i].equals("sub_remove_ads_yearly_23")) {
									openPrivacyPolicy();
								}
							}
						}
					}

				});
			}
		}, new InAppBilling.ErrorCallback() {
			@Override
			public void onError(String s) {
				// A failure is recorded with the current milliseconds and the message under
				// iap_error_inventory3.
				globalEditor.putString("iap_error_inventory3", System.currentTimeMillis() + " init fail " + s);
				globalEditor.apply();
			}
		});

		// Reopens the shop that onPause closed.
		if (shopDialogReopenFull) {
			showShop(true, false);
			shopDialogReopenFull = false;
		}
	}

	/**
	 * Skipped for remove-ads owners, and while an app-open ad is pending or loading and not
	 * skipped. Only the first call with always set waits 500 ms before asking for consent; later
	 * calls start at once.
	 */
	@Override
	public void guardAds(boolean always) {
		if (ConnectivityUtil.isUnlocked(main, "remove_ads") ||
				ConnectivityUtil.isUnlocked(main, "sub_remove_ads_yearly_23")) {
			return;
		}

		MapAndAdApplication application = (MapAndAdApplication) main.getApplication();

		if ((application.isAppOpenAdPending() || application.isAppOpenAdLoading()) && !application.isAppOpenAdSkipped())
			return;

		if (always) {
			if (!resumedBefore) {
				resumedBefore = true;
				loadHandler.postDelayed(initiateCreateAdView, 500L);
			} else
				initiateCreateAdView.run();
		} else
			initiateCreateAdView.run();
	}

	/**
	 * Suppression is reapplied after the parent's realign, so the banner children keep following
	 * the dialog state.
	 */
	@Override
	public void alignForAds(boolean refresh, boolean mustBeVisible) {
		super.alignForAds(refresh, mustBeVisible);
		applyDialogBannerSuppression();
	}

	@Override
	public Class getLocationFragment() {
		return ShopAlarmsPreferenceFragment.class;
	}

	/**
	 * Without the locations or alarms unlock, a third location is refused: the shop opens with
	 * addingLocation true, and ShopUnlockRunnable calls addLocation again after a purchase. With 2
	 * stored ids the shop opens; with 1, the location is added directly.
	 */
	@Override
	public void addLocation() {
		if (!ConnectivityUtil.isUnlocked(main, "locations") && !ConnectivityUtil.isUnlocked(main, "alarms") && LocationHelper.getLocationIds(main).length >= 2) {
			showShop(true, true);
		} else
			super.addLocation();
	}

	/**
	 * Passes poi as the location id when a point of interest is set, and marks startedWeather
	 * first.
	 */
	@Override
	public void showWeather() {
		startedWeather = true;
		Intent intent = new Intent(main, WeatherAds.class);
		intent.setAction("none");
		intent.putExtra("locationId", poi_location != null ?
				"poi" :
				locationId);
		startActivityForResult(intent, 66);
	}

	@Override
	public void showHelp() {
		Intent intent = new Intent(main, BasicHelp2.class);
		intent.setAction("none");

		intent.putExtra("realWidgetId", realWidgetId);

		startActivityForResult(intent, 4);
	}

	@Override
	public void openPrivacyPolicy() {
		Intent intent = new Intent(main, MainFragmentActivity.class);
		intent.setAction("none");
		intent.putExtra("class", AdsConsentFragment.class);
		intent.putExtra("className", AdsConsentFragment.class.getName());

		startActivityForResult(intent, 99);
	}

	@Override
	public void openSettings() {
		Intent intent = new Intent(main, MainFragmentActivity.class);
		intent.setAction("none");
		intent.putExtra("class", SettingsFragment.class);
		intent.putExtra("className", SettingsFragment.class.getName());

		intent.putExtra("realWidgetId", realWidgetId);

		startActivityForResult(intent, 1);
	}

	/**
	 * The three refreshing dialogs never hide the banner; other ids follow the parent's rule.
	 */
	@Override
	public boolean affectsInnerDialogSuppression(int dialog) {
		if (dialog == DIALOG_REFRESHINGX || dialog == DIALOG_REFRESHINGX2 || dialog == DIALOG_REFRESHINGX3) {
			return false;
		}
		return super.affectsInnerDialogSuppression(dialog);
	}

	/**
	 * The billing helper sees each result first; when it reports the result handled, the parent
	 * never sees it.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling

		if (iapHelper != null)
			if (iapHelper.onActivityResult(requestCode, resultCode, data)) {
				return true;
			}

		return super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTopbarMenuPrepare(Menu menu) {
		super.onTopbarMenuPrepare(menu);

		// Recreates the billing helper when missing. The subscription item appears when any of the
		// five subscriptions is active.
		if (iapHelper == null || iapHelper.isClientNull())
			iapHelper = new BillingManager(main);

		menu.findItem(ViewIds.menu_shop).setVisible(!ConnectivityUtil.isShopDisabled(main));
		menu.findItem(ViewIds.menu_subscription).setVisible(NetworkPolicy.isSubscribed(main, "subscription_full")
				|| NetworkPolicy.isSubscribed(main, "sub_full_yearly_23")
				|| NetworkPolicy.isSubscribed(main, "sub_full_weekly_26")
				|| NetworkPolicy.isSubscribed(main, "sub_full_monthly_23")
				|| NetworkPolicy.isSubscribed(main, "sub_remove_ads_yearly_23"));
	}

	@Override
	public boolean onTopbarMenuClick(MenuItem item) {
		if (item.getItemId() == ViewIds.menu_shop) {
			Bundle bundle = new Bundle();
			bundle.putString("item_id", "shopDialog");
			appTracker.logEvent("menu", bundle);

			showShop(false, false);
			return true;
		} else if (item.getItemId() == ViewIds.menu_subscription) {
			Bundle bundle = new Bundle();
			bundle.putString("item_id", "shopDialog");
			appTracker.logEvent("menu", bundle);

			// The subscriptions page URL gets a sku parameter only when exactly one listed
			// subscription is active, because a second match clears it and stops. For example,
			// sub_full_yearly_23 alone adds that sku, while it plus subscription_full adds none.
			String url = "http://play.google.com/store/account/subscriptions?package=" + main.getPackageName();
			String skuDefined = null;
			String[] subscriptions = new String[] { "sub_remove_ads_yearly_23",
					"sub_full_yearly_23",
					"sub_full_weekly_26",
					"sub_full_monthly_23",
					"subscription_full" };
			for (String subscription : subscriptions) {
				String sku = subscription;

				if (NetworkPolicy.isSubscribed(main, sku)) {
					if (skuDefined != null) {
						skuDefined = null;
						break;
					}
					skuDefined = sku;
				}
			}

			if (skuDefined != null) {
				url += "&sku=" + skuDefined;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// When no app can handle the view intent, a snackbar is shown instead.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				showSnackBar(134);
			}

			return true;
		} else {
			return super.onTopbarMenuClick(item);
		}
	}

	@Override
	public void prepareShareDialog(View dialog) {
		super.prepareShareDialog(dialog);

		View widgetThemeFull = dialog.findViewById(ViewIds.widgetTheme_full);
		View widgetThemeFullDivider = dialog.findViewById(ViewIds.widgetTheme_full_divider);

		// Full-version users, and setups where the shop is disabled, do not see the full widget
		// theme entry; otherwise tapping it calls endDialog and opens the shop.
		if (ConnectivityUtil.isShopDisabled(main) || Utils.isFullVersion(main)) {
			widgetThemeFull.setVisibility(View.GONE);
			widgetThemeFullDivider.setVisibility(View.GONE);
		} else {
			widgetThemeFull.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					endDialog(148);
					showShop(true, false);
				}
			});
		}
	}

	/**
	 * Any open shop dialog is dismissed first, so only the newest one is tracked; its ShopCallback
	 * keeps addingLocation for use after a purchase.
	 */
	@Override
	public void showShop(boolean withAlarms, boolean addingLocation) {
		if (ConnectivityUtil.isShopDisabled(main)) {
			return;
		}

		if (iapHelper == null || iapHelper.isClientNull())
			iapHelper = new BillingManager(main);

		if (shopDialog != null) {
			shopDialog.dismiss();
		}

		shopDialog = new ShopDialogFragment();
		shopDialog.configure(iapHelper, withAlarms, new ShopCallback(this, addingLocation),
				true, main.getResources()
						.getColor(ColorResources.accent));
		shopDialog.showDialog(main, "shopDialog", ShopDialogFragment.isSmallScreen(main));
	}

	/**
	 * Both snackbars need iapHelper for the product title, to which they append the disabled or
	 * enabled string.
	 */
	public void showSnackBarLock(String ids) {
		Snackbar.make(snackBarHolder, iapHelper.getProductTitle(ids, false) + " - "
				+ main.getString(StringRes.config_alarm_disabled), Snackbar.LENGTH_LONG)
				.show();
	}

	public void showSnackBarUnlock(String ids) {
		Snackbar.make(snackBarHolder, iapHelper.getProductTitle(ids, false) + " - "
				+ main.getString(StringRes.config_alarm_enabled), Snackbar.LENGTH_LONG)
				.show();
	}
}
