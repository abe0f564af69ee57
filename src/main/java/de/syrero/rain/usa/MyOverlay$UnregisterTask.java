/*
 * A background task unregisters a sensor listener and then cancels the UnregisterTask2 watchdog.
 * params must be, in this order, the listener, the sensor and that UnregisterTask2.
 */
package de.syrero.rain.usa;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.util.Log;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.SensorManagerHelper;
import de.syrero.rain.core.util.Util;

class MyOverlay$UnregisterTask extends ParallelAsyncTask<Object, Void, Void>
{
	final MyOverlay owner;

	MyOverlay$UnregisterTask(MyOverlay context)
	{
		this.owner = context;
	}

	@Override
	protected Void doInBackground(Object... params)
	{
		Util.prepareCatcher(owner.context);

		try
		{
			// The shared flag is true only around the call, because finally clears it even when
			// unregisterListener throws.
			SensorManagerHelper.UNREGISTERING.set(true);
			owner.sensorManager.unregisterListener((SensorEventListener) params[0],
					(Sensor) params[1]);
		}
		catch (Throwable e)
		{
			// Failures are logged and swallowed, so the watchdog is still cancelled afterwards.
			Log.e("MyOverlay", "unregisterListener failed", e);
		}
		finally
		{
			SensorManagerHelper.UNREGISTERING.set(false);
		}

		((MyOverlay$UnregisterTask2) params[2]).cancel(true);

		return null;
	}

	@Override
	protected synchronized void onPostExecute(Void result)
	{
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
