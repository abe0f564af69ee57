/*
 * Button handler for dialog 66 that opens the variant's maps activity for result with request code
 * 2 and the current widgetId, then ends the dialog; cancelling does the same.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.Intent;

class MainCore$30 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$30(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final Intent intent = new Intent(mainCore.main, MyVariant.getInstance(
				mainCore.main).getMapsClass());
		intent.putExtra("widgetId", mainCore.widgetId);
		mainCore.startActivityForResult(intent, 2);

		mainCore.endDialog(66);
	}
}
