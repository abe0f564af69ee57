/*
 * Preset chooser, dialog 15, that sets the strength and area ranges in one step and then calls
 * setStrength and setArea.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;

class RainAlarmFragment$62 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$62(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		if (a != null) {
			a.removeDialog(15);
		}

		// Every preset sets strengthTo 100 and areaTo 100f; only the lower bounds differ, e.g.
		// position 1 gives strength 30 and area 2f. These values are written even without an
		// activity, and other positions change nothing, though both setters still run.
		if (which == 0) {
			fragment.strengthFrom = 0;
			fragment.areaFrom = 0.5f;

			fragment.strengthTo = 100;
			fragment.areaTo = 100f;
		} else if (which == 1) {
			fragment.strengthFrom = 30;
			fragment.areaFrom = 2f;

			fragment.strengthTo = 100;
			fragment.areaTo = 100f;
		} else if (which == 2) {
			fragment.strengthFrom = 40;
			fragment.areaFrom = 10f;

			fragment.strengthTo = 100;
			fragment.areaTo = 100f;
		}

		fragment.setStrength();
		fragment.setArea();
	}
}
