/*
 * Cancel handler for dialog 11, the vibration choice: it removes the dialog and calls
 * setVibration, leaving the vibration field as it was, and is skipped without an activity.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$52 implements DialogInterface.OnCancelListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$52(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onCancel(DialogInterface dialog) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(11);

			fragment.setVibration();
		}
	}
}
