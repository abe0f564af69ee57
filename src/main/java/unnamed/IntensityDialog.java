package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import de.syrero.android.core.config.IntegerDialogPreference;

/**
 * Number choice for an IntegerDialogPreference. The arguments give the shown values ("start" to
 * "end" in "step"s) and the "divisor" from shown to stored value: divisor 5 stores a shown 30 as
 * 6, divisor 0.1 stores a shown 3 as 30.
 */
public class IntensityDialog extends BasePreferenceDialogFragment {

    public NumberPicker picker;

    public int start;
    public int step;
    public double divisor;

    @Override
    protected View onCreateDialogView(Context context) {
        Bundle args = getArguments();
        start = args.getInt("start");
        step = args.getInt("step", 1);
        divisor = args.getDouble("divisor", 1);

        String[] shown = new String[(args.getInt("end") - start) / step + 1];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = Integer.toString(start + i * step);
        }

        picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(shown.length - 1);
        picker.setDisplayedValues(shown);

        int index = (int) Math.round((((IntegerDialogPreference) getPreference()).getValue() * divisor - start) / step);
        picker.setValue(Math.max(0, Math.min(shown.length - 1, index)));
        return picker;
    }

    /**
     * The stored value for a picker position: position 4 of 10, 20, ... with divisor 5 gives 10.
     */
    public int toValue(int index) {
        return (int) Math.round((start + index * step) / divisor);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            IntegerDialogPreference preference = (IntegerDialogPreference) getPreference();
            int value = toValue(picker.getValue());
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
                preference.persistValue();
            }
        }
    }
}
