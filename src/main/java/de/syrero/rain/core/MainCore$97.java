/*
 * Button handler for dialog 148 that stores a new MainCore$ShareTaskPreparation built with false
 * in shareTaskPreparation, starts it, then ends the dialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$97
implements DialogInterface.OnClickListener {

  final MainCore core;
  
  MainCore$97(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    try {
      core.shareTaskPreparation = new MainCore$ShareTaskPreparation(core, false);
      core.shareTaskPreparation.executeParallel(new Void[0]);
    } catch (IllegalStateException ex) {
      // An IllegalStateException whose message says the task is already running is ignored; any
      // other one is rethrown, and then the dialog is not ended.
      if (!ex.getMessage().contains("the task is already running")) {
        throw ex;
      }
    }
    core.endDialog(148);
  }
}
