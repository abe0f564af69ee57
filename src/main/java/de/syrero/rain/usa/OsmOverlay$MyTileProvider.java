/*
 * The provider supplies tiles to the Google map from the owner's cache. At zoom 12 and above it
 * returns NO_TILE. Cached data becomes a 256x256 Tile; otherwise a load is requested and null is
 * returned while it runs.
 */
package de.syrero.rain.usa;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

class OsmOverlay$MyTileProvider implements TileProvider
{
	final OsmOverlay owner;
	
	public OsmOverlay$MyTileProvider(OsmOverlay owner)
	{
		super();
		
		this.owner = owner;
	}

	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		if (zoom > 11)
		{
			return NO_TILE;
		}

		OsmOverlay$TileObject lastAccess = new OsmOverlay$TileObject(x, y, zoom);
	
		OsmOverlay$MapObject os = owner.getAndCreate(lastAccess, 0);

		if (os == null)
		{
			return null;
		}
		
		Tile tile = null;
		
		boolean loading;
		
		synchronized (os)
		{
			loading = os.loading;
			
			if (os.data != null && os.data.data != null)
			{
				tile = new Tile(OsmOverlay.TILE_WIDTH, OsmOverlay.TILE_HEIGHT, os.data.data);
			}
			else
			{
				// load runs while os's lock is held, which it relies on to read and set loading.
				loading = owner.load(os, lastAccess.x, lastAccess.y, 0, lastAccess.z);
			}
		}
		
		// A tile that was handed out, or one for which no load could start, is queued for the
		// recycler, which then drops its cache entry.
		if (tile != null)
		{
			synchronized (owner.recycling)
			{
				owner.recycling.add(lastAccess);
				owner.recycling.notifyAll();
			}
		}
		else if (loading)
		{
			return null;
		}
		else
		{
			synchronized (owner.recycling)
			{
				owner.recycling.add(lastAccess);
				owner.recycling.notifyAll();
			}
			
			return NO_TILE;
		}

		return tile;
	}
}
