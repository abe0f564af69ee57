/*
 * The class puts a tile overlay on a GoogleMap and keeps a per-tile cache behind it. The
 * constructor starts both worker threads and then registers the provider. Its getTile calls
 * getAndCreate and then load, which adds LoadObject requests to loadObjects and notifies waiters
 * on it. mapObjects, loadObjects, loadThreads and recycling are each locked on themselves, and
 * each MapObject is locked on itself while its fields change. recycle tears all of this down, and
 * refresh only empties the cache and the request queue.
 */
package de.syrero.rain.usa;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import de.syrero.mutil.XYZObject;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.CachedLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tile overlay on a GoogleMap, fed by MyTileProvider. mapObjects caches MapObjects keyed by tile,
 * the supervisor manages load threads and expiry, and the recycler drops tiles already served.
 */
public class OsmOverlay implements RainAConstants
{
	static final String PICTURE_URL_END = ".png";
	public static final String KEY_OUT_OF_MEMORY = "outOfMemory";
	public static final String KEY_PROVIDER_GROUPS = "providerGroups";
	public static final String KEY_MAX_LOADING = "maxLoading";

	static final int TILE_WIDTH = 256;
	static final int TILE_HEIGHT = 256;

	/**
	 * Raw map from tile key to OsmOverlay$MapObject; every access in these classes synchronizes on
	 * the map itself.
	 */
	HashMap mapObjects;
	/**
	 * Adjusted together with mapObjects in getAndCreate, remove, recycle and the refresh methods.
	 */
	AtomicInteger mapObjectCount = new AtomicInteger(0);

	boolean hd = false;
	String mapPrefix;

	CachedLoader loader;

	Context context;
	
	View parent;

	private OsmOverlay$Recycler recycler = new OsmOverlay$Recycler(this);
	
	/**
	 * Pending load requests; the monitor of this list also guards the recycle and recycled flags.
	 */
	ArrayList loadObjects = new ArrayList(16);
	static final int INVALIDATE = 0;

	ArrayList loadThreads = new ArrayList(6);

	TileOverlay overlay;

	static final int MAX_LOAD_EXCEPTIONS = 4;

	/**
	 * Once set, load refuses every new request and returns false.
	 */
	boolean recycle = false;
	boolean recycled = false;

	/**
	 * Tiles waiting for the recycler; producers add an entry and call notifyAll while holding its
	 * lock.
	 */
	ArrayList recycling = new ArrayList(10);

	/**
	 * Static, so the count is shared by every overlay; the supervisor compares it with
	 * CachedLoader's wanted number.
	 */
	static final AtomicInteger numberOfThreads = new AtomicInteger(0);

	Thread supervisor = new OsmOverlay$Supervisor(this, "OsmOverlay$Supervisor");

	public OsmOverlay(GoogleMap map, Context context, float density, View parent)
	{
		this.parent = parent;
		this.context = context;

		loader = CachedLoader.getInstance(context);

		mapObjects = new HashMap();

		// Density 1.5 gives the prefix hdmz/ and density 1.0 gives mz/.
		this.hd = density >= 1.33f;
		
		mapPrefix = hd ? "hdmz/" : "mz/";

		supervisor.setPriority(Thread.MIN_PRIORITY + 1);
		supervisor.start();

		recycler.start();
		
		TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
		tileOverlayOptions.tileProvider(new OsmOverlay$MyTileProvider(this));
		tileOverlayOptions.visible(true);
		overlay = map.addTileOverlay(tileOverlayOptions);
	}
	
	/**
	 * animIndex is ignored and each tile key has one entry; creating and counting the entry under
	 * the map lock means concurrent callers for one tile get the same object.
	 */
	final OsmOverlay$MapObject getAndCreate(XYZObject index, int animIndex)
	{
		synchronized (mapObjects)
		{
			OsmOverlay$MapObject obj = (OsmOverlay$MapObject)mapObjects.get(index);

			if (obj == null)
			{
				obj = new OsmOverlay$MapObject(index.x, index.y, index.z);
				mapObjects.put(index, obj);
				mapObjectCount.incrementAndGet();
			}

			return obj;
		}
	}

