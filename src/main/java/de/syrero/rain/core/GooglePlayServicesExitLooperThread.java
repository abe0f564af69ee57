/*
 * Acts as a watchdog for a fused-location lookup. After 225 s when firstLocation is set, otherwise
 * 45 s, it stops the GooglePlayServicesLocationListener and quits the looper unless the shared
 * sync flag is already set.
 */
package de.syrero.rain.core;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

class GooglePlayServicesExitLooperThread extends Thread {

	private GooglePlayServicesLocationListener locationListener;
	private Looper looper;
	private boolean firstLocation;
	private AtomicBoolean sync;
	final LocationService service;

	public GooglePlayServicesExitLooperThread(LocationService service,
			final GooglePlayServicesLocationListener locationListener, final Looper looper,
			final boolean firstLocation, final AtomicBoolean sync) {
		super();

		this.service = service;
		this.locationListener = locationListener;
		this.looper = looper;
		this.firstLocation = firstLocation;
		this.sync = sync;
	}

	@Override
	public void run() {
		long timeout;

		if (firstLocation)
			timeout = 225000;
		else
			timeout = 45000;

		try {
			// The lookup thread interrupts this sleep once it is done; the listener is still
			// stopped afterwards, and stop() ignores a repeated call.
			sleep(timeout);
		} catch (final InterruptedException e) {
		}

		locationListener.stop();

		synchronized (sync) {
			if (!sync.get()) {
				try {
					looper.quit();
				} catch (Throwable e) {
				}

				sync.set(true);
			}
		}
	}
}
