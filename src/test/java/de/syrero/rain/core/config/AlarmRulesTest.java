/*
 * Robolectric tests of the rules that the older alarm editor's dialogs enforce, plus two text
 * helpers. Each editor test puts values straight into the editor fragment's fields, opens a
 * numbered dialog through the RainAlarms host activity, dismisses or confirms it, and idles the
 * main looper so posted work runs before the corrected fields are read back. The last test calls
 * the sector formatter and the number picker dialog directly, with no activity.
 */
package de.syrero.rain.core.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import de.syrero.rain.core.R;
import de.syrero.rain.core.widget.NumberPickerDialog;

import java.util.Calendar;

/**
 * The rules of the older alarm editor's pickers: time windows, range ends, and the texts the
 * pickers and summaries show.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

    /**
     * Builds today's date at the given hour and minute with seconds and milliseconds cleared, so
     * two calls with the same arguments give equal times whenever the test runs.
     */
    static Calendar time(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * The editor lives in the right pane of the alarm list activity; the cast fails if that pane
     * holds a different fragment.
     */
    RainAlarmFragment editor(RainAlarms alarms) {
        return (RainAlarmFragment) alarms.getSupportFragmentManager().findFragmentById(R.id.alarms2_right);
    }

    @Test
    public void timeWindowEndsAreOrdered() {
        RainAlarms alarms = Robolectric.buildActivity(RainAlarms.class).setup().get();
        RainAlarmFragment editor = editor(alarms);

        // Start equal to end is an empty window; after dialog 3 closes, the end 8:00 has become
        // 7:00, which is 23 hours.
        editor.timeFrom = time(8, 0);
        editor.timeTo = time(8, 0);
        alarms.showDialog(3);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // an empty window becomes the whole day less one hour
        assertEquals(7, editor.timeTo.get(Calendar.HOUR_OF_DAY));

        editor.timeFrom = time(22, 0);
        editor.timeTo = time(6, 0);
        // Activity-managed dialogs are cached by id, so the dialog is removed first to be rebuilt
        // from the new times, 22:00 to 6:00; closing it swaps the ends to 6:00 and 22:00.
        alarms.removeDialog(3);
        alarms.showDialog(3);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(6, editor.timeFrom.get(Calendar.HOUR_OF_DAY));
        assertEquals(22, editor.timeTo.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void rangeEndsStayAboveTheirStarts() {
        RainAlarms alarms = Robolectric.buildActivity(RainAlarms.class).setup().get();
        RainAlarmFragment editor = editor(alarms);

        // End 50 lies below start 70; confirming dialog 7 moves the end to 80, ten above the
        // start.
        editor.strengthFrom = 70;
        editor.strengthTo = 50;
        alarms.showDialog(7);
        Dialog strength = ShadowDialog.getLatestDialog();
        ((NumberPickerDialog) strength).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(80, editor.strengthTo);

        // Same rule for the area: start 2.3 with end 1 comes back with end 4 after dialog 9 is
        // confirmed.
        editor.areaFrom = 2.3f;
        editor.areaTo = 1;
        alarms.showDialog(9);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4f, editor.areaTo, 0);
    }

    @Test
    public void pickerAndSummaryTexts() {
        Context context = RuntimeEnvironment.getApplication();
        // a sector over north is measured clockwise
        assertEquals(String.format(context.getString(R.string.config_sectorValue), 300, 30, 90), MapSectorCore.format(context, 300, 30));
        // Equal start and end angles give the full-circle text instead of a width.
        assertEquals(context.getString(R.string.config_sectorValueFull), MapSectorCore.format(context, 45, 45));

        // a start between the steps selects the smallest value
        NumberPickerDialog picker = new NumberPickerDialog(context, 35, 10, 50, 10, true, value -> value + " %", "test");
        assertEquals(10, picker.getCurrent());
        picker = new NumberPickerDialog(context, 30, 10, 50, 10, true, value -> value + " %", "test");
        assertEquals(30, picker.getCurrent());
        assertEquals("30 %", shadowOf(picker).getTitle().toString().trim());
    }
}
