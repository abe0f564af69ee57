/*
 * Click handler that calls imain.onZoom(true) and then makes the control overlay visible.
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$8 implements View.OnClickListener {
	final MainCore mainCore;

	MainCore$8(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(View v) {
		mainCore.imain.onZoom(true);
		mainCore.controlOverlay.setVisibility(View.VISIBLE);
	}
}
