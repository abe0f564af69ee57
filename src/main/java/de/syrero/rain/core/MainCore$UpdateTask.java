package de.syrero.rain.core;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.smartwatch.SWService;
import de.syrero.rain.core.util.Updater;
import de.syrero.rain.core.util.Util;

/**
 * Runs Updater.doUpdate off the UI thread while dialog 334 is shown. The first int[] must hold at
 * least two values, passed as the two int arguments.
 */
class MainCore$UpdateTask extends ParallelAsyncTask<int[], Void, Void> {

	final MainCore core;

	MainCore$UpdateTask(MainCore c) {
		core = c;
	}

	@Override
	protected Void doInBackground(int[]... major) {
		Util.prepareCatcher(core.main);

		Updater.doUpdate(core.main, major[0][0], major[0][1]);


		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		core.endDialog(334);

		if (SWService.hasSmartWatch2(core.main)) {
			core.checkSmartWatch2Update();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		core.showSingletonDialog(334);
	}
}
