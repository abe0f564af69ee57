/*
 * Click handler for the alarm-on choice list. It turns the alarm on and clears both stored
 * timestamps. For choices 1 to 4 it saves an alarmsEnabledTime, then commits, calls enable, ends
 * dialog 25 and logs the choice.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.Util;

import java.util.Calendar;

class MainCore$59 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$59(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		mainCore.setAlarmChecked(true);
		mainCore.editor.putBoolean("alarm", true);
		mainCore.editor.remove("alarmsEnabledTime");
		mainCore.editor.remove("alarmsDisabledTime");
		// Choice 0 stores no time. Any index above 4 stores the current time unchanged.
		if (which != 0) {
			Calendar calendar = Calendar.getInstance();
			if (which == 1) {
				// Fields 3 and 7 are WEEK_OF_YEAR and DAY_OF_WEEK, so this lands on the first day
				// of next week. Fields 11 to 14 then zero the clock to midnight.
				calendar.add(3, 1);
				calendar.set(7, calendar.getFirstDayOfWeek());
				calendar.set(11, 0);
				calendar.set(12, 0);
				calendar.set(13, 0);
				calendar.set(14, 0);
			} else if (which == 2) {
				// Field 5 is DATE, so this gives tomorrow at 00:00:00.000.
				calendar.add(5, 1);
				calendar.set(11, 0);
				calendar.set(12, 0);
				calendar.set(13, 0);
				calendar.set(14, 0);
			} else if (which == 3) {
				// Field 10 is HOUR: choice 3 is now plus 8 hours, for example 14:30 becomes 22:30.
				calendar.add(10, 8);
			} else if (which == 4) {
				calendar.add(10, 2);
			}
			mainCore.editor.putLong("alarmsEnabledTime", calendar.getTimeInMillis());
		}
		Util.commit(mainCore.editor);
		mainCore.enable();
		mainCore.endDialog(25);
		AnalyticsUtil.trackEvent("Dialog", String.format("Alarm on setting: %d", new Object[]{Integer.valueOf(which)}),
				mainCore.trackingEnabled, mainCore.main);
	}
}
