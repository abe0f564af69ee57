/*
 * Checks, in the background, each location that has at least one alarm and adds one diagnosis
 * entry for each location with a problem. The three checks run in order and the first match
 * decides the entry: alarm switch off, no alarm enabled, or alarm mode 1 with no rain result
 * stored for a day. Only the switched-off case carries a fix to run. The result is a success only
 * when no entry was added.
 */
package de.syrero.rain.core;

import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import de.syrero.rain.core.util.AlarmDatabase;

import java.util.LinkedList;
import java.util.List;

import unnamed.AlarmState;
import unnamed.DiagnosisEntry;
import unnamed.DiagnosisResult;
import unnamed.DiagnosisTask;
import unnamed.ErrorInfo;
import unnamed.LocationHelper;
import unnamed.ResultCallback;

/**
 * The alarm item of the diagnosis. For each location that has alarms: switched off (fix: switch
 * on for good), no alarm enabled, or alarms on but no rain result received for a day.
 */
public class AlarmDiagnosisTask extends DiagnosisTask {

	HelpDiagnose activity;

	public AlarmDiagnosisTask(HelpDiagnose activity, ImageView icon, TextView description, Handler handler,
	                          ResultCallback callback, Runnable done) {
		super(icon, description, handler, callback, done);
		this.activity = activity;
	}

	@Override
	public DiagnosisResult doInBackground(Void... params) {
		boolean success = true;
		List<DiagnosisEntry> entries = new LinkedList<>();

		for (final String id : LocationHelper.getLocationIds(activity)) {
			AlarmDatabase.Alarm[] alarms = new AlarmDatabase(activity, id).getAlarms();
			if (alarms.length == 0) {
				continue;
			}
			String name = LocationHelper.getName(activity, id);
			final SharedPreferences preferences = LocationHelper.getPreferences(activity, id);
			boolean enabled = false;
			for (AlarmDatabase.Alarm alarm : alarms) {
				enabled = enabled || alarm.enabled;
			}

			// A location with no stored "alarm" preference counts as switched on.
			if (!preferences.getBoolean("alarm", true)) {
				success = false;
				entries.add(new ErrorInfo("off " + id,
						String.format(activity.getString(R.string.diagnose_alarm_off_error), name),
						new Runnable() {
							@Override
							public void run() {
								// The fix turns the switch back on, drops the stored enable and
								// disable times, and has AlarmState recompute the location with
								// this origin.
								preferences.edit().putBoolean("alarm", true)
										.remove("alarmsEnabledTime").remove("alarmsDisabledTime").apply();
								AlarmState.update(activity, id, "HelpDiagnose.alarm");
							}
						}));
			} else if (!enabled) {
				success = false;
				entries.add(new ErrorInfo("enabled " + id,
						String.format(activity.getString(R.string.diagnose_alarm_enabled_error), name),
						activity.getString(R.string.diagnose_alarm_enabled_resolve)));
			} else if (AlarmState.getMode(activity, id) == 1
					&& System.currentTimeMillis() - preferences.getLong("time", -1) >= 86400000L) {
				// alarms on, but no rain result within one day
				success = false;
				// A location with no stored "time" reads -1, so the gap is about the current time
				// and the location is reported; for example, a result stored 25 hours ago gives
				// 90000000 ms, over the 86400000 ms limit.
				entries.add(new ErrorInfo("received " + id,
						String.format(activity.getString(R.string.diagnose_alarm_received_error), name),
						activity.getString(R.string.diagnose_alarm_received_resolve)));
			}
		}

		return new DiagnosisResult(success, entries);
	}
}
