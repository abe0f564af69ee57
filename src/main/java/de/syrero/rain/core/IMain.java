package de.syrero.rain.core;

import android.os.Handler;
import android.view.View;

import unnamed.MapImage;
import unnamed.MapView;

/**
 * The newer map activity (MainMaps2) as the core sees it: the core's calls of IMainCore go to the
 * overlay of the location list and to the share snapshot.
 */
public interface IMain extends IMainCore {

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

    /**
     * The core's map of one location: the overlay of a list that holds only that location, with
     * the values the core reads from its preferences. As on the OSM engine, the frames lie the
     * core's interval (5 minutes) times animationRate apart.
     */
    default CoreMap createMap(double[] location, Handler handler, int maxPreload, int animationLength,
            int animationRate, float density, boolean viewingDirection, int orientation,
            float zoom, boolean timeAgo, int transparency, Handler empty, boolean fromNotification) {
        return createMap(new double[][] { location }, 0, handler, maxPreload * animationRate, animationLength, false, 1, density,
                orientation, transparency, empty, timeAgo, 400, viewingDirection, true, 0);
    }

    default boolean hasShare() {
        return true;
    }

    /**
     * The share snapshot is made on the UI thread before the share task draws it.
     */
    default void beforeShare() {
        getShareMap(0, 1f, 1f);
    }

    default View getMapView() {
        return getShareMap(0, 1f, 1f);
    }
}
