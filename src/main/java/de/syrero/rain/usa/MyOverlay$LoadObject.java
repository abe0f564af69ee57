/*
 * Value object describing one tile load request: tile coordinates, frame index, sample size and
 * zoom.
 */
package de.syrero.rain.usa;

class MyOverlay$LoadObject {

	int x, y, index, sampleSize, realZoom;

	public MyOverlay$LoadObject(int x, int y, int index, int sampleSize, int realZoom) {
		this.x = x;
		this.y = y;
		this.index = index;
		this.sampleSize = sampleSize;
		this.realZoom = realZoom;
	}

	/**
	 * sampleSize is left out of equality, so two requests that differ only in sample size match
	 * each other.
	 */
	public boolean equals(Object o) {

		boolean ret = false;

		if (o != null && o instanceof MyOverlay$LoadObject) {
			MyOverlay$LoadObject lj = (MyOverlay$LoadObject) o;
			if (x == lj.x && y == lj.y && index == lj.index && realZoom == lj.realZoom)
				ret = true;
		}

		return ret;
	}
}
