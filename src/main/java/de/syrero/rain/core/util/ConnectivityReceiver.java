/*
 * Reacts to network broadcasts. Once the attached NetworkInfo reports the network as available or
 * connected, it collects every widget whose last refresh stored state -1. It also adds the global
 * setup (-1) if its own state is -1 and its alarm preference is on. It then triggers one
 * Util.alternativeBroadcast for all the collected ids. With the "instances" preference off, all
 * widgets read the global preferences, so they are added all together or not at all.
 */
package de.syrero.rain.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import de.syrero.rain.core.RainAConstants;

import java.util.ArrayList;

public class ConnectivityReceiver extends BroadcastReceiver implements RainAConstants {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // Any NullPointerException in the body is caught and ignored, so the broadcast is dropped
        // without a refresh.
        try {
            // A null intent or a missing "networkInfo" extra leaves info null, and nothing
            // happens.
            NetworkInfo info = intent != null ? (NetworkInfo) intent.getParcelableExtra("networkInfo") : null;
            
            if (info != null && (info.isAvailable() || info.isConnected())) {
                SharedPreferences preferences = Util.getPreferences(context, -1);

                int[] widgetIds = WidgetUtil.getWidgetIds(context);

                ArrayList<Integer> affected = new ArrayList<Integer>(widgetIds.length);

                boolean instances = preferences.getBoolean("instances", false);

                for (int i = 0; i < widgetIds.length; i++) {
                    SharedPreferences preferences2;
                    if (instances) {
                        preferences2 = Util.getPreferences(context, widgetIds[i]);
                    } else {
                        preferences2 = preferences;
                    }

                    // A missing state also reads as -1, so a widget that never stored one is
                    // treated as lacking connectivity.
                    int state = preferences2.getInt("state", -1);

                    // -1: no connectivity at the last refresh
                    if (state == -1) {
                        affected.add(widgetIds[i]);
                    }

                }
                SharedPreferences preferences2 = Util.getPreferences(context, -1);
                int state = preferences2.getInt("state", -1);

                // The global setup is added only while its alarm preference is on, which defaults
                // to true.
                if (state == -1 && preferences2.getBoolean("alarm", true)) {
                    affected.add(-1);
                }
                
                if (affected.size() > 0) {
                    // Copies the boxed list into the int[] that alternativeBroadcast takes.
                    int[] array = new int[affected.size()];

                    for (int i = 0; i < affected.size(); i++) {
                        array[i] = affected.get(i);
                    }

                    Util.alternativeBroadcast(context, array, 2500, "ConnectivityReceiver");
                }
            }
                
        } catch (NullPointerException t) {
        }
    }
}
