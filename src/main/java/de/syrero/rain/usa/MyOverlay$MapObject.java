/*
 * Per-tile state that load threads synchronize on while updating it.
 */
package de.syrero.rain.usa;

import de.syrero.rain.core.util.CachedLoader.CachedBitmap;

class MyOverlay$MapObject {

	int loadExceptions = 0;
	CachedBitmap bitmap;
	boolean loading = false;
	boolean fresh = false;

}
