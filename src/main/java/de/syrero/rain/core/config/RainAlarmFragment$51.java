/*
 * Cancelling dialog 10 has the same effect as its negative button: the dialog is removed and
 * setArea runs with areaTo unchanged; nothing happens without an activity.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$51 implements DialogInterface.OnCancelListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$51(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onCancel(DialogInterface dialog) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(10);
			fragment.setArea();
		}
	}
}
