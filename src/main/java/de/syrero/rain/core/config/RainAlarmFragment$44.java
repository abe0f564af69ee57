/*
 * Formats the label of the lower-area float picker from the alarm_areaValueFrom string. The string
 * gets the raw value, then the area converted back with the fragment's radius and expressed
 * through Util in the square measure chosen in the preferences, then that unit's name.
 */
package de.syrero.rain.core.config;

import androidx.fragment.app.FragmentActivity;

import de.syrero.rain.core.R$string;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.widget.FloatPickerDialog$Formatter;

class RainAlarmFragment$44 implements FloatPickerDialog$Formatter {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$44(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public String toString(float value) {
		FragmentActivity a = fragment.getActivity();

		if (a != null) {
			return String
					.format(fragment.getTextSafe(R$string.alarm_areaValueFrom).toString(),
							RainAConstants.FLOAT_FORMAT.format(value),
							Util.getSquareValue(fragment.preferences, RainAlarmFragment.unnormalizeArea(value, fragment.radius)),
							Util.getSquareUnit(a, fragment.preferences));

		} else {
			// Without an activity there is no context for the unit name, so the label is left
			// empty.
			return "";
		}
	}
}
