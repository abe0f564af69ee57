/*
 * Creates the ad-services UpdateSignalsRequest builder for a given URI and leaves every other
 * field to the caller.
 */
package unnamed;

import android.adservices.signals.UpdateSignalsRequest;
import android.net.Uri;

public final class SignalsRequests {

    public static UpdateSignalsRequest.Builder newUpdateSignalsBuilder(Uri uri) {
        return new UpdateSignalsRequest.Builder(uri);
    }
}
