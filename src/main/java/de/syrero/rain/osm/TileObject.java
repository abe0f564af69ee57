/*
 * Holds a tile's grid position, zoom and pixel edges; map selects whether Recycler frees the base
 * map layer or the animation frames.
 */
package de.syrero.rain.osm;

import de.syrero.mutil.XYObject;

class TileObject extends XYObject {
	boolean map;
	int zoom;
	int left;
	int top;
	int right;
	int bottom;

	public TileObject(final boolean map, final int x, final int y,
			final int zoom, final int left, final int top, final int right,
			final int bottom) {
		super(x, y);
		this.map = map;
		this.zoom = zoom;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
