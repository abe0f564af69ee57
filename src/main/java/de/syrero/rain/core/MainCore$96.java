/*
 * Cancel handler for dialog 148 that ends it without starting any share preparation task.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$96
implements DialogInterface.OnCancelListener {

  final MainCore core;
  
  MainCore$96(MainCore core) {
    this.core = core;
  }
  public void onCancel(DialogInterface dialog) {
    core.endDialog(148);
  }
}
