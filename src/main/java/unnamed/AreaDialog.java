/*
 * Shows a number picker whose 201 steps map index i to i/2 percent. It loads the preference's
 * float into the picker when opened and writes the chosen step back on OK.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import de.syrero.rain.core.config.FloatDialogPreference;

import java.text.DecimalFormat;

/**
 * Choice of the least rain area, in percent from 0 to 100 in steps of 0.5, for a
 * FloatDialogPreference.
 */
public class AreaDialog extends BasePreferenceDialogFragment {

    public NumberPicker picker;

    @Override
    protected View onCreateDialogView(Context context) {
        DecimalFormat format = new DecimalFormat("0.#");
        // Index i shows i/2; for example, index 25 shows "12.5 %".
        String[] shown = new String[201];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = format.format(i / 2f) + " %";
        }

        picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(shown.length - 1);
        picker.setDisplayedValues(shown);
        // Doubling and rounding snaps to the nearest step, so 37.3 becomes index 75 (37.5 %);
        // clamping puts out-of-range values at an end.
        picker.setValue(Math.max(0, Math.min(200, Math.round(((FloatDialogPreference) getPreference()).getValue() * 2))));
        return picker;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            FloatDialogPreference preference = (FloatDialogPreference) getPreference();
            float value = picker.getValue() / 2f;
            // If the change listener rejects the value, the stored value stays as it was.
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
                preference.persistValue();
            }
        }
    }
}
