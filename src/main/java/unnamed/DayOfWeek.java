/*
 * Edits an alarm's weekday mask in a multi-choice dialog of full weekday names, and shows the
 * stored mask as a summary of short names. The static helpers convert between the int mask and a
 * seven-slot boolean array. The dialog loads that array from the preference and lets the listener
 * flip slots. On a positive close it turns the array back into a mask, saves it and refreshes the
 * summary.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.syrero.android.core.config.IntegerDialogPreference;

import java.text.DateFormatSymbols;

/**
 * Choice of the weekdays on which an alarm may sound, stored as a mask: bit i stands for the
 * Calendar day i + 1 (bit 0 Sunday ... bit 6 Saturday), so 127 means every day.
 */
public class DayOfWeek extends BasePreferenceDialogFragment {

    public boolean[] checked;

    public static boolean[] parseDays(int mask) {
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++) {
            // Only bits 0 to 6 are read, so higher bits are dropped. For example, 65 = 1 + 64
            // gives Sunday and Saturday.
            days[i] = (mask & (1 << i)) != 0;
        }
        return days;
    }

    public static int toMask(boolean[] days) {
        int mask = 0;
        for (int i = 0; i < 7; i++) {
            if (days[i]) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * calendarDay is a Calendar.DAY_OF_WEEK value, Calendar.SUNDAY = 1.
     */
    public static boolean contains(boolean[] days, int calendarDay) {
        // Holds only for values 1 to 7; any other value is outside the array and throws
        // ArrayIndexOutOfBoundsException.
        return days[calendarDay - 1];
    }

    /**
     * The chosen days by their short names, e.g. "Mon, Tue".
     */
    public static void updateSummary(IntegerDialogPreference preference) {
        String[] names = new DateFormatSymbols().getShortWeekdays();
        boolean[] days = parseDays(preference.getValue());
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (days[i]) {
                // getShortWeekdays puts Sunday at index 1 and leaves index 0 empty, hence i + 1.
                summary.append(summary.length() > 0 ? ", " : "").append(names[i + 1]);
            }
        }
        // A mask of 0 gives an empty summary.
        preference.setSummary(summary);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        String[] names = new DateFormatSymbols().getWeekdays();
        String[] items = new String[7];
        // Skips the unused slot 0, so that item i lines up with mask bit i and item 0 is Sunday.
        System.arraycopy(names, 1, items, 0, 7);
        // setMultiChoiceItems shows this same array as the initial ticks, and the listener below
        // keeps it current for onDialogClosed.
        checked = parseDays(((IntegerDialogPreference) getPreference()).getValue());

        Bundle args = getArguments();
        // Expects the fragment to have arguments; the "icon" entry among them is optional.
        if (args.containsKey("icon")) {
            builder.setIcon(args.getInt("icon"));
        }
        builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            IntegerDialogPreference preference = (IntegerDialogPreference) getPreference();
            // Unticking every day stores 0.
            int value = toMask(checked);
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
                preference.persistValue();
                updateSummary(preference);
            }
        }
    }
}
