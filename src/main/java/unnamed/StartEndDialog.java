/*
 * Edits a TimeDialogPreference that holds a minute of the day. The stored minutes are split into
 * hour and minute for a TimePicker, and a confirmed close joins them again. The picker follows the
 * device's 12- or 24-hour setting.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import de.syrero.android.core.config.TimeDialogPreference;

/**
 * Time choice for the start or end of an alarm's time window; the value is the minute of the day.
 */
public class StartEndDialog extends BasePreferenceDialogFragment {

    public TimePicker picker;

    @Override
    protected View onCreateDialogView(Context context) {
        int minutes = ((TimeDialogPreference) getPreference()).getValue();
        picker = new TimePicker(context);
        picker.setIs24HourView(DateFormat.is24HourFormat(context));
        // 390 minutes gives hour 6 and minute 30.
        picker.setHour(minutes / 60);
        picker.setMinute(minutes % 60);
        return picker;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            TimeDialogPreference preference = (TimeDialogPreference) getPreference();
            // 18:45 gives 18 * 60 + 45 = 1125, always within 0..1439.
            int value = picker.getHour() * 60 + picker.getMinute();
            // The value is set and persisted only if the change listener accepts it.
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
                preference.persistValue();
            }
        }
    }
}
