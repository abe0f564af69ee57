/*
 * Cancel handler for dialog 144: it ends the dialog, then calls finish on core.main.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$87
implements DialogInterface.OnCancelListener {

  final MainCore core;
  
  MainCore$87(MainCore core) {
    this.core = core;
  }

  public void onCancel(DialogInterface dialog) {
    core.endDialog(144);
    core.main.finish();
  }
}
