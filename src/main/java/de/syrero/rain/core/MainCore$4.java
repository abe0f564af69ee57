/*
 * Handles loading messages and out-of-memory reports, keeping loadingCount, driving the progress
 * bar and choosing between the load-error dialog, releasing the wake lock and pausing or checking
 * the interstitial.
 */
package de.syrero.rain.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import de.syrero.rain.core.util.Util;

class MainCore$4 implements Handler.Callback {
	final MainCore mainCore;

	MainCore$4(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public boolean handleMessage(Message message) {
		int loadingCountL = mainCore.loadingCount.get();
		final Bundle data = message.getData();
		if (data != null && data.containsKey("maxLoading")) {
			// message.what is added to the shared count, so a message can raise or lower it.
			loadingCountL = mainCore.loadingCount.addAndGet(message.what);
			final int maxLoading = data.getInt("maxLoading");
			final int max = maxLoading == 0 ? 1 : maxLoading;
			// Progress climbs toward 10000 as the count falls: with maxLoading 4 and 1 still
			// loading, prog is 10000 - 10000 / 4 = 7500; a maxLoading of 0 is taken as 1 to avoid
			// dividing by zero.
			final int prog = 10000 - loadingCountL * 10000 / max;
			try {
				mainCore.progressBar.setProgress(prog);
			} catch (final ClassCastException e) {
				// ignored
			}

			// Once arg1 reaches arg2, dialog 8 is shown a single time; loadException stays set
			// until that dialog's retry clears it, so repeat messages do not show it again.
			if (message.arg1 >= message.arg2 && !mainCore.loadException) {
				mainCore.pauseInterstitial();
				mainCore.loadException = true;
				mainCore.showSingletonDialog(8);
				mainCore.releaseWakeLock();
			} else if (loadingCountL <= 0) {
				mainCore.releaseWakeLock();
				mainCore.checkInterstitial();
			} else {
				mainCore.pauseInterstitial();
			}
		} else if (data != null && data.containsKey("outOfMemory")) {
			mainCore.pauseInterstitial();

			// Animation is turned off, saved as "animate" and mapx paused before dialog 18 is
			// shown.
			if (mainCore.animationChecked) {
				mainCore.setAnimationChecked(false);

				mainCore.editor.putBoolean("animate",
						mainCore.animationChecked);
				Util.commit(mainCore.editor);

				if (mainCore.mapx != null) {
					mainCore.mapx.pause();
				}
			}
			mainCore.showSingletonDialog(18);
		}

		// The bar stays visible only while loads remain counted, also for messages with neither
		// key.
		if (loadingCountL > 0) {
			mainCore.progressBar.setVisibility(View.VISIBLE);
		} else {
			mainCore.progressBar.setVisibility(View.GONE);
		}

		return true;
	}
}
