package de.syrero.rain.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picker of the number dialogs' layouts for systems without the platform picker, here on the
 * platform picker: values from a start in steps, a change listener, and the repeat speed while a
 * button is held.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private int start;
    private int step = 1;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int start, int end, int step) {
        this.start = start;
        this.step = step;
        String[] values = new String[(end - start) / step + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.toString(start + i * step);
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(values.length - 1);
        setDisplayedValues(values);
    }

    public void setCurrent(int value) {
        setValue((value - start) / step);
    }

    public int getCurrent() {
        return start + getValue() * step;
    }

    public void setOnChangeListener(final OnChangedListener listener) {
        setOnValueChangedListener((picker, oldVal, newVal) -> listener.onChanged(this, start + oldVal * step, start + newVal * step));
    }

    public void setSpeed(long millis) {
        setOnLongPressUpdateInterval(millis);
    }
}
