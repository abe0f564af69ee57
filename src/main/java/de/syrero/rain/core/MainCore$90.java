/*
 * Cancel handler for dialog 146 that only ends the dialog and leaves the stored updateUrl in
 * place.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$90
implements DialogInterface.OnCancelListener {

  final MainCore core;
  
  MainCore$90(MainCore core) {
    this.core = core;
  }
  public void onCancel(DialogInterface dialog) {
    core.endDialog(146);
  }
}
