/*
 * Hands out a new, empty AdData.Builder from the Android ad services API.
 */
package unnamed;

import android.adservices.common.AdData;

public final class AdDataBuilders {

	public static AdData.Builder newAdDataBuilder() {
		return new AdData.Builder();
	}
	
}
