/*
 * Alert dialog for picking a number with one decimal place, using one picker for the whole part
 * and one for tenths. On SDK 11 or later, except on model V370, it drives the platform
 * NumberPicker only through reflection and Proxy listeners; otherwise it uses the NumberPicker
 * class of this package. Both paths share the end and atEnd fields. While the whole part sits at
 * end, the tenths picker is limited to 0, so the value cannot pass end. Every change retitles the
 * dialog with the Formatter applied to whole plus tenths over ten, and getCurrent combines the
 * pickers the same way.
 */
package de.syrero.rain.core.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.syrero.mutil.MMath;
import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.DecimalFormatSymbols;

public class FloatPickerDialog extends AlertDialog {

    /**
     * Selects the reflective platform-picker path: true on SDK 11 or later unless Build.MODEL
     * equals V370.
     */
    private boolean eleven = Util.getSdk() >= 11 && !Build.MODEL.equals("V370");
    /**
     * Platform pickers for the whole part and the tenths, typed as View and reached only by
     * reflection.
     */
    View numberPicker_11;
    View numberPicker2_11;
    /**
     * Legacy pickers for the whole part and the tenths; only this pair is set when eleven is
     * false.
     */
    NumberPicker numberPicker;
    NumberPicker numberPicker2;
    int end;
    /**
     * True while the whole part equals end; the listeners change it together with the tenths
     * range, which is 0..0 while it holds and 0..9 otherwise.
     */
    boolean atEnd = false;
    Formatter formatter;

    /**
     * Callers that set their own buttons pass this instead of a Formatter; the title shows the plain number.
     */
    public interface OnNumberSetListener {
        void onNumberSet(float number);
    }

    public FloatPickerDialog(Context context, float start, int s, int end, boolean clamp, OnNumberSetListener listener) {
        this(context, start, s, end, clamp, (Formatter) String::valueOf);
    }

    /**
     * Expects s <= end. start is moved into range before the pickers are built, and the whole-part
     * picker spans s..end in steps of one.
     */
    public FloatPickerDialog(Context context, float start, int s, int end, boolean clamp, Formatter formatterIn) {
        super(context);

        // With clamp, a start below s becomes s. Without clamp, a start below s becomes end, and
        // under either setting a start above end becomes end. Example: s=0, end=10, start=-2 gives
        // 10 without clamp and 0 with it; start=12 gives 10.
        if (clamp && start < s) {
            start = s;
        } else if (!clamp && start < s || start > end) {
            start = end;
        }

        this.end = end;

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(eleven ? R.layout.float_dialog_v11 : R.layout.float_dialog, null);
        setView(view);

        formatter = formatterIn;

        // Truncation decides this: a start of 10.0 with end 10 begins at the end, so the tenths
        // picker is later capped at 0.
        if ((int) start == end) {
            atEnd = true;
        }

        if (eleven) {
            try {
                numberPicker_11 = view.findViewById(R.id.picker);

                // Setters are looked up by name on the runtime class and invoked with boxed ints;
                // any failure in this block ends as an IllegalStateException.
                numberPicker_11.getClass().getMethod("setMinValue", int.class).invoke(numberPicker_11, Integer.valueOf(s));
                numberPicker_11.getClass().getMethod("setMaxValue", int.class).invoke(numberPicker_11, Integer.valueOf(end));
                numberPicker_11.getClass().getMethod("setValue", int.class).invoke(numberPicker_11, Integer.valueOf((int) start));

                InvocationHandler invocationHandler = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                    throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
                    {
                        // args[2] is newVal of onValueChange(picker, oldVal, newVal). The proxy
                        // implements only that single-method interface, so method is not checked.
                        int newVal = (Integer) args[2];
                        // Entering end caps the tenths at 0, and leaving end restores 0..9; the
                        // atEnd guard calls setMaxValue only when the state changes. Example: with
                        // end=10, moving from 9 to 10 caps the tenths, and moving back reopens
                        // them.
                        if (!atEnd && newVal == FloatPickerDialog.this.end) {
                            atEnd = true;

                            numberPicker2_11.getClass().getMethod("setMaxValue", int.class).invoke(numberPicker2_11,
                                    Integer.valueOf(0));
                        } else if (atEnd && newVal != FloatPickerDialog.this.end) {
                            atEnd = false;

                            numberPicker2_11.getClass().getMethod("setMaxValue", int.class).invoke(numberPicker2_11,
                                    Integer.valueOf(9));
                        }

                        // Reads the tenths from the other picker so the title covers both; whole 4
                        // with tenths 5 gives formatter input 4.5.
                        setTitle(" " + formatter.toString(newVal + getValue(numberPicker2_11) / 10.0f));

                        return null;
                    }
                };

                // The listener interface is loaded by name and implemented with a dynamic Proxy,
                // so no platform picker type is referenced directly.
                Class OnValueChangeListenerClass = Class.forName("android.widget.NumberPicker$OnValueChangeListener");
                Object proxy = Proxy.newProxyInstance(OnValueChangeListenerClass
                        .getClassLoader(), new Class[] { OnValueChangeListenerClass }, invocationHandler);

                numberPicker_11.getClass().getMethod("setOnValueChangedListener", OnValueChangeListenerClass)
                .invoke(numberPicker_11, proxy);

                // The first listener reads this field, so it must be set before any whole-part
                // change is delivered.
                numberPicker2_11 = view.findViewById(R.id.picker2);

                numberPicker2_11.getClass().getMethod("setMinValue", int.class).invoke(numberPicker2_11,
                        Integer.valueOf(0));
                numberPicker2_11.getClass().getMethod("setMaxValue", int.class).invoke(numberPicker2_11,
                        Integer.valueOf(9));
                // The starting tenths digit is the fractional part times ten, passed through
                // MMath.round; for start 3.7 that product is about 7.
                numberPicker2_11.getClass().getMethod("setValue", int.class).invoke(numberPicker2_11,
                        Integer.valueOf(MMath.round((start - (int) start) * 10)));

                InvocationHandler invocationHandler2 = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        int newVal = (Integer) args[2];

                        // Gives the same sum as the whole-part listener, seen from the tenths
                        // side.
                        setTitle(" " + formatter.toString(newVal / 10.0f + getValue(numberPicker_11)));

                        return null;
                    }
                };

