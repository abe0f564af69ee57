/*
 * Handler callback that stores the message's String payload as currentTime and redraws the title.
 */
package de.syrero.rain.core;

import android.os.Handler;
import android.os.Message;

class MainCore$5 implements Handler.Callback {
	final MainCore mainCore;

	MainCore$5(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public boolean handleMessage(Message msg) {
		// Holding currentTimeSync keeps the write and the title refresh atomic against other code
		// that holds this lock.
		synchronized (mainCore.currentTimeSync) {
			mainCore.currentTime = (String) msg.obj;
			mainCore.refreshTitleFull();
		}
		return true;
	}
}
