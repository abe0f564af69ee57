package de.syrero.rain.osm;

class AnimatedMapView$CopyrightHolderSetter implements Runnable {
	final AnimatedMapView mapView;
	String copyright;

	public AnimatedMapView$CopyrightHolderSetter(AnimatedMapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void run() {
		String content;
		// Reads under the same lock as setCopyright, so a value set on another thread is seen. The
		// text is set outside the lock.
		synchronized (this) {
			content = copyright;
		}
		mapView.copyrightHolder.setText(content);
	}

	public synchronized void setCopyright(String copyright) {
		this.copyright = copyright;
	}
}
