/*
 * Button handler that only dismisses its own dialog, skipping the call when the dialog is null,
 * and leaves fragment state untouched.
 */
package de.syrero.rain.core.config;

import android.content.DialogInterface;

class RainAlarmFragment$58 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$58(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
