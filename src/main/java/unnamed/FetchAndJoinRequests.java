/*
 * Creates the ad-services FetchAndJoinCustomAudienceRequest builder for a given fetch URI and
 * leaves every other field to the caller.
 */
package unnamed;

import android.adservices.customaudience.FetchAndJoinCustomAudienceRequest;
import android.net.Uri;

public final class FetchAndJoinRequests {

    public static FetchAndJoinCustomAudienceRequest.Builder newFetchAndJoinBuilder(Uri uri) {
        return new FetchAndJoinCustomAudienceRequest.Builder(uri);
    }
}
