/*
 * Retargets every received broadcast intent to SWService and starts that service with it.
 */
package de.syrero.rain.core.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SWReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, SWService.class);
		context.startService(intent);
	}
}
