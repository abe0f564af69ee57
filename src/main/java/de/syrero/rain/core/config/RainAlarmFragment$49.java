/*
 * Confirm handler of the upper-area picker, dialog 10, the second step after the lower bound: it
 * removes the dialog, stores the picked float in areaTo and calls setArea.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

import de.syrero.rain.core.widget.FloatPickerDialog;

class RainAlarmFragment$49 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$49(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		try {
			if (a != null) {
				a.removeDialog(10);

				fragment.areaTo = ((FloatPickerDialog) dialog).getCurrent();
				fragment.setArea();
			}
		} catch (NullPointerException e) {
			// Wraps a NullPointerException with a marker plus the activity and dialog null flags,
			// keeping the original as its cause.
			NullPointerException newEx = new NullPointerException("6 "
					+ (a != null) + " " + (dialog != null));
			newEx.initCause(e);
			throw newEx;
		}
	}
}
