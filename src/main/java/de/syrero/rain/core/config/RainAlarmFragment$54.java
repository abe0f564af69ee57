/*
 * Button handler for dialog 11 that removes it and calls setVibration without changing the
 * vibration field; it does nothing when the fragment has no activity.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$54 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$54(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(11);

			fragment.setVibration();
		}
	}
}
