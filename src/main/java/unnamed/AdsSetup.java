package unnamed;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentRequestParameters;

/**
 * Set-up of the ads SDK and of the consent request.
 */
public class AdsSetup {
	public interface InitCallback {
		void onInitialized(boolean status);
	}

	public static ConsentRequestParameters consentRequestParameters(Context context) {
		return new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
	}

	/**
	 * Reports once the SDK has started.
	 */
	public static void initialize(Context context, InitCallback callback) {
		MobileAds.initialize(context, status -> callback.onInitialized(true));
	}
}
