/*
 * Closes dialog 8 and calls setStrength without reading the picker, so strengthTo keeps its
 * previous value; nothing happens once the fragment has no activity.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$42 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$42(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(8);

			fragment.setStrength();
		}
	}
}
