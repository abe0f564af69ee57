/*
 * The type holds a tile's x, y, zoom and left, top, right and bottom bounds, plus a map flag;
 * toMap makes a copy with the flag set, so the same tile can be addressed as a map entry.
 */
package de.syrero.rain.usa;

import de.syrero.mutil.XYObject;

class MyOverlay$TileObject extends XYObject
{	
	boolean map;
	
	int zoom, left, top, right, bottom;
	
	public MyOverlay$TileObject(boolean map, int x, int y, int zoom, int left, int top, int right, int bottom)
	{
		super(x, y);
		
		this.map = map;
		this.zoom = zoom;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	public MyOverlay$TileObject toMap()
	{
		return new MyOverlay$TileObject(true, this.x, this.y, this.zoom, this.left, this.top, this.right, this.bottom);
	}
}
