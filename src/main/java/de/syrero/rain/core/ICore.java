/*
 * Declares map operations for centering, location selection, removing a point of interest,
 * confirmed taps and auto-refreshed tiles.
 */
package de.syrero.rain.core;

public interface ICore {
    void setCentered(boolean centered);

    boolean center(boolean ui);

    void setLocationIdIndex(int idIndex);

    void removePoi(boolean createPoi);

    void onSingleTapConfirmed(boolean poi);

    void onMapTilesAutoRefreshed();
}
