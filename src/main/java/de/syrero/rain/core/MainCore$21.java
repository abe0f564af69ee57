/*
 * Service connection whose callbacks both do nothing; it gives a bind call a connection object
 * without reacting to connect or disconnect.
 */
package de.syrero.rain.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class MainCore$21 implements ServiceConnection {
	final MainCore mainCore;

	MainCore$21(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// Do nothing
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		// Do nothing
	}
}
