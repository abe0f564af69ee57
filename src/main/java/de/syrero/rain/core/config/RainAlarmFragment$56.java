/*
 * Confirm button of the file browser, dialog 12. The file picked in the list becomes the alarm
 * sound if RingtoneManager can open it as a ringtone; otherwise the sound is cleared and dialog 13
 * opens. In both cases the preview stops and the selection is forgotten.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;

class RainAlarmFragment$56 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$56(RainAlarmFragment fragment) {
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		try {
			if (a != null) {
				a.removeDialog(12);
				Uri uri = null;

				// No selection or a directory yields no URI, which falls into the rejection branch
				// below.
				if (fragment.selected != null && fragment.selected.isFile()) {
					uri = Uri.fromFile(fragment.selected);
				}

				if (uri != null
						&& RingtoneManager.getRingtone(a, uri) != null) {
					fragment.sound = uri;
				} else {
					fragment.sound = null;
					a.showDialog(13);
				}

				fragment.setSound();
				fragment.selected = null;

				if (fragment.rt != null) {
					fragment.rt.stop();
				}

				fragment.rt = null;
			}
		} catch (NullPointerException e) {
			NullPointerException newEx = new NullPointerException("7 "
					+ (a != null));
			newEx.initCause(e);
			throw newEx;
		}
	}
}
