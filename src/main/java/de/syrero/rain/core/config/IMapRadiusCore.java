/*
 * Same zoom, centering and map-creation calls as IMapCore, without current center or double-tap.
 */
package de.syrero.rain.core.config;

import android.os.Handler;

import de.syrero.rain.core.CoreMap;

public interface IMapRadiusCore {
    void checkZoomButtons();

    int getMaxZoom();

    void onZoom(boolean whenZoomedIn);

    void center();

    CoreMap createMap(final double[] defaultLocation, Handler fetchTileHandler, float scale, float scale2, int tileSize);
}
