/*
 * Cancel handler for dialog 434: it calls imain.afterShare, ends the dialog, then stops whichever
 * of the two share tasks is still running.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.os.AsyncTask;

class MainCore$46 implements DialogInterface.OnCancelListener {
	final MainCore mainCore;

	MainCore$46(MainCore mainCore) {
		this.mainCore = mainCore;
	}

	public void onCancel(DialogInterface dialog2) {
		mainCore.imain.afterShare();
		mainCore.endDialog(434);
		// A task that is null or already FINISHED is skipped. Otherwise it gets cancel(true),
		// which may interrupt a running background thread, and then stop2.
		if (mainCore.shareTaskPreparation != null && mainCore.shareTaskPreparation.getStatus() != AsyncTask.Status.FINISHED) {
			mainCore.shareTaskPreparation.cancel(true);
			mainCore.shareTaskPreparation.stop2();
		}
		if (mainCore.shareTask != null && mainCore.shareTask.getStatus() != AsyncTask.Status.FINISHED) {
			mainCore.shareTask.cancel(true);
			mainCore.shareTask.stop2();
		}
	}
}
