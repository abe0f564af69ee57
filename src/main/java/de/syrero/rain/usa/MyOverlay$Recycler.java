/*
 * A background thread frees cached tile objects after their tile entries are queued in the owner's
 * recycling list. It waits on that list's monitor until an entry arrives and takes the first one.
 * A map entry releases only index 0, and any other entry releases each animation index from 1 to
 * owner.animationLength. For each released object that is still loading, it withdraws the matching
 * queued request, and if one was withdrawn it lowers the load count with sendLoadHandler(-1, 0).
 * It then recycles the bitmap.
 */
package de.syrero.rain.usa;

class MyOverlay$Recycler extends Thread
{
	final MyOverlay owner;
	
	private boolean interrupted = false;

	public MyOverlay$Recycler(MyOverlay owner)
	{
		super("MyOverlay$Recycler");

		this.owner = owner;

		setPriority(getThreadGroup().getMaxPriority());
	}

	@Override
	public void interrupt()
	{
		super.interrupt();

		// The flag stays set even after the thread's own interrupt status is cleared, so
		// isInterrupted keeps returning true from then on.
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

				MyOverlay$TileObject tobj;

				synchronized (owner.recycling)
				{
					// The loop re-checks the size after every wakeup; an interrupt during wait
					// throws InterruptedException and ends run.
					while (owner.recycling.size() == 0)
					{
						owner.recycling.wait();
					}

					tobj = (MyOverlay$TileObject) owner.recycling.remove(0);
				}

				if (tobj.map)
				{
					MyOverlay$MapObject os = owner.remove(tobj, 0);

					if (os != null)
					{
						// The locks are taken in the order tiles, tile object, loadObjects; other
						// code that takes several of them must use the same order or risk
						// deadlock.
						synchronized (owner.tiles)
						{
							synchronized (os)
							{
								if (os.loading)
								{
									boolean interrupt;

									synchronized (owner.loadObjects)
									{
										// remove returns true only if an equal request was still
										// queued, so the count is lowered only for a request that
										// was actually withdrawn.
										interrupt = owner.loadObjects
												.remove(new MyOverlay$LoadObject(tobj.x,
														tobj.y, 0, 1, tobj.zoom));
									}

									if (interrupt)
										owner.sendLoadHandler(-1, 0);

									os.loading = false;
								}

								if (os.bitmap != null)
								{
									os.bitmap.recycle();
									os.bitmap = null;
								}
							}
						}
					}
				}
				else
				{
					// Non-map entries own one object per animation frame, and their requests carry
					// -1 where map requests carry 1.
					for (int index = 1; index <= owner.animationLength; index++)
					{
						MyOverlay$MapObject os = owner.remove(tobj, index);

						if (os != null)
						{
							synchronized (owner.tiles)
							{
								synchronized (os)
								{
									if (os.loading)
									{
										boolean interrupt;

										synchronized (owner.loadObjects)
										{
											interrupt = owner.loadObjects
													.remove(new MyOverlay$LoadObject(
															tobj.x, tobj.y,
															index, -1, tobj.zoom));
										}

										if (interrupt)
											owner.sendLoadHandler(-1, 0);

										os.loading = false;
									}

									if (os.bitmap != null)
									{
										os.bitmap.recycle();
										os.bitmap = null;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (InterruptedException e)
		{
		}
	}
}
