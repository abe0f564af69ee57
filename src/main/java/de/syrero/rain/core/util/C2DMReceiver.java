/*
 * Receives broadcasts and does nothing: onReceive has an empty body, so every intent delivered
 * here is dropped.
 */
package de.syrero.rain.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
