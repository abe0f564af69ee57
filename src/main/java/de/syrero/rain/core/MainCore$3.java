/*
 * Handles a location message: when initLocation succeeds it recentres the map, first clearing the
 * centred flag if the view sat exactly on the stored centre.
 */
package de.syrero.rain.core;

import android.os.Handler;
import android.os.Message;

class MainCore$3 implements Handler.Callback {
	final MainCore mainCore;

	MainCore$3(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public boolean handleMessage(final Message message) {
		boolean scollCentered = false;
		synchronized (mainCore.centeredLock) {
			double[] ncenter = mainCore.imain.getCenter();
			// Both coordinates must match exactly; a null stored centre or null view centre counts
			// as not centred.
			scollCentered = mainCore.center != null && ncenter != null
					&& mainCore.center[0] == ncenter[0]
					&& mainCore.center[1] == ncenter[1];
		}

		if (mainCore.initLocation()) {
			if (scollCentered) {
				mainCore.setCentered(false);
			}

			mainCore.center(true);
		}

		return true;
	}
}
