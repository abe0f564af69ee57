package de.syrero.android.core.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.syrero.rain.core.util.Utils;

import unnamed.DeviceUtil;

/**
 * Notification channels: "-1_0" is the general channel, each alarm has "location_alarm_nr".
 */
public class NotifyUtil {

	public static final String GENERAL_CHANNEL = "-1_0";

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** The channel of an alarm of a location, or the general channel for alarm "-1". */
	public static String getChannelId( Context context, String locationId, String alarmId ) {
		if ( "-1".equals( alarmId ) )
			return GENERAL_CHANNEL;
		return DeviceUtil.getAlarmName( context, alarmId, locationId );
	}

	/** Creates the channels when the general one is missing. */
	public static void ensureChannel( Context context ) {
		if ( getSdkVersion() >= 26 ) {
			NotificationManager manager = context.getSystemService( NotificationManager.class );
			NotificationChannel channel = manager.getNotificationChannel( GENERAL_CHANNEL );
			if ( channel == null )
				Utils.createNotificationChannels( context );
		}
	}
}
