/*
 * Acts as a watchdog: it waits 1500 ms, then cancels the UnregisterTask passed as its first
 * parameter.
 */
package de.syrero.rain.osm;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.Util;

class UnregisterTask2 extends ParallelAsyncTask<UnregisterTask, Void, Void> {
	final AnimatedMapView mapView;

	UnregisterTask2(final AnimatedMapView mapView) {
		this.mapView = mapView;
	}

	@Override
	protected Void doInBackground(final UnregisterTask... params) {
		Util.prepareCatcher(mapView.getContext());

		try {
			Thread.sleep(1500);
		} catch (final InterruptedException e) {
			return null;
		}

		params[0].cancel(true);

		return null;
	}

	@Override
	protected void onPostExecute(final Void v) {
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
