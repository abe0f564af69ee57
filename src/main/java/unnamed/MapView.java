package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import de.syrero.rain.usa.MyOverlay;

/**
 * The share snapshot of the newer map screen: the radar of one location with the base map, drawn
 * by the overlay of the older map screen over the map view, which a view canvas can capture.
 * Frames are zoomInterval minutes apart; overlay mode, type and the offsets belong to the newer
 * overlay and are not used here.
 */
public class MapView extends MyOverlay {

	public MapView(Context context, double[] location, Handler loadHandler, int interval, int layerCount,
			int zoomInterval, float density, int overlayMode, int type, View parent, int transparency,
			float mx, float my) {
		super(context, location, loadHandler != null ? loadHandler : new Handler(Looper.getMainLooper()), interval,
				layerCount, Math.max(1, zoomInterval / interval), density, false, 0, parent, null, false,
				transparency, new Handler(Looper.getMainLooper()), false, true, new TextView(context));
	}

	public void setMap(GoogleMap map) {
		this.map = map;
	}

	public void release() {
		recycle();
	}
}
