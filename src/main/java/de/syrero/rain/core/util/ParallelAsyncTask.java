/*
 * Starts the task on the shared thread pool when the platform reports API level 11 or higher, so
 * several tasks can run at once; otherwise, or when the reflective call throws one of the caught
 * exceptions, it falls back to plain serial execute.
 */
package de.syrero.rain.core.util;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public abstract class ParallelAsyncTask extends AsyncTask {
	
	public AsyncTask executeParallel(Object... args) {
		if (Util.getSdk() >= 11) {
			try {
				// executeOnExecutor is looked up by reflection so that older API levels still work
				Executor executor = (Executor) AsyncTask.class.getField("THREAD_POOL_EXECUTOR").get(null);
				Method method = null;
				// Takes the first method with this name; if none is found, method stays null and
				// control falls through to execute.
				for (Method m : AsyncTask.class.getMethods())
					if (m.getName().equals("executeOnExecutor")) {
						method = m;
						break;
					}
				if (method != null)
					return (AsyncTask) method.invoke(this, executor, args);
			} catch (IllegalArgumentException e) {
				Log.w("RainAlarm", "should not happen", e);
			} catch (IllegalAccessException e) {
				Log.w("RainAlarm", "should not happen", e);
			} catch (InvocationTargetException e) {
				Log.w("RainAlarm", "should not happen", e);
			} catch (NoSuchFieldException e) {
				Log.w("RainAlarm", "should not happen", e);
			}
		}
		return execute(args);
	}

}
