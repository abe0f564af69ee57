/*
 * Cancel handler for dialog 143: it calls checkedSmartWatch2Update on core, then ends that dialog.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$84
implements DialogInterface.OnCancelListener {

  final MainCore core;
  
  MainCore$84(MainCore core) {
    this.core = core;
  }

  public void onCancel(DialogInterface dialog) {
    core.checkedSmartWatch2Update();
    core.endDialog(143);
  }
}
