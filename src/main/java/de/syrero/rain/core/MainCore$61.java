/*
 * Click handler for the alarm-off choice list. It turns the alarm off and clears both timestamps.
 * Except for choice 4, it stores an alarmsDisabledTime, disables, and schedules enable after the
 * remaining delay.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;

import java.util.Calendar;

class MainCore$61 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$61(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Stays 0 for choice 4, so no re-enable is scheduled.
		long timeAlarm = 0;
		mainCore.setAlarmChecked(false);
		mainCore.editor.putBoolean("alarm", false);
		mainCore.editor.remove("alarmsEnabledTime");
		mainCore.editor.remove("alarmsDisabledTime");
		if (which != 4) {
			Calendar calendar = Calendar.getInstance();
			// The choice order is reversed from the alarm-on list: 3 is next week's first day, 2
			// is next midnight, 1 is plus 8 hours and 0 is plus 2 hours.
			if (which == 3) {
				calendar.add(3, 1);
				calendar.set(7, calendar.getFirstDayOfWeek());
				calendar.set(11, 0);
				calendar.set(12, 0);
				calendar.set(13, 0);
				calendar.set(14, 0);
			} else if (which == 2) {
				calendar.add(5, 1);
				calendar.set(11, 0);
				calendar.set(12, 0);
				calendar.set(13, 0);
				calendar.set(14, 0);
			} else if (which == 1) {
				calendar.add(10, 8);
			} else if (which == 0) {
				calendar.add(10, 2);
			}
			timeAlarm = calendar.getTimeInMillis();
			mainCore.editor.putLong("alarmsDisabledTime", timeAlarm);
			// Turns the absolute time into a delay from now; choice 0 gives about 7,200,000 ms.
			// Any index above 4 leaves the calendar at roughly now, so the delay is zero or less
			// and enable is skipped.
			timeAlarm -= System.currentTimeMillis();
		}
		Util.commit(mainCore.editor);
		mainCore.disable();
		if (timeAlarm > 0) {
			mainCore.enable(timeAlarm);
		}
		mainCore.endDialog(26);
		AnalyticsUtil.trackEvent("Dialog", String.format("Alarm off setting: %d", new Object[]{Integer.valueOf(which)}),
				mainCore.trackingEnabled, mainCore.main);
	}
}
