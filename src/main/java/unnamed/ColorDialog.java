/*
 * Shows RainAlarmFragment.NOTIFICATION_COLORS as single-choice swatches and stores the picked
 * colour in the IntegerDialogPreference. A tap records its index in chosen and closes the dialog
 * as a positive result. onDialogClosed then maps that index back to a colour and saves it.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.rain.core.config.RainAlarmFragment;

/**
 * Choice of the notification colour among the alarm editor's colours, shown as swatches.
 */
public class ColorDialog extends BasePreferenceDialogFragment {

    /**
     * Stays -1 until a swatch is tapped, and onDialogClosed saves nothing while it is negative.
     */
    public int chosen = -1;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final int[] colors = RainAlarmFragment.NOTIFICATION_COLORS;
        int current = ((IntegerDialogPreference) getPreference()).getValue();
        // Stays -1 when the stored colour is not in the list, so no swatch starts checked. If a
        // colour were listed twice, the last match would be the one checked.
        int checked = -1;
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == current) {
                checked = i;
            }
        }

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(builder.getContext(), R.layout.alarm_notification_color_spinner_dropdown_item) {
            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_notification_color_spinner_dropdown_item, parent, false);
                TextView tv = view.findViewById(R.id.color);
                tv.setBackgroundColor(colors[position]);
                // The label is drawn in the colour that RainAlarmFragment.getComplimentColor
                // derives from the swatch colour.
                tv.setTextColor(RainAlarmFragment.getComplimentColor(colors[position]));
                return view;
            }
        };

        builder.setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chosen = which;
                // Reporting BUTTON_POSITIVE before dismissing makes the close count as positive,
                // so onDialogClosed saves the tap.
                ColorDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // Removes the OK button, because a tap on a swatch already confirms the choice.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && chosen >= 0) {
            IntegerDialogPreference preference = (IntegerDialogPreference) getPreference();
            int value = RainAlarmFragment.NOTIFICATION_COLORS[chosen];
            // The change listener may veto the value, and only an accepted value is set and
            // persisted.
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
                preference.persistValue();
            }
        }
    }
}
