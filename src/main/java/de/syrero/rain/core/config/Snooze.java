/*
 * Shows a snooze chooser each time the activity resumes. A choice turns the alarm preference off,
 * records when alarms should come back, and cancels and optionally reschedules the alarm. onCreate
 * picks which preferences to edit from the widgetId and locationId extras. The dialog's listeners
 * write those preferences, call disable and then enable, and finish the activity.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.util.AnalyticsUtil;
import de.syrero.rain.core.util.CloseNotis;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WidgetUtil;

import java.util.Calendar;

import unnamed.LocationHelper;

/**
 * Lets the user snooze alarms for a chosen time frame.
 */
public class Snooze extends Activity implements RainAConstants {

	/**
	 * Stays -1 unless the launching intent carries a widgetId extra; -1 is also the id passed to
	 * Util.getPreferences for the global preferences.
	 */
	private int widgetId = -1;

	/**
	 * The newer code's location of the alarm (a "locationId" extra), whose preferences and alarms
	 * the snooze acts on; null for the main one and the older code.
	 */
	private String locationId;

	SharedPreferences preferences;
	SharedPreferences globalPreferences;

	/**
	 * Calls RainAppWidgetProvider.disable only in the global case (widgetId -1), and only when no
	 * widget ids exist or per-instance settings are on; otherwise it does nothing.
	 */
	protected void disable() {
		if (widgetId == -1)
			if (WidgetUtil.getWidgetIds(this).length == 0
			|| globalPreferences
					.getBoolean("instances", false)) {

				RainAppWidgetProvider.disable(this, -1);
			}

	}

	/**
	 * Uses the same guard as disable; timeShift is the delay in milliseconds from now, and the
	 * widgetId passed along is always -1 inside the guard.
	 */
	protected void enable(long timeShift) {

		if (widgetId == -1)
			if (WidgetUtil.getWidgetIds(this).length == 0
			|| globalPreferences
					.getBoolean("instances", false)) {

				Util.alternativeBroadcast(this, widgetId, timeShift,
						"Snooze.enable.timeShift");
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.hasExtra("widgetId"))
			widgetId = intent.getIntExtra("widgetId", widgetId);
		locationId = intent.getStringExtra("locationId");

		setResult(RESULT_CANCELED);

		globalPreferences = Util.getPreferences(this, -1);
		// Per-widget preferences apply only when the global "instances" flag is on; a location id
		// then overrides either choice.
		preferences = globalPreferences.getBoolean("instances",
				false) ? Util.getPreferences(this, widgetId) : globalPreferences;
		if (locationId != null)
			preferences = LocationHelper.getPreferences(this, locationId);

		// Hardware volume keys adjust the stream stored for this alarm, which is the notification
		// stream by default.
		setVolumeControlStream(preferences.getInt("volumeStream",
				AudioManager.STREAM_NOTIFICATION));

		AnalyticsUtil.trackScreenView(globalPreferences.getBoolean(
				"googleAnalytics", false), this, "Snooze Screen");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] options = {
					getText(R.string.main_alarmsTwoHours).toString(),
					getText(R.string.main_alarmsEightHours).toString(),
					getText(R.string.main_alarmsToday).toString(),
					getText(R.string.main_alarmsWeek).toString(),
					getText(R.string.main_alarmsFully2).toString() };
			builder.setTitle(R.string.main_snooze)
					.setItems(options, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							SharedPreferences.Editor editor = preferences
									.edit();
							// The alarm is switched off and both stored times cleared first, so
							// option 4 leaves no end time at all.
							editor.putBoolean("alarm", false);
							editor.remove("alarmsEnabledTime");
							editor.remove("alarmsDisabledTime");

							long diff = 0;

							if (item != 4) {
								Calendar calendar = Calendar.getInstance();

								// A Wednesday becomes next week's Wednesday, then that week's
								// locale-dependent first day at 00:00:00.000.
								if (item == 3) {
									calendar.add(Calendar.WEEK_OF_YEAR,
											1); // add 1 week
									calendar.set(Calendar.DAY_OF_WEEK,
											calendar.getFirstDayOfWeek());
									calendar.set(Calendar.HOUR_OF_DAY, 0); // set
																			// to
																			// 0
																			// o'clock
									calendar.set(Calendar.MINUTE, 0);
									calendar.set(Calendar.SECOND, 0);
									calendar.set(Calendar.MILLISECOND, 0);
								} else if (item == 2) {
									calendar.add(Calendar.DAY_OF_MONTH,
											1); // add 1 day
									calendar.set(Calendar.HOUR_OF_DAY, 0); // set
																			// to
																			// 0
																			// o'clock
									calendar.set(Calendar.MINUTE, 0);
									calendar.set(Calendar.SECOND, 0);

									calendar.set(Calendar.MILLISECOND, 0);
								} else if (item == 1)
									calendar.add(Calendar.HOUR, 8); // add 8
																	// hours
								else if (item == 0)
									calendar.add(Calendar.HOUR, 2); // add 2
																	// hours

								// schedule alarm timing
								long newTime = calendar.getTimeInMillis();
								// Example: choosing two hours at 14:00 stores 16:00, giving a diff
								// of about 7,200,000 ms.
								editor.putLong("alarmsDisabledTime",
										newTime);
								diff = newTime - System.currentTimeMillis();
							}

							// Committed first so the switch-off and end time are stored before any
							// alarm is cancelled or rescheduled.
							Util.commit(editor);

							disable();

							// Only a positive delay reschedules; option 4 (diff 0) cancels without
							// rescheduling.
							if (diff > 0)
								enable(diff);

							// Removing the managed dialog makes the next showDialog(1) build a
							// fresh one instead of reusing this instance.
							removeDialog(1);
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(1);
							finish();
						}
					}).setIcon(R.drawable.alarm_zzz_normal);
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume clears notifications for this widget or location and shows the chooser
		// again.
		new CloseNotis(this, widgetId, locationId).executeParallel();

		showDialog(1);
	}
}
