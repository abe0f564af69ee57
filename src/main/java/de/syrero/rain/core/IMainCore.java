/*
 * Declares the operations a map component exposes: building a CoreMap from a location, two Handler
 * arguments and display settings such as zoom, transparency and animation timing, plus centering,
 * zoom controls, share hooks and access to its View.
 */
package de.syrero.rain.core;

import android.os.Handler;
import android.view.View;

public interface IMainCore {

	public CoreMap createMap(double[] location, Handler handler, int maxPreload, int animationLength,
			int animationRate, float density, boolean viewingDirection, int orientation,
			float zoom, boolean timeAgo, int transparency, Handler empty, boolean fromNotification);
	public double[] getCenter();
	public boolean center(boolean b);
	public void afterShare();
	public void beforeShare();
	public View getMapView();
	public boolean hasShare();
	public void onZoom(boolean zoom_in);
	public void checkZoomButtons();
	public int getMaxZoom();

}
