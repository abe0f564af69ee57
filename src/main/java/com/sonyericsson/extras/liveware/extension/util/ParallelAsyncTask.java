/*
 * Starts an AsyncTask on the platform thread pool where the device allows it, and otherwise
 * through plain execute. The SDK level is read once when the class loads. executeParallel then
 * looks up the pool and executeOnExecutor by reflection, and falls back to execute when the level
 * is below 11, no method is found or reflection fails.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public abstract class ParallelAsyncTask extends AsyncTask {

	public static final String TAG = "SmartExtensionUtils";
	static int sdk = 3;

	static {
		try {
			// If SDK_INT cannot be read, sdk keeps its default of 3, which sends every call down
			// the execute path.
			sdk = Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (Throwable t) {
		}
	}

	public AsyncTask executeParallel(Object... params) {
		if (ParallelAsyncTask.sdk >= 11) {
			try {
				Executor executor = (Executor) AsyncTask.class.getField("THREAD_POOL_EXECUTOR")
						.get(null);
				Method method = null;
				for (Method m : AsyncTask.class.getMethods()) {
					if (m.getName().equals("executeOnExecutor")) {
						method = m;
						break;
					}
				}
				if (method != null)
					return (AsyncTask) method.invoke(this, executor, params);

			} catch (IllegalArgumentException e) {
				Log.w(TAG, "should not happen", e);
			} catch (IllegalAccessException e) {
				Log.w(TAG, "should not happen", e);
			} catch (InvocationTargetException e) {
				Log.w(TAG, "should not happen", e);
			} catch (NoSuchFieldException e) {
				Log.w(TAG, "should not happen", e);
			}
		}
		return execute(params);

	}
}
