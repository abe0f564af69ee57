package unnamed;

import android.os.AsyncTask;

import de.syrero.android.core.util.ParallelAsyncTask;

/**
 * Base of the newer background tasks: a task that runs on the parallel pool. executeTask and
 * launch are the names its callers start it by.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends ParallelAsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> executeTask(Params... params) {
		return executeParallel(params);
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> launch(Params... params) {
		return executeParallel(params);
	}
}
