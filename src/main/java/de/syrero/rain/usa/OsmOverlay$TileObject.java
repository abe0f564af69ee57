package de.syrero.rain.usa;

import de.syrero.mutil.XYZObject;

/**
 * Tile coordinates with zoom as z, used as the mapObjects key.
 */
class OsmOverlay$TileObject extends XYZObject	
{
	public OsmOverlay$TileObject(int x, int y, int zoom)
	{
		super(x, y, zoom);
	}
}
