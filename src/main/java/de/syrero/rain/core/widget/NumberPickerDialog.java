/*
 * Alert dialog for picking an integer from s to end in multiples of step. On SDK 11 or later,
 * except on model V370, it fills the platform NumberPicker by reflection. Its positions 0..n-1 are
 * labelled with the numbers in values, and the title listener and getCurrent map each position
 * back through that array. Otherwise the package's own NumberPicker gets the range and step
 * directly, and its current value is used as is. Each change retitles the dialog through the
 * Formatter.
 */
package de.syrero.rain.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NumberPickerDialog extends AlertDialog {

    private boolean eleven = Util.getSdk() >= 11 && !Build.MODEL.equals("V370");
    private NumberPicker numberPicker;
    private View numberPicker11;

    /**
     * Platform path only: values[i] is the number at picker index i, and valuesS holds the same
     * numbers as labels.
     */
    int[] values;
    String[] valuesS;
    int step;
    Formatter formatter;

    /**
     * Callers that set their own buttons pass this instead of a Formatter; the title shows the plain number.
     */
    public interface OnNumberSetListener {
        void onNumberSet(int number);
    }

    public NumberPickerDialog(Context context, int start, int s, int end, int step, boolean clamp, OnNumberSetListener listener, String source) {
        this(context, start, s, end, step, clamp, (Formatter) String::valueOf, source);
    }

    public NumberPickerDialog(Context context, int start, int s, int end, int step, boolean clamp, Formatter formatterIn, String source) {
        super(context);

        // A lower bound above end collapses to end, so the range is never empty.
        if (s > end)
            s = end;

        // With clamp, a start below s becomes s; without clamp it becomes end; a start above end
        // becomes end. Example: s=0, end=100, start=-5 gives 0 with clamp and 100 without.
        if (clamp && start < s) {
            start = s;
        } else
            if (!clamp && start < s) {
                start = end;
            } else
                if (start > end) {
                    start = end;
                }

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            View view = factory.inflate(eleven ? R.layout.number_dialog_v11 : R.layout.number_dialog, null);
            setView(view);

            this.formatter = formatterIn;
            this.step = step;

            View picker = view.findViewById(R.id.picker);

            if (eleven) {
                try {
                    numberPicker11 = picker;

                    // Bounds in units of step by integer division: s=5, end=20, step=5 give min 1
                    // and max 4, so values is [5, 10, 15, 20].
                    int min = s / step;
                    int max = end / step;

                    values = new int[max - min + 1];
                    valuesS = new String[values.length];

                    // Index of start among the values, left at 0 (the lowest value) when no value
                    // equals start; start 15 in the example above selects index 2.
                    int selected = 0;

                    for (int next = max; next >= min; --next) {
                        int value = next * step;
                        values[next - min] = value;
                        valuesS[next - min] = value + "";

                        if (value == start) {
                            selected = next - min;
                        }
                    }

                    // The label array is wrapped in Object[] so the varargs invoke passes it as
                    // one argument rather than spreading its strings. The labels are set before
                    // the range grows to values.length - 1.
                    numberPicker11.getClass().getMethod("setDisplayedValues", String[].class).invoke(numberPicker11,
                            new Object[] { valuesS });
                    numberPicker11.getClass().getMethod("setMinValue", int.class)
                            .invoke(numberPicker11, Integer.valueOf(0));
                    numberPicker11.getClass().getMethod("setMaxValue", int.class)
                            .invoke(numberPicker11, Integer.valueOf(values.length - 1));
                    numberPicker11.getClass().getMethod("setValue", int.class)
                            .invoke(numberPicker11, Integer.valueOf(selected));

                    InvocationHandler invocationHandler = new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            // args[2] is newVal of onValueChange; it is an index, translated
                            // through values.
                            int newVal = (Integer) args[2];

                            setTitle(" " + formatter.toString(values[newVal]));

                            return null;
                        }
                    };

                    Class OnValueChangeListenerClass =
                            Class.forName("android.widget.NumberPicker$OnValueChangeListener");
                    Object proxy = Proxy.newProxyInstance(OnValueChangeListenerClass.getClassLoader(), new Class[] {
                            OnValueChangeListenerClass }, invocationHandler);

                    numberPicker11.getClass().getMethod("setOnValueChangedListener", OnValueChangeListenerClass)
                            .invoke(numberPicker11, proxy);
                }
                catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            else {
                numberPicker = (NumberPicker) picker;
                // The legacy picker takes the real bounds and step, so its current value is the
                // number itself.
                numberPicker.setRange(s, end, step);
                numberPicker.setCurrent(start);
                numberPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {

                    @Override
                    public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                        setTitle(" " + formatter.toString(newVal));
                    }
                });

                numberPicker.setSpeed(50);
            }

            // The initial title uses the adjusted start, without the leading space added on
            // changes.
            setTitle(formatter.toString(start));
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException(
                    "source " + source + " " + start + " " + s + " " + end + " " + step + " " + clamp, e);
        }
    }

    /**
     * The platform path reads the index and maps it through values; the legacy path returns the
     * picker's own value.
     */
    public int getCurrent() {
        if (eleven) {
            try {
                Method m = numberPicker11.getClass().getMethod("getValue");

                return values[(Integer) m.invoke(numberPicker11)];
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        else
            return numberPicker.getCurrent();
    }

    public static interface Formatter {
        public String toString(int value);
    }
}
