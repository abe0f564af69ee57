package de.syrero.rain.core;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.Util;

	/**
	 * Empties the cached loader off the UI thread while progress dialog 234 is shown.
	 */
	class MainCore$ClearCacheTask extends ParallelAsyncTask<Void, Void, Void> {

	  final MainCore core;

	  MainCore$ClearCacheTask(MainCore core) {
	    this.core = core;
	  }

	  @Override
	  protected Void doInBackground(Void... params) {
	    Util.prepareCatcher(core.main);

	    CachedLoader cl = CachedLoader.getInstance(core.main);
	    cl.clear();

	    // The map may not exist yet. If it does, it is refreshed after the cache is cleared.
	    if (core.mapx != null) {
  	    core.mapx.refreshCertainly();
	    }

	    return null;
	  }

	  @Override
	  protected void onPostExecute(Void result) {
	    super.onPostExecute(result);
	    core.endDialog(234);
	  }

	  @Override
	  protected void onPreExecute() {
	    super.onPreExecute();

	    core.showSingletonDialog(234);
	  }

	  /**
	   * On stop, only the progress dialog is closed.
	   */
	  protected void stop2() {
	    core.endDialog(234);
	  }
	}
