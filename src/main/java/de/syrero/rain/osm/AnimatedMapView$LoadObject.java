/*
 * Carries the x, y, index, sample size and zoom level of one bitmap load request, compared by
 * value.
 */
package de.syrero.rain.osm;

class AnimatedMapView$LoadObject {
	int x;
	int y;
	int index;
	int sampleSize;
	int realZoom;

	public AnimatedMapView$LoadObject(final int x, final int y, final int index,
									  final int sampleSize, final int realZoom) {
		super();
		this.x = x;
		this.y = y;
		this.index = index;
		this.sampleSize = sampleSize;
		this.realZoom = realZoom;
	}

	@Override
	public boolean equals(final Object other) {
		if (other == null || !(other instanceof AnimatedMapView$LoadObject))
			return false;

		final AnimatedMapView$LoadObject other_ = (AnimatedMapView$LoadObject) other;

		// sampleSize is left out, so requests that differ only in it match.
		return (x == other_.x && y == other_.y && index == other_.index && realZoom == other_.realZoom);
	}
}
