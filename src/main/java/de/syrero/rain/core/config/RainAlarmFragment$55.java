/*
 * Dismiss-style button for the file browser, dialog 12: it calls setSound with the sound left as
 * it was, clears the selected file, and stops and drops any preview ringtone.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$55 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$55(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();
		try {
			if (a != null) {
				a.removeDialog(12);

				fragment.setSound();
				// selected and rt are cleared together so the next browse starts with no preview;
				// the item handler uses both to choose between replaying and stopping.
				fragment.selected = null;

				if (fragment.rt != null) {
					fragment.rt.stop();
				}

				fragment.rt = null;
			}
		} catch (NullPointerException e) {
			NullPointerException newEx = new NullPointerException("8 "
					+ (a != null));
			newEx.initCause(e);
			throw newEx;
		}
	}
}
