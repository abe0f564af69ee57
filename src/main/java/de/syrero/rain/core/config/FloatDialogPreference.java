/*
 * Holds a float setting that is edited in a dialog. The value shown is kept in memory apart from
 * the stored one: it starts from the persisted float, setValue changes only the field, and storage
 * is written only when persistValue is called.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A float setting edited in a dialog. setValue changes the shown value only; persistValue stores
 * it.
 */
public class FloatDialogPreference extends DialogPreference {

    private float value;

    public FloatDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void persistValue() {
        persistFloat(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An attribute missing from the XML reads as 0.
        return a.getFloat(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A null default falls back to 0, and a float already persisted takes precedence over
        // either default.
        value = getPersistedFloat(defaultValue == null ? 0 : (Float) defaultValue);
    }
}
