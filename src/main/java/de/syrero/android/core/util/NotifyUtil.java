package de.syrero.android.core.util;

import android.content.Context;

import unnamed.DeviceUtil;
import unnamed.StartupHelper;

/**
 * Notification channels: "-1_0" is the general channel, each alarm has "location_alarm_nr".
 */
public class NotifyUtil {

	public static final String GENERAL_CHANNEL = "-1_0";

	public static int getSdkVersion() {
		return DeviceUtil.getSdkVersion();
	}

	/** The channel of an alarm of a location, or the general channel for alarm "-1". */
	public static String getChannelId( Context context, String locationId, String alarmId ) {
		if ( "-1".equals( alarmId ) )
			return GENERAL_CHANNEL;
		return DeviceUtil.getAlarmName( context, alarmId, locationId );
	}

	/** Creates the channels when the general one is missing. */
	public static void ensureChannel( Context context ) {
		StartupHelper.ensureChannelOnOreo( context );
	}
}
