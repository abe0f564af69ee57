/*
 * Loads native ads one at a time through an AdLoader built once ads SDK initialization succeeds,
 * and fills empty ad slots in a ForecastAdapter's footer items. requestAds adds counts to
 * pendingLoadCount, capped at 11 per cycle through requestedCount. loadNextAd uses up one count
 * per load, and each success or failure triggers the next load. A loaded ad goes into the first
 * footer without an ad, otherwise into pendingAds for takeAd. Requests made before initialization
 * are queued and replayed; clearAds and reset destroy all ads and restart the budget.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads native ads and places them into the free ad slots of the adapter's list.
 */
public class NativeAdLoader {
	/**
	 * Null until initialization succeeds; requestMissingAds and loadNextAd do nothing while it is
	 * null.
	 */
	public AdLoader adLoader = null;
	/**
	 * Loaded advertisements not yet placed into the list.
	 */
	public List<NativeAd> pendingAds = new ArrayList<NativeAd>(11);
	/**
	 * Whether personalized advertisements may be requested.
	 */
	public boolean personalizedAds = false;
	
	/**
	 * Every received ad, whether placed or pending, is kept here so clearAds and reset can destroy
	 * it.
	 */
	public List<NativeAd> loadedAds = new ArrayList<NativeAd>(11);
	/**
	 * Ads requested since the last clear or reset; requestAds keeps it at 11 or below.
	 */
	public int requestedCount = 0;
	public Context context;
	/**
	 * Also stays false when initialization reports failure, in which case every request keeps
	 * being queued.
	 */
	public AtomicBoolean initialized = new AtomicBoolean(false);
	// requests made before the ads SDK was initialized
	public AtomicInteger queuedRequests = new AtomicInteger(0);
	/**
	 * Requests counted but not yet turned into loadAd calls.
	 */
	public AtomicInteger pendingLoadCount = new AtomicInteger(0);
	
	public ForecastAdapter adapter;
	
