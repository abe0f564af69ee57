package de.syrero.rain.usa;

import android.util.Log;

import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.CachedLoader.CachedData;

import java.net.URL;

/**
 * Takes LoadObjects from owner.loadObjects, fetches each base map tile and stores its bytes in the
 * matching MapObject, which MyTileProvider hands to the map.
 */
class OsmOverlay$LoadThread2 extends Thread
{
	final OsmOverlay owner;

	private boolean interrupted = false;

	boolean mapExclusive = false;

	public OsmOverlay$LoadThread2(OsmOverlay owner, int num, boolean mapExclusive)
	{
		super("OsmOverlay$LoadThread" + num);

		this.owner = owner;
		this.mapExclusive = mapExclusive;

		setPriority(Thread.MIN_PRIORITY + 1);

		// Counted at construction; the finally block in run decrements it.
		OsmOverlay.numberOfThreads.incrementAndGet();
	}

	@Override
	public void interrupt()
	{
		super.interrupt();

		// Sticky flag: stays set after wait clears the interrupt status.
		interrupted = true;
	}

	@Override
	public boolean isInterrupted()
	{
		return interrupted || super.isInterrupted();
	}

	@Override
	public void run()
	{
		try
		{
			CachedLoader cachedLoader = owner.loader;

			while (!isInterrupted())
			{
				OsmOverlay$LoadObject loadObj;

				synchronized (owner.loadObjects)
				{
					while (owner.loadObjects.size() == 0)
					{
						try
						{
							owner.loadObjects.wait(2000);
						}
						catch (InterruptedException e)
						{
							return;
						}

						if (owner.recycled || isInterrupted())
						{
							return;
						}
					}

					loadObj = (OsmOverlay$LoadObject) owner.loadObjects.remove(0);
				}

				OsmOverlay$MapObject mapObject = owner.get(new OsmOverlay$TileObject(loadObj.x, loadObj.y, loadObj.realZoom), 0);

				// The tile was served or dropped meanwhile.
				if (mapObject == null)
				{
					continue;
				}

				CachedData data = null;

				try
				{
					URL url = new URL("http://osm.weathertiles.example/rain/g2/" + owner.mapPrefix + loadObj.realZoom + "/"
							+ loadObj.x + "/" + loadObj.y + ".png");

					data = cachedLoader.getData(url, loadObj.realZoom, loadObj.index, false, owner.hd);
				}
				catch (Exception e)
				{
					Throwable j = e;
					do
					{
						j = j.getCause();

						if (j instanceof OutOfMemoryError)
						{
							owner.sendLoadHandlerOutOfMemory();
							break;
						}
					}
					while (j != null);

					Log.w("RainAlarm", "x " + loadObj.x + " y " + loadObj.y + " z " + loadObj.realZoom, e);
				}

				boolean retry;

				synchronized (mapObject)
				{
					mapObject.loading = false;

					if (data != null && data.data != null)
					{
						mapObject.data = data;
						mapObject.loaded = System.currentTimeMillis();
						retry = false;
					}
					else
					{
						mapObject.loadExceptions++;
						retry = true;
					}
				}

				// A failed tile is asked for again by the map; load refuses it after
				// MAX_LOAD_EXCEPTIONS failures.
				owner.sendLoadHandler(-1, retry ? mapObject.loadExceptions : 0);
			}
		}
		finally
		{
			OsmOverlay.numberOfThreads.decrementAndGet();

			synchronized (owner.loadThreads)
			{
				owner.loadThreads.remove(this);
			}
		}
	}
}
