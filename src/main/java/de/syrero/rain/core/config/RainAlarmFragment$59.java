/*
 * Dismisses the dialog it is attached to when that reference is non-null; no fragment field is
 * read or changed.
 */
package de.syrero.rain.core.config;

import android.content.DialogInterface;

class RainAlarmFragment$59 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$59(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
