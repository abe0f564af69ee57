package de.syrero.rain.core;

import android.os.Handler;
import de.syrero.rain.usa.RainMap;
import de.syrero.rain.usa.ShareMap;

public interface IMainCore {

	/**
	 * handler and empty share one type, as do the int sizes, so a swapped argument still compiles;
	 * keep callers in declared order.
	 */
	public RainMap createMap(double[][] storms, int mapType, Handler handler, int wTarget,
			int hTarget, boolean showLocation, int day, float retries,
			int width, int height, Handler empty, boolean fine, int max,
			boolean show_eye, boolean show_darkrain);
	public ShareMap getShareMap(float snapshotAutoReload);
	public double[] getCenter();
	public void center(boolean b);
	public void afterShare();
	public void onZoom(boolean zoom_in);
	public void setMapPadding(int left, int bottom);
	public void checkZoomButtons();
	public boolean isOsm();
	public void onZoomBy(float zoom);
	public int getMaxZoom();
	public void setNotCreated();

}
