/*
 * Runnable that only releases MainCore's wake lock.
 */
package de.syrero.rain.core;

class MainCore$6 implements Runnable {
	final MainCore mainCore;

	MainCore$6(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void run() {
		mainCore.releaseWakeLock();
	}
}
