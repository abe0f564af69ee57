/*
 * Click handler that ends dialog 18 and then opens RainConfigure for a result with request code 1.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.Intent;

import de.syrero.rain.core.config.RainConfigure;

class MainCore$49 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$49(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onClick(DialogInterface dialog, int which) {
		mainCore.endDialog(18);
		Intent intent = new Intent(mainCore.main, RainConfigure.class);
		// Both widget identifiers held by MainCore are passed as extras, so the configure screen
		// gets the same widgetId and realWidgetId.
		intent.putExtra("widgetId", mainCore.widgetId);
		intent.putExtra("realWidgetId", mainCore.realWidgetId);
		mainCore.startActivityForResult(intent, 1);
	}
}
