/*
 * Label formatter for the upper-area picker, matching the lower-bound formatter but using the
 * alarm_areaValueTo string. It fills in the raw value, the area unnormalized with the fragment's
 * radius and turned into the preferred square value, and the unit name.
 */
package de.syrero.rain.core.config;

import androidx.fragment.app.FragmentActivity;

import de.syrero.rain.core.R$string;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.widget.FloatPickerDialog$Formatter;

class RainAlarmFragment$48 implements FloatPickerDialog$Formatter {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$48(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public String toString(float value) {
		FragmentActivity a = fragment.getActivity();

		if (a != null) {

			return String
					.format(fragment.getTextSafe(R$string.alarm_areaValueTo).toString(),
							RainAConstants.FLOAT_FORMAT.format(value),
							Util.getSquareValue(fragment.preferences, RainAlarmFragment.unnormalizeArea(value, fragment.radius)),
							Util.getSquareUnit(a, fragment.preferences));

		} else {
			// An empty label is returned while the fragment has no activity, since the unit lookup
			// needs one.
			return "";
		}
	}
}
