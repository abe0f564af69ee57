package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import java.util.Calendar;

/**
 * Snoozes all alarms of a location while they are on, or wakes them while they are off: for two
 * or eight hours, until tomorrow, for a week, or for good. The switch is the location's "alarm"
 * value; "alarmsDisabledTime" or "alarmsEnabledTime" holds the end of a timed change.
 */
public class AlarmDialogFragment extends BasePreferenceDialogFragment {

    public int chosen = -1;

    /**
     * The end of a timed change chosen at now; -1 for "for good" (item 4).
     */
    public static long getEndTime(int item, Calendar now) {
        Calendar calendar = (Calendar) now.clone();
        if (item == 0) {
            calendar.add(Calendar.HOUR, 2);
        } else if (item == 1) {
            calendar.add(Calendar.HOUR, 8);
        } else if (item == 2) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else if (item == 3) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        } else {
            return -1;
        }
        return calendar.getTimeInMillis();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        Context context = builder.getContext();
        String[] items = { context.getString(R.string.main_alarmsTwoHours), context.getString(R.string.main_alarmsEightHours),
                context.getString(R.string.main_alarmsToday), context.getString(R.string.main_alarmsWeek), context.getString(R.string.main_alarmsFully2) };
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosen = which;
                AlarmDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && chosen >= 0) {
            Preference preference = getPreference();
            SharedPreferences prefs = preference.getSharedPreferences();
            boolean alarm = !prefs.getBoolean("alarm", true);
            if (preference.callChangeListener(alarm)) {
                long end = getEndTime(chosen, Calendar.getInstance());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("alarm", alarm);
                editor.remove("alarmsEnabledTime");
                editor.remove("alarmsDisabledTime");
                if (end != -1) {
                    editor.putLong(alarm ? "alarmsEnabledTime" : "alarmsDisabledTime", end);
                }
                editor.apply();
                AlarmState.update(getContext(), getArguments().getString("locationId"), "AlarmDialogFragment");
            }
        }
    }
}
