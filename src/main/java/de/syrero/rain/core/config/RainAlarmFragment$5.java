/*
 * Toggle handler for the time checkbox: when checked it opens dialog 2 to pick a time window; when
 * unchecked it sets timeFrom and timeTo to null and calls setTime.
 */
package de.syrero.rain.core.config;

import android.view.View;

class RainAlarmFragment$5 implements View.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$5(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(View v) {
		if (fragment.timeCB.isChecked()) {

			fragment.getActivity().showDialog(2);
		} else {
			fragment.timeFrom = null;
			fragment.timeTo = null;
			fragment.setTime();
		}
	}
}
