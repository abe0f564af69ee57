/*
 * Creates a TrackChangeEvent.Builder for the given track type, from Android's media metrics API.
 */
package unnamed;

import android.media.metrics.TrackChangeEvent;

public final class TrackChangeBuilders {
    public static TrackChangeEvent.Builder newBuilder(int trackType) {
        return new TrackChangeEvent.Builder(trackType);
    }
}
