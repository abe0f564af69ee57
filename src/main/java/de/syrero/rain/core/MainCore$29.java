/*
 * Cancelling dialog 66 opens the variant's maps activity for result with request code 2 and the
 * current widgetId, then ends the dialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.Intent;

class MainCore$29 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$29(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		final Intent intent = new Intent(mainCore.main, MyVariant.getInstance(
				mainCore.main).getMapsClass());
		intent.putExtra("widgetId", mainCore.widgetId);
		mainCore.startActivityForResult(intent, 2);
		mainCore.endDialog(66);
	}
}
