/*
 * Handles a pick in dialog 17: item 0 maps to widget id -1 and item n to widgetIds[n - 1], so item
 * 2 gives widgetIds[1]; a different id finishes the activity and starts it again with that id.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.Intent;

class MainCore$38 implements DialogInterface.OnClickListener {
	final MainCore mainCore;

	MainCore$38(final MainCore pMainCore) {
		this.mainCore = pMainCore;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		int wId = which > 0 ? mainCore.widgetIds[which - 1] : -1;
		if (wId != mainCore.widgetId) {
			mainCore.main.finish();
			final Intent intent = new Intent(mainCore.main,
					mainCore.main.getClass());
			intent.putExtra("widgetId", wId);
			mainCore.startActivity(intent);
		}

		// Removing the dialog on every pick means its list is built again when next shown.
		mainCore.endDialog(17);
		mainCore.main.removeDialog(17);
	}
}
