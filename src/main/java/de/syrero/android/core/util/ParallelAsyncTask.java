/*
 * Generic AsyncTask base whose executeParallel runs the task on the platform thread pool when
 * CoreUtilities reports SDK 11 or higher. It looks up THREAD_POOL_EXECUTOR and executeOnExecutor
 * by reflection. Below that level, when no such method is found, or after logging one of the four
 * caught reflection exceptions, it runs the task through execute instead.
 */
package de.syrero.android.core.util;

import android.os.AsyncTask;
import android.util.Log;

import de.syrero.android.core.CoreConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public AsyncTask<Params, Progress, Result> executeParallel( Params... params ) {
		if ( CoreUtilities.getSdk() >= 11 ) {
			try {
				Executor executor = (Executor) AsyncTask.class.getField( "THREAD_POOL_EXECUTOR" ).get( null );
				Method method = null;
				for ( Method m : AsyncTask.class.getMethods() ) {
					if ( m.getName().equals( "executeOnExecutor" ) ) {
						method = m;
						break;
					}
				}
				if ( method != null )
					return (AsyncTask) method.invoke( this, executor, params );
			}
			catch ( IllegalArgumentException e ) {
				Log.w( CoreConstants.TAG_CORE, "should not happen", e );
			}
			catch ( IllegalAccessException e ) {
				Log.w( CoreConstants.TAG_CORE, "should not happen", e );
			}
			catch ( InvocationTargetException e ) {
				Log.w( CoreConstants.TAG_CORE, "should not happen", e );
			}
			catch ( NoSuchFieldException e ) {
				Log.w( CoreConstants.TAG_CORE, "should not happen", e );
			}
		}
		return execute( params );

	}
}
