package de.syrero.rain.core;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.Util;

	class MainCore$LoadCache extends ParallelAsyncTask<Void, Void, Void> {

	  final MainCore core;

	  MainCore$LoadCache(MainCore core) {
	    this.core = core;
	  }

	  @Override
	  protected Void doInBackground(Void... params) {
	    Util.prepareCatcher(core.main);

	    // Both calls are made only for their setup work; return values are ignored.
	    Util.getProviders(core.main, false);
	    /*
	     * Initialise the cached loader in the background.
	     */
	    CachedLoader.getInstance(core.main);
	    return null;
	  }
	}
