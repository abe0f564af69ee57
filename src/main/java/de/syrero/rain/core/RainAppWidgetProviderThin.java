/*
 * A widget provider variant: on SDK 31 and above, when no widget ids remain, it stops all alarms
 * and drops each broadcast. Otherwise it behaves exactly like RainAppWidgetProvider.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.Intent;

import unnamed.AlarmScheduler;
import unnamed.AppConstants;
import unnamed.DeviceUtil;

public class RainAppWidgetProviderThin extends RainAppWidgetProvider implements AppConstants {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AlarmScheduler.getWidgetIds(context).length == 0 && DeviceUtil.getSdkVersion() >= 31) {
            AlarmScheduler.stopAlarms(context);
        } else {
            super.onReceive(context, intent);
        }
    }
}
