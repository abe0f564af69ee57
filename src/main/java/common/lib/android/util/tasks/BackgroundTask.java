package common.lib.android.util.tasks;

import de.syrero.android.core.util.ParallelAsyncTask;

/**
 * A task run on the shared thread pool.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends ParallelAsyncTask<Params, Progress, Result> {

	public void launch(Params... params) {
		executeParallel(params);
	}
}
