package unnamed;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Asks the consent SDK whether ads may be requested, after it has shown any consent form that is
 * required. The answer arrives on the main thread unless the callback was cancelled meanwhile.
 */
public class ConsentGate {
	public abstract static class Callback {
		boolean cancelled;

		public abstract void onResult(boolean canRequestAds);

		public void cancel() {
			cancelled = true;
		}

		void deliver(boolean canRequestAds) {
			if (!cancelled) {
				onResult(canRequestAds);
			}
		}
	}

	public static void request(final Activity activity, final Callback callback) {
		callback.cancelled = false;
		final ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
		info.requestConsentInfoUpdate(activity, AdsSetup.consentRequestParameters(activity),
				() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
						error -> callback.deliver(info.canRequestAds())),
				error -> callback.deliver(info.canRequestAds()));
	}
}
