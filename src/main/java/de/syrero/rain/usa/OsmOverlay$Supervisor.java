/*
 * A housekeeping thread for OsmOverlay runs one pass about every 2 s. Each pass first compares the
 * wanted thread count from CachedLoader with the shared numberOfThreads counter, then starts or
 * interrupts load threads by the difference. Next it evicts cache entries that finished loading
 * more than 30 s ago. Finally it tracks whether the parent view is shown.
 */
package de.syrero.rain.usa;

import de.syrero.rain.core.util.CachedLoader;

import java.util.ArrayList;
import java.util.Collection;

class OsmOverlay$Supervisor extends Thread
{
	final OsmOverlay owner;
	
	private boolean interrupted = false;

	OsmOverlay$Supervisor(OsmOverlay owner, String name)
	{
		super(name);

		this.owner = owner;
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
		int loopsWithoutDrawing = 0;

		while (true)
		{
			if (isInterrupted()) break;

			// For example, 4 wanted and 2 counted give a delta of 2, so two new LoadThread2
			// instances start, each numbered by the list size at creation; a delta of -1
			// interrupts one thread.
			int delta = CachedLoader.getNumberOfThreads(owner.context)
					- OsmOverlay.numberOfThreads.get();

			if (delta != 0)
			{
				synchronized (owner.loadThreads)
				{
					if (delta > 0)
					{
						for (int j = 0; j < delta; j++)
						{
							OsmOverlay$LoadThread2 ll = new OsmOverlay$LoadThread2(owner,
									owner.loadThreads.size(), false);
							owner.loadThreads.add(ll);
							ll.start();
						}
					}
					else
					{
						int count = -delta;

						// The search walks from the end of the list, so the most recently added
						// threads are stopped first.
						for (int i = owner.loadThreads.size() - 1; i >= 0
								&& count > 0; i--)
						{
							OsmOverlay$LoadThread2 thread = (OsmOverlay$LoadThread2) owner.loadThreads
									.get(i);

							// Map-exclusive and dead threads are skipped and do not use up count.
							if (!thread.mapExclusive && thread.isAlive())
							{
								count--;

								if (!thread.isInterrupted()) thread
										.interrupt();
							}
						}
					}
				}
			}

			long now = System.currentTimeMillis();

			ArrayList<OsmOverlay$MapObject> temp = new ArrayList<OsmOverlay$MapObject>();

			synchronized (owner.mapObjects)
			{
				for (OsmOverlay$MapObject a : (Collection<OsmOverlay$MapObject>) owner.mapObjects.values())
				{
					synchronized (a)
					{
						// An entry is evicted only when it holds data, is not loading, and loaded
						// lies more than 30000 ms before now.
						if (!a.loading && a.data != null)
							if (now - a.loaded > 30000) temp.add(a);
					}
				}

				// Entries are gathered first and removed in a second loop, so the values view is
				// not changed while it is being iterated.
				for (OsmOverlay$MapObject a : temp)
					owner.mapObjects.remove(a);
			}

			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				// An interrupt during the sleep, which recycle sends, ends the thread.
				break;
			}

			// Counts consecutive loops in which the parent is not shown, resetting when it is shown.
			// The eleventh such loop, at least about 22 s, recycles the owner and ends the thread.
			if (!(owner.parent != null && owner.parent.isShown()))
				loopsWithoutDrawing++;
			else
				loopsWithoutDrawing = 0;

			if (loopsWithoutDrawing > 10)
			{
				owner.recycle();

				break;
			}
		}
	}
}
