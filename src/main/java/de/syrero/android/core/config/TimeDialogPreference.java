package de.syrero.android.core.config;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A time of day, stored as minutes since midnight.
 */
public class TimeDialogPreference extends IntegerDialogPreference {

	public TimeDialogPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
}
