/*
 * Init callback for the short-lived TextToSpeech made by the sound chooser: it passes to
 * fragment.tts whether the engine started, then releases the engine.
 */
package de.syrero.rain.core.config;

import android.speech.tts.TextToSpeech;

class RainAlarmFragment$60$1 implements TextToSpeech.OnInitListener {
	 final RainAlarmFragment$60 owner;
	 
	 RainAlarmFragment$60$1(RainAlarmFragment$60 owner){
		 this.owner = owner;
	 }
	 
	@Override
	public void onInit(int status) {
		owner.fragment.tts(status == TextToSpeech.SUCCESS);

		if (owner.fragment.tts != null) {
			// An IllegalArgumentException from stop is ignored so that shutdown and clearing still
			// run.
			try {
				owner.fragment.tts.stop();
			} catch (IllegalArgumentException e) {
			}
			owner.fragment.tts.shutdown();
			owner.fragment.tts = null;
		}
	}

}
