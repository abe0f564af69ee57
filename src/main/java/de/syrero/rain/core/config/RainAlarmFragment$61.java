/*
 * Button handler for dialog 14, shown when the ringtone picker cannot be started: it removes the
 * dialog and calls setSound, leaving the sound field unchanged.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$61 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$61(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();
		if (a != null) {
			a.removeDialog(14);

			fragment.setSound();
		}
	}
}
