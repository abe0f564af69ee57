/*
 * Handles the confirm button of a number picker dialog: it closes dialog 8, copies the picked
 * value into the fragment's strengthTo field and then calls setStrength.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

import de.syrero.rain.core.widget.NumberPickerDialog;

class RainAlarmFragment$41 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$41(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		try {
			if (a != null) {
				a.removeDialog(8);

				fragment.strengthTo = ((NumberPickerDialog) dialog).getCurrent();
				fragment.setStrength();
			}
		} catch (NullPointerException e) {
			// Any NullPointerException is rethrown with a fixed marker and whether the activity
			// and the dialog were non-null, keeping the original exception as its cause.
			NullPointerException newEx = new NullPointerException("4 "
					+ (a != null) + " " + (dialog != null));
			newEx.initCause(e);
			throw newEx;
		}
	}
}
