/*
 * Confirm handler of the lower-area picker, dialog 9, which starts a two-step range entry: the
 * chosen float goes into areaFrom, setArea is called, and dialog 10 opens for the upper bound.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

import de.syrero.rain.core.widget.FloatPickerDialog;

class RainAlarmFragment$45 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$45(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	/**
	 * Sets the lower area bound, then asks for the upper one.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		try {
			if (a != null) {
				a.removeDialog(9);

				fragment.areaFrom = ((FloatPickerDialog) dialog).getCurrent();

				fragment.setArea();

				// Only this confirm path chains into dialog 10; the negative and cancel handlers
				// of dialog 9 stop after setArea.
				a.showDialog(10);
			}
		} catch (NullPointerException e) {
			// Same rethrow pattern as the other pickers, with its own marker and the null flags
			// for activity and dialog.
			NullPointerException newEx = new NullPointerException("5 "
					+ (a != null) + " " + (dialog != null));
			newEx.initCause(e);
			throw newEx;
		}
	}
}
