package de.syrero.rain.core;

import de.syrero.android.core.util.ParallelAsyncTask;

/**
 * Pauses the map and, for animated pictures, loads all steps, then waits for loading before
 * starting ShareTask with the recorded running state.
 */
class MainCore$ShareTaskPreparation extends ParallelAsyncTask<Void, Void, Boolean> {
	final MainCore core;

	boolean wasRunning = false;
	boolean animatedPicture = false;

	public MainCore$ShareTaskPreparation(MainCore c, boolean animatedPicture) {
		core = c;

		this.animatedPicture = animatedPicture;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		long start = System.currentTimeMillis();
		long now = start;

		if (core.mapx == null) {
			return false;
		}

		// wait up to 30 seconds for the map to finish loading; an interrupt ends the wait
		while (core.mapx != null && core.mapx.isLoading()
				&& now - start < 30000) {
			// now stays Long.MAX_VALUE only if the sleep is interrupted, which pushes now - start
			// past 30000.
			now = Long.MAX_VALUE;

			try {
				Thread.sleep(500);
				now = System.currentTimeMillis();
			} catch (InterruptedException e) {
			}
		}

		// Returns true even when the 30 s limit ended the wait while the map was still loading.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result == null || !result) {
			core.imain.afterShare();
			core.endDialog(434);
			core.showSingletonDialog(140);
			core.checkInterstitial();
		} else {
			core.shareTask = new MainCore$ShareTask(core, wasRunning, animatedPicture);
			core.shareTask.executeParallel();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		core.pauseInterstitial();

		if (core.mapx != null) {
			// Read on the UI thread and passed on to ShareTask, which restarts the map after the
			// capture.
			wasRunning = core.mapx.isRunning();

			if (wasRunning) {
				core.mapx.pause();
			}
		}

		core.imain.beforeShare();

		if (animatedPicture) {
			core.mapx.first();

			core.mapx.loadAll();
		}

		core.showSingletonDialog(434);
	}

	protected void stop2() {
		core.endDialog(434);

		core.checkInterstitial();
	}
}
