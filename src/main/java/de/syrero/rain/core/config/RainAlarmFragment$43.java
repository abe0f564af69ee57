/*
 * Cancel handler for dialog 8: like the negative button, it removes the dialog and calls
 * setStrength, leaving strengthTo unchanged, and does nothing without an activity.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$43 implements DialogInterface.OnCancelListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$43(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onCancel(DialogInterface dialog) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(8);

			fragment.setStrength();
		}
	}
}
