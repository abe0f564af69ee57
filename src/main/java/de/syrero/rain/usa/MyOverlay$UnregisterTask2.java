/*
 * A watchdog task sleeps 1500 ms and then cancels the UnregisterTask passed as params[0].
 */
package de.syrero.rain.usa;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.Util;

class MyOverlay$UnregisterTask2 extends ParallelAsyncTask<MyOverlay$UnregisterTask, Void, Void>
{
	final MyOverlay owner;

	MyOverlay$UnregisterTask2(MyOverlay context)
	{
		this.owner = context;
	}

	@Override
	protected Void doInBackground(MyOverlay$UnregisterTask... params)
	{
		Util.prepareCatcher(owner.context);

		try
		{
			Thread.sleep(1500);
		}
		catch (InterruptedException e)
		{
			// Being cancelled with interruption during the sleep ends the task without cancelling
			// the other one.
			return null;
		}

		params[0].cancel(true);

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
