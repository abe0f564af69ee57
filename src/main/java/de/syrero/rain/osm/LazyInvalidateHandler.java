/*
 * Calls the map view's lazyInvalidate for every message, ignoring its what code, and reports each
 * one handled.
 */
package de.syrero.rain.osm;

import android.os.Handler;
import android.os.Message;

class LazyInvalidateHandler implements Handler.Callback {
	final AnimatedMapView mapView;

	LazyInvalidateHandler(final AnimatedMapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean handleMessage(Message message) {
		mapView.lazyInvalidate();
		return true;
	}
}
