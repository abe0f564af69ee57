/*
 * Button handler that only ends dialog 145, the same as that dialog's cancel path.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$95
implements DialogInterface.OnClickListener {

  final MainCore core;
  
  MainCore$95(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    core.endDialog(145);
  }
}
