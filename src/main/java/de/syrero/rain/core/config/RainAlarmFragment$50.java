/*
 * Negative button of dialog 10: removes it and calls setArea, so areaTo keeps its old value while
 * an areaFrom chosen in step one stays stored.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$50 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$50(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(10);
			fragment.setArea();
		}
	}
}
