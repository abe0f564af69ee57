/*
 * A cache entry for one tile holds its loading state, its loaded data, a failure count and the
 * time used for expiry.
 */
package de.syrero.rain.usa;

import de.syrero.mutil.XYZObject;
import de.syrero.rain.core.util.CachedLoader.CachedData;

class OsmOverlay$MapObject extends XYZObject	
{	
	int loadExceptions = 0;
	boolean loading = false;
	CachedData data;
	long loaded;
	
	public OsmOverlay$MapObject(int x, int y, int z)
	{
		super(x, y, z);
	}
}
