/*
 * A background thread drains the owner's recycling queue. For each tile it removes the cache
 * entry. If that entry is still loading, it withdraws the pending request and lowers the load
 * count when one was queued. It then clears the entry's data.
 */
package de.syrero.rain.usa;

class OsmOverlay$Recycler extends Thread
{
	final OsmOverlay owner;
	
	private boolean interrupted = false;

	public OsmOverlay$Recycler(OsmOverlay owner)
	{
		super("OsmOverlay$Recycler");

		this.owner = owner;

		setPriority(getThreadGroup().getMaxPriority());
	}

	@Override
	public void interrupt()
	{
		super.interrupt();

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
			while (true)
			{
				if (isInterrupted())
				{
					break;
				}
	
				OsmOverlay$TileObject tobj;
	
				synchronized (owner.recycling)
				{
					// The thread waits until MyTileProvider adds an entry and notifies; an
					// interrupt while waiting ends run through InterruptedException.
					while (owner.recycling.size() == 0)
					{
						owner.recycling.wait();
					}
	
					tobj = (OsmOverlay$TileObject)owner.recycling.remove(0);
				}
	
				OsmOverlay$MapObject os = owner.remove(tobj, 0);
	
				if (os != null)
				{
					synchronized (os)
					{
						if (os.loading)
						{
							boolean interrupt;
							
							synchronized (owner.loadObjects)
							{
								// The request is matched with index 0 and the tile's zoom, the
								// same values getTile passes to load.
								interrupt = owner.loadObjects.remove(new OsmOverlay$LoadObject(tobj.x, tobj.y, 0, tobj.z));
							}
										
							if (interrupt) owner.sendLoadHandler(-1, 0);
							
							os.loading = false;
						}
		
						os.data = null;
					}
				}
			}
		}
		catch (InterruptedException e)
		{
		}
	}
}
