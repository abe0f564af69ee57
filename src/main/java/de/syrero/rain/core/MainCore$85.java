/*
 * Button handler for dialog 143 that does the same as its cancel path: it calls
 * checkedSmartWatch2Update, then ends dialog 143.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$85
implements DialogInterface.OnClickListener {

  final MainCore core;
  MainCore$85(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    core.checkedSmartWatch2Update();
    core.endDialog(143);
  }
}
