package de.syrero.rain.core;

import android.os.Handler;

import unnamed.MapImage;
import unnamed.MapView;

public interface IMain {

    double[] getCenter();

    MapView getShareMap(int width, float aspect, float zoom);

    void setNotCreated();

    boolean center(boolean centered);

    void onZoomBy(float f);

    void afterShare();

    void checkZoomButtons();

    boolean isOsm();

    void onZoom(boolean corecenter);

    int getMaxZoom();

    void setMapPadding(int i, int j);

    /**
     * Builds a MapImage for the bounding box at the given width, aspect and padding. The two
     * handlers are passed through for animation and image delivery.
     */
    MapImage createMap(double[][] bbox, int width,
                       Handler animationHandler, int frames, int cache, boolean smooth,
                       int blur, float aspect, int paddingLeft, int paddingTop,
                       Handler imageHandler, boolean createPoi, int mapping,
                       boolean osm, boolean trace, int bboxMax);
}