	public NativeAdLoader(Activity context, String adUnitId, boolean personalizedAds, AdInitCallback callback) {
		this.context = context;
		this.personalizedAds = personalizedAds;
		
		VideoOptions videoOptions =
				new VideoOptions.Builder()
						.setStartMuted(true)
						.build();
		
		AdsSetup.initialize(context, new AdsSetup.InitCallback() {
			@Override
			public void onInitialized(boolean status) {
				initialized.set(status);
				if (status) {
					// The callback runs before adLoader exists, so requests it makes are queued or
					// dropped rather than loaded.
					callback.onReady(NativeAdLoader.this.context);
					adLoader = new AdLoader.Builder(NativeAdLoader.this.context, adUnitId)
							.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
								@Override
								public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {
									loadedAds.add(nativeAd);
									
									synchronized (pendingAds) {
										// put the ad into the first empty ad slot, otherwise keep it for later
										List<ForecastItem> items = adapter.getItems();
										boolean added = false;
										if (items != null) {
											for (int i = 0; i < items.size() && !added; i++) {
												ForecastItem item = items.get(i);
												if (item instanceof ForecastFooterItem) {
													ForecastFooterItem footer = (ForecastFooterItem) item;
													if (footer.getAd() == null) {
														footer.setAd(nativeAd);
														adapter.notifyItemChanged(i);
														added = true;
													}
												}
											}
										}
										if (!added) {
											pendingAds.add(nativeAd);
										}
									}
									
									adLoader.isLoading();
									// Chains the next load; isLoading in loadNextAd allows only
									// one request in flight at a time.
									loadNextAd();
								}
							})
							.withAdListener(new AdListener() {
								// A failure has already used up its count, so the lost ad is not
								// retried and still counts against the budget of 11.
								@Override
								public void onAdFailedToLoad(@NonNull LoadAdError adError) {
									// continue with the next pending request
									loadNextAd();
								}
							})
							.withNativeAdOptions(new NativeAdOptions.Builder()
													.setAdChoicesPlacement(
															NativeAdOptions.ADCHOICES_TOP_RIGHT)
													.setMediaAspectRatio(
															NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
													.setVideoOptions(videoOptions)
													.build())
							.build();
					// getAndSet(0) empties the queue atomically, so each queued request is
					// replayed once.
					int preRequests = queuedRequests.getAndSet(0);
					if (preRequests > 0) {
						requestAds(preRequests);
					}
				}
			}
		});
	}
	
	public interface AdInitCallback {
		void onReady(Context context);
	}
	
	/**
	 * needed is the number of empty footers minus the pending ads, plus one spare. For example, 3
	 * empty footers and 1 pending ad request 3 ads. Nothing is requested while a load runs or
	 * before the loader exists.
	 */
	public void requestMissingAds() {
		if (adLoader == null || adLoader.isLoading()) {
			return;
		}
		
		int needed = 0;
		
		List<ForecastItem> items = adapter.getItems();
		if (items != null) {
			int visibleSlots = 0;
			for (ForecastItem item : items) {
				if (item instanceof ForecastFooterItem) {
					ForecastFooterItem footer = (ForecastFooterItem) item;
					if (footer.getAd() == null) {
						visibleSlots++;
					}
				}
			}
			
			synchronized (pendingAds) {
				needed = visibleSlots - pendingAds.size() + 1;
			}
		}
		
		if (needed > 0) {
			requestAds(needed);
		}
	}
	
	public boolean hasAds() {
		synchronized (pendingAds) {
			// For example, with requestedCount at 11 and no pending ad this is false.
			return pendingAds.size() > 0 || 11 - requestedCount > 0;
		}
	}
	
	public void setAdapter(ForecastAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * Requests a certain number of advertisements.
	 *
	 * @param howMany Number of ads we want to request.
	 */
	public void requestAds(int howMany) {
		if (!initialized.get()) {
			queuedRequests.addAndGet(howMany);
			return;
		}
		
		// Clamps to the remaining budget. For example, requestedCount 10 and howMany 3 request 1;
		// at 11 howMany becomes 0 and the method returns.
		if (requestedCount + howMany > 11) {
			howMany = 11 - requestedCount;
		}
		if (howMany <= 0) {
			return;
		}
		
		Log.w("yyy", "howMany " + howMany);
		this.requestedCount += howMany;
		pendingLoadCount.addAndGet(howMany);
		loadNextAd();
	}
	
	public final void loadNextAd() {
		if (adLoader == null || adLoader.isLoading() || pendingLoadCount.get() <= 0) {
			return;
		}
		
		// take one pending request, stop when none is left
		int currentCount;
		// The compare-and-set loop takes exactly one count even with concurrent callers, and
		// returns if another caller took the last one.
		do {
			currentCount = pendingLoadCount.get();
			if (currentCount <= 0) {
				return;
			}
		} while (!pendingLoadCount.compareAndSet(currentCount, currentCount - 1));
		
		AdRequest.Builder builder = new AdRequest.Builder();
		
		if (!personalizedAds) {
			Bundle extras = new Bundle();
			// "npa" set to "1" asks the AdMob adapter for non-personalized ads.
			extras.putString("npa", "1");
			
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		
		// Start loading, the result arrives in the listeners set on the loader.
		adLoader.loadAd(builder.build());
	}
	
	/**
	 * Like reset, also empties pendingAds, whose ads are destroyed here; adapter and its items must be non-null.
	 */
	public void clearAds() {
		requestedCount = 0;
		synchronized (pendingAds) {
			// the pending ads are destroyed below, so takeAd must not return them
			pendingAds.clear();
		}
		// Destroys every loaded ad, including ads shown in footers, which is why the loop below
		// clears the footers.
		while (loadedAds.size() > 0) {
			NativeAd forecastAd = loadedAds.remove(0);
			forecastAd.destroy();
		}
		
		List<ForecastItem> items = adapter.getItems();
		for (int i = 0; i < items.size(); i++) {
			ForecastItem item = items.get(i);
			if (item instanceof ForecastFooterItem) {
				ForecastFooterItem footer = (ForecastFooterItem) item;
				footer.setAd(null);
			}
		}
	}
	
	/**
	 * Restarts the budget, destroys every loaded ad and clears footer ads; adapter and its items
	 * must be non-null.
	 */
	public void reset() {
		pendingAds.clear();
		requestedCount = 0;
		while (loadedAds.size() > 0) {
			NativeAd forecastAd = loadedAds.remove(0);
			forecastAd.destroy();
		}
		
		List<ForecastItem> items = adapter.getItems();
		for (int i = 0; i < items.size(); i++) {
			ForecastItem item = items.get(i);
			if (item instanceof ForecastFooterItem) {
				ForecastFooterItem footer = (ForecastFooterItem) item;
				footer.setAd(null);
			}
		}
	}
	
	public void requestDefaultAds() {
		requestAds(2);
	}
	
	/**
	 * Fetches a next pending advertisement.
	 *
	 * @return Pending yet not consumed advertisement.
	 */
	public Object takeAd() {
		synchronized (pendingAds) {
			if (pendingAds.size() > 0) {
				// Hands out the oldest pending ad and asks for one replacement. With nothing
				// pending it requests 2 and returns null.
				requestAds(1);
				return pendingAds.remove(0);
			}
		}
		
		requestAds(2);
		return null;
	}
}