	/**
	 * The count drops only when an entry was present, so removing one tile twice lowers it once.
	 */
	final OsmOverlay$MapObject remove(XYZObject index, int animIndex)
	{
		synchronized (mapObjects)
		{
			OsmOverlay$MapObject obj = (OsmOverlay$MapObject)mapObjects.remove(index);

			if (obj != null)
				mapObjectCount.decrementAndGet();

			return obj;
		}
	}

	OsmOverlay$MapObject get(XYZObject index, int animIndex)
	{
		synchronized (mapObjects)
		{
			return (OsmOverlay$MapObject)mapObjects.get(index);
		}
	}

	boolean isLoading(int index)
	{
		synchronized (mapObjects)
		{
			return mapObjects.size() > 0;
		}
	}

	/**
	 * It returns true when a request is queued or one is already running. It returns false once
	 * loadExceptions reaches 4 (MAX_LOAD_EXCEPTIONS) or after recycle.
	 */
	boolean load(OsmOverlay$MapObject os, int x, int y, int index, int realZoom)
	{
		if (!os.loading && os.loadExceptions < MAX_LOAD_EXCEPTIONS)
		{
			os.loading = true;

			synchronized (loadObjects)
			{
				// The flag is read under the same lock that recycle uses to set it before clearing
				// the queue, so no request is added after that clear.
				if (recycle)
				{
					os.loading = false;

					return false;
				}

				loadObjects.add(new OsmOverlay$LoadObject(x, y, index, realZoom));
				loadObjects.notifyAll();
			}

			sendLoadHandler(1, 0);
			return true;
		}
		else if (os.loading && os.loadExceptions < MAX_LOAD_EXCEPTIONS) return true;

		return false;
	}

	void sendLoadHandler(int add, int realIdx)
	{
	}

	void sendLoadHandlerOutOfMemory()
	{
	}

	/**
	 * The overlay is removed from the map first; then new loads are blocked, pending ones dropped
	 * and every thread interrupted before the cache is emptied. recycled is set in finally even if
	 * a step throws.
	 */
	public void recycle()
	{
		try
		{
			overlay.remove();
			
			synchronized (loadObjects)
			{
				recycle = true;
			}

			synchronized (loadObjects)
			{
				loadObjects.clear();
			}

			supervisor.interrupt();

			synchronized (loadThreads)
			{
				for (OsmOverlay$LoadThread2 thread : (ArrayList<OsmOverlay$LoadThread2>) loadThreads)
					thread.interrupt();
			}

			recycler.interrupt();

			synchronized (mapObjects)
			{
				for (OsmOverlay$MapObject a : (Collection<OsmOverlay$MapObject>) mapObjects.values())
					synchronized (a)
					{
						a.loading = false;
						a.data = null;
					}

				// The count is lowered by the number of entries removed rather than reset, so 12
				// entries lower it by 12.
				mapObjectCount.addAndGet(-mapObjects.size());
				mapObjects.clear();

			}
		}
		finally
		{
			synchronized (loadObjects)
			{
				recycled = true;
			}
		}
	}

	/**
	 * It drops the pending requests and lowers the load count by their number, so 5 queued gives
	 * sendLoadHandler(-5, 0). It then empties the cache, so the next getTile for any tile creates
	 * a fresh entry and loads it again.
	 */
	public void refresh()
	{
		int count;

		synchronized (loadObjects)
		{
			count = loadObjects.size();
			loadObjects.clear();
		}

		sendLoadHandler(-count, 0);

		synchronized (mapObjects)
		{
			for (OsmOverlay$MapObject a : (Collection<OsmOverlay$MapObject>) mapObjects.values())
				synchronized (a)
				{
					a.loading = false;
					a.data = null;
				}

			mapObjectCount.addAndGet(-mapObjects.size());
			mapObjects.clear();
		}
	}

	/**
	 * It performs the same clearing steps as refresh.
	 */
	public void refreshCertainly()
	{
		int count;

		synchronized (loadObjects)
		{
			count = loadObjects.size();
			loadObjects.clear();
		}

		sendLoadHandler(-count, 0);

		synchronized (mapObjects)
		{
			for (OsmOverlay$MapObject a : (Collection<OsmOverlay$MapObject>) mapObjects.values())
				synchronized (a)
				{
					a.loading = false;
					a.data = null;
				}

			mapObjectCount.addAndGet(-mapObjects.size());
			mapObjects.clear();
		}
	}
}
