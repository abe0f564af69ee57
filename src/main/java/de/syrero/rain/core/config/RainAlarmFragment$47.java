/*
 * Cancelling dialog 9 acts like its negative button: the dialog is removed, setArea is called,
 * areaFrom stays as it was and no upper-bound dialog follows.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$47 implements DialogInterface.OnCancelListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$47(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onCancel(DialogInterface dialog) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(9);

			fragment.setArea();
		}
	}
}