                Object proxy2 = Proxy.newProxyInstance(OnValueChangeListenerClass.getClassLoader(), new Class[] {
                OnValueChangeListenerClass }, invocationHandler2);

                numberPicker2_11.getClass().getMethod("setOnValueChangedListener", OnValueChangeListenerClass)
                .invoke(numberPicker2_11, proxy2);

                // Applies the end cap when start already sits at end, because no listener call has
                // set it yet.
                if (atEnd) {
                    numberPicker2_11.getClass().getMethod("setMaxValue", int.class).invoke(numberPicker2_11,
                            Integer.valueOf(0));
                }

            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        else {
            numberPicker = view.findViewById(R.id.picker);
            // Legacy whole-part picker: s to end, step 1, starting at the truncated start.
            numberPicker.setRange(s, end, 1);
            numberPicker.setCurrent((int) start);
            numberPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {

                @Override
                public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                    // Same end handling as the platform path, using setRange(0, 0, 1) to cap the
                    // tenths and setRange(0, 9, 1) to reopen them.
                    if (!atEnd && newVal == FloatPickerDialog.this.end) {
                        atEnd = true;

                        numberPicker2.setRange(0, 0, 1);
                    } else
                        if (atEnd && newVal != FloatPickerDialog.this.end) {
                            atEnd = false;

                            numberPicker2.setRange(0, 9, 1);
                        }

                    setTitle(" " + formatter.toString(newVal + numberPicker2.getCurrent() / 10.0f));
                }
            });
            numberPicker2 = view.findViewById(R.id.picker2);
            numberPicker2.setRange(0, 9, 1);
            numberPicker2.setCurrent(MMath.round((start - (int) start) * 10));
            numberPicker2.setOnChangeListener(new NumberPicker.OnChangedListener() {

                @Override
                public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                    setTitle(" " + formatter.toString(numberPicker.getCurrent() + newVal / 10.0f));
                }
            });
            // Initial end cap, as on the platform path.
            if (atEnd) {
                numberPicker2.setRange(0, 0, 1);
            }

            numberPicker.setSpeed(50);
            numberPicker2.setSpeed(50);
        }

        // Shows the default locale's decimal separator in the decimal_sep view.
        TextView textView = view.findViewById(R.id.decimal_sep);
        textView.setText("" + new DecimalFormatSymbols().getDecimalSeparator());

        // The first title uses the adjusted start itself, without the leading space the listeners
        // add.
        setTitle(formatter.toString(start));
    }

    /**
     * Calls getValue reflectively on the given view; any failure, including a view without that
     * method, becomes an IllegalStateException.
     */
    static int getValue(View numberPicker)
            throws IllegalStateException
    {
        try {
            Method m = numberPicker.getClass().getMethod("getValue");

            return (Integer) m.invoke(numberPicker);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whole part plus tenths over ten from whichever picker pair is in use; whole 7 with tenths 3
     * gives 7.3, within float precision.
     */
    public float getCurrent() {
        if (eleven) {
            return getValue(numberPicker_11) + getValue(numberPicker2_11) / 10.0f;
        } else {
            return numberPicker.getCurrent() + numberPicker2.getCurrent() / 10.0f;
        }
    }

    /**
     * Turns the picked value into the dialog title text.
     */
    public static interface Formatter {
        public String toString(float value);
    }
}
