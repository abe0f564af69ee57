/*
 * Toggle for the control overlay. It flips the keep-visible state, saves the new value under the
 * global "scale" preference, and shows or hides the overlay to match.
 */
package de.syrero.rain.core;

import android.content.SharedPreferences;
import android.view.View;

import de.syrero.rain.core.util.Util;

class MainCore$7 implements View.OnClickListener {
	final MainCore mainCore;

	MainCore$7(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(View v) {
		boolean visible = !mainCore.controlOverlay.isKeepVisible();
		SharedPreferences.Editor editor = mainCore.globalPreferences.edit();
		editor.putBoolean("scale", visible);
		Util.commit(editor);
		mainCore.controlOverlay.setKeepVisible(visible);
		// 0 is View.VISIBLE and 8 is View.GONE, so a hidden overlay takes no layout space.
		mainCore.controlOverlay.setVisibility(visible ? 0 : 8);
	}
}
