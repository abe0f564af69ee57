package de.syrero.rain.usa;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Application that keeps the state of the app-open ad. The ad is loaded once per process, shown
 * over the activity that asked for it as soon as it arrives, and skipped when none can be had.
 */
public class MapAndAdApplication extends Application {
	private static final String APP_OPEN_AD_UNIT_ID = "ca-app-pub-0000000000000000/3333333333";

	boolean appOpenAdLoading = false;
	boolean appOpenAdPending = false;
	boolean appOpenAdShowing = false;
	boolean appOpenAdShown = false;
	boolean appOpenAdSkipped = false;

	public boolean isAppOpenAdLoading() {
		return appOpenAdLoading;
	}

	/**
	 * Asked for and neither shown nor skipped yet.
	 */
	public boolean isAppOpenAdPending() {
		return appOpenAdPending;
	}

	public boolean isAppOpenAdShowing() {
		return appOpenAdShowing;
	}

	public boolean isAppOpenAdShown() {
		return appOpenAdShown;
	}

	public boolean isAppOpenAdSkipped() {
		return appOpenAdSkipped;
	}

	public void loadAppOpenAd(final Activity activity) {
		if (appOpenAdLoading || appOpenAdPending || appOpenAdShown || appOpenAdSkipped) {
			return;
		}
		appOpenAdPending = true;
		appOpenAdLoading = true;
		AppOpenAd.load(activity, APP_OPEN_AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
			@Override
			public void onAdLoaded(AppOpenAd ad) {
				appOpenAdLoading = false;
				ad.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						appOpenAdShowing = false;
						appOpenAdPending = false;
						appOpenAdShown = true;
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						appOpenAdShowing = false;
						appOpenAdPending = false;
						appOpenAdSkipped = true;
					}
				});
				appOpenAdShowing = true;
				ad.show(activity);
			}

			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				appOpenAdLoading = false;
				appOpenAdPending = false;
				appOpenAdSkipped = true;
			}
		});
	}
}
