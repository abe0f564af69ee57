/*
 * Item handler of the sound source list. Position 0 sets the bundled rain sound and previews it, 1
 * opens the system ringtone picker, 2 opens the file browser dialog 12, 3 checks text-to-speech,
 * and any other position clears the sound. The picker result and the speech check come back
 * through startActivityForResult with request codes 1 and 20174.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import de.syrero.rain.core.R$raw;
import de.syrero.rain.core.util.Util;

class RainAlarmFragment$60 implements DialogInterface.OnClickListener {
	 final RainAlarmFragment fragment;
	 
	 RainAlarmFragment$60(RainAlarmFragment fragment){
		 this.fragment = fragment;
	 }
	 
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity a = fragment.getActivity();

		try {
			if (a != null) {
				if (which == 0) {
					// The sound is referenced as an android.resource URI built from the package
					// name and the raw resource id, so no file path is stored.
					fragment.sound = Uri.parse("android.resource://"
							+ a.getPackageName() + "/" + R$raw.rainandthunder2);

					fragment.setSound();

					// A separate Ringtone plays the preview on the fragment's stream; if it is
					// null the preview is skipped but the sound stays set.
					Ringtone rt = RingtoneManager.getRingtone(a, fragment.sound);

					if (rt != null) {
						rt.setStreamType(fragment.stream);
						rt.play();
					}
				} else if (which == 1) {
					String model = Build.MODEL;

					// For the listed model strings the picker starts with the silent entry shown;
					// every other device first tries it with that entry hidden.
					if (model != null
							&& (model.equals("SAMSUNG-SGH-I897") || model
									.equals("SAMSUNG-SGH-I997")
									|| model.equals("SCH-I500")
									|| model.equals("SGH-T759")
									|| model.equals("SGH-T839")
									|| model.equals("SGH-T959")
									|| model.equals("SGH-T959V") || model
										.equals("SAMSUNG-SGH-I777"))) {
						try {
							Intent intent = new Intent(
									RingtoneManager.ACTION_RINGTONE_PICKER);

							if (fragment.sound != null) {
								intent.putExtra(
										RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
										fragment.sound);
							}

							intent.putExtra(
									RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
									true);

							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
									RingtoneManager.TYPE_ALL);

							// Request code 1 lets the fragment tell the picker result apart from
							// the speech check, which uses 20174.
							fragment.startActivityForResult(
									intent,
									1);
						} catch (NullPointerException err) {
							// A NullPointerException while starting the picker falls back to
							// dialog 14.
							a.showDialog(14);
						}
					} else {
						try {
							Intent intent = new Intent(
									RingtoneManager.ACTION_RINGTONE_PICKER);

							if (fragment.sound != null) {
								intent.putExtra(
										RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
										fragment.sound);
							}

							intent.putExtra(
									RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
									false);

							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
									RingtoneManager.TYPE_ALL);

							fragment.startActivityForResult(
									intent,
									1);
						} catch (NullPointerException err) {
							// If the first attempt throws a NullPointerException, the same request
							// is retried with the silent entry shown, and dialog 14 opens only if
							// that also fails.
							try {
								Intent intent = new Intent(
										RingtoneManager.ACTION_RINGTONE_PICKER);

								if (fragment.sound != null) {
									intent.putExtra(
											RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
											fragment.sound);
								}

								intent.putExtra(
										RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,
										true);

								intent.putExtra(
										RingtoneManager.EXTRA_RINGTONE_TYPE,
										RingtoneManager.TYPE_ALL);

								fragment.startActivityForResult(
										intent,
										1);
							} catch (NullPointerException err2) {
								a.showDialog(14);
							}
						}
					}
				} else if (which == 2) {
					a.showDialog(12);
				} else if (which == 3) {
					// From SDK 16 the engine is tested by creating a TextToSpeech whose init
					// callback reports and releases it; older versions start the platform's
					// data-check activity instead.
					if (Util.getSdk() >= 16) {
						fragment.tts = new TextToSpeech(a, new RainAlarmFragment$60$1(this));
					} else {

						Intent intent = new Intent();

						intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

						try {
							fragment.startActivityForResult(intent,
									20174);
						} catch (ActivityNotFoundException e) {
							// When no activity handles the check intent, the failure is logged and
							// dialog 16 is shown.
							Log.w("RainAlarm", e.getMessage());
							a.showDialog(16);
						}
					}
				} else {
					// Any position past 3 means no sound: the field is set to null and setSound
					// runs.
					fragment.sound = null;
					fragment.setSound();
				}
			}
		} catch (NullPointerException e) {
			// The rethrown exception carries the activity flag and the tapped position, showing
			// which branch failed.
			NullPointerException newEx = new NullPointerException("9 "
					+ (a != null) + " " + which);
			newEx.initCause(e);
			throw newEx;
		}
	}
}
