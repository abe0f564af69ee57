/*
 * Button handler for dialog 148 that starts a MainCore$ShareTaskPreparation built with true, then
 * ends the dialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$98
implements DialogInterface.OnClickListener {

  final MainCore core;
  
  MainCore$98(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    try {
      core.shareTaskPreparation = new MainCore$ShareTaskPreparation(core, true);
      core.shareTaskPreparation.executeParallel(new Void[0]);
    } catch (IllegalStateException ex) {
      // Only the already-running IllegalStateException is tolerated; any other one propagates and
      // skips endDialog.
      if (!ex.getMessage().contains("the task is already running")) {
        throw ex;
      }
    }

    core.endDialog(148);
  }
}
