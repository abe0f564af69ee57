/*
 * Click handler that opens dialog 5 through the fragment's activity, with no other state change.
 */
package de.syrero.rain.core.config;

import android.view.View;

class RainAlarmFragment$6 implements View.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$6(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(View v) {
		fragment.getActivity().showDialog(5);
	}
}
