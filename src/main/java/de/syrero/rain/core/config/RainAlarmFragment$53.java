/*
 * Item handler of dialog 11: stores the picked vibration level, calls setVibration and then plays
 * a sample vibration at that level.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;

import de.syrero.rain.core.util.Util;

class RainAlarmFragment$53 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$53(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(11);

			// List positions start at 0 but levels at 1, so the first item (which 0) gives
			// vibration 1 and the third gives 3.
			fragment.vibration = which + 1;

			fragment.setVibration();

			Util.vibrate(
					(Vibrator) a.getSystemService(
							Context.VIBRATOR_SERVICE),
					4, fragment.vibration);
		}
	}
}
