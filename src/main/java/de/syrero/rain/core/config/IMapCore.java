/*
 * Map control contract: zoom buttons and limits, centering, the current center as ints, map
 * creation from location, tile handler, scales and tile size, and double-tap handling.
 */
package de.syrero.rain.core.config;

import android.os.Handler;

import de.syrero.rain.core.CoreMap;

public interface IMapCore {
    void checkZoomButtons();

    int getMaxZoom();

    void onZoom(boolean whenZoomedIn);

    void center();

    int[] getCurrentCenter();

    CoreMap createMap(final double[] defaultLocation, Handler fetchTileHandler, float scale, float scale2, int tileSize);
    
    double[] onDoubleTap(int x, int y);
}
