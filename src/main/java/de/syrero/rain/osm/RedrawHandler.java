/*
 * Invalidates the map view for messages with what 0; all others are still reported handled, doing
 * nothing.
 */
package de.syrero.rain.osm;

import android.os.Handler;
import android.os.Message;

class RedrawHandler implements Handler.Callback {
	final AnimatedMapView mapView;

	RedrawHandler(final AnimatedMapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean handleMessage(Message message) {
		if (message.what == 0)
			mapView.invalidate();
		return true;
	}
}
