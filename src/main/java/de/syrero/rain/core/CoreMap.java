/*
 * Declares the operations a map component offers: starting, refreshing and pausing it, stepping
 * first, last, forward and back, showing a radius, and getting or setting a center location.
 */
package de.syrero.rain.core;

public interface CoreMap {
	void start(boolean forceCurrent);

	void refresh();

	void refreshCertainly();

	void pause();

	void loadAll();

	void first();

	void last();

	void reset();

	void ff();

	void rew();

	void setViewingDirection(boolean newerFirst);

	void hideRadius();

	void viewRadius(float lat, int loni, int lati, int zoom);

	double convertRadius(int progress);

	boolean isLoading();

	int index();

	boolean isRunning();

	void recycle();

	void setLocation(double[] center);

	double[] getLocation();
}
