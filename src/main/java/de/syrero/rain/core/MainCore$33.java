/*
 * Button handler for dialog 67 that opens the variant's maps activity for result with request code
 * 2 and the current widgetId before ending the dialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.Intent;

class MainCore$33 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$33(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final Intent intent = new Intent(mainCore.main, MyVariant.getInstance(
				mainCore.main).getMapsClass());
		intent.putExtra("widgetId", mainCore.widgetId);
		mainCore.startActivityForResult(intent, 2);

		mainCore.endDialog(67);
	}
}
