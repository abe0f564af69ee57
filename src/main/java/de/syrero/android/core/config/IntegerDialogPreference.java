package de.syrero.android.core.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A preference with an int value that a dialog chooses. setValue keeps the value in memory only;
 * persistValue stores it under the preference's key.
 */
public class IntegerDialogPreference extends DialogPreference {

	private int value;

	public IntegerDialogPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public int getValue() {
		return value;
	}

	public void setValue( int value ) {
		this.value = value;
	}

	public void persistValue() {
		persistInt( value );
	}

	@Override
	protected Object onGetDefaultValue( TypedArray a, int index ) {
		return a.getInt( index, 0 );
	}

	@Override
	protected void onSetInitialValue( Object defaultValue ) {
		value = getPersistedInt( defaultValue instanceof Integer ? (Integer) defaultValue : 0 );
	}
}
