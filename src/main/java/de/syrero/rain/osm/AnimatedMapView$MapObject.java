/*
 * Pairs a cached bitmap with a failed-load count and loading and fresh flags.
 */
package de.syrero.rain.osm;

import de.syrero.rain.core.util.CachedLoader$CachedBitmap;

class AnimatedMapView$MapObject {
	CachedLoader$CachedBitmap bitmap;
	int loadExceptions = 0;
	boolean loading = false;
	boolean fresh = false;
}
