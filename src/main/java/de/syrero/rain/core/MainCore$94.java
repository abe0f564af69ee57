/*
 * Cancel handler that only ends dialog 145 and has no other effect on core.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$94
implements DialogInterface.OnCancelListener {

  final MainCore core;
  
  MainCore$94(MainCore core) {
    this.core = core;
  }
  public void onCancel(DialogInterface dialog) {
    core.endDialog(145);
  }
}
