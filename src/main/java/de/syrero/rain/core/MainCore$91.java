/*
 * Button handler for dialog 146 that only ends the dialog, so updateUrl stays in the preferences.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class MainCore$91
implements DialogInterface.OnClickListener {

  final MainCore core;
  
  MainCore$91(MainCore core) {
    this.core = core;
  }

  public void onClick(DialogInterface dialog, int which) {
    core.endDialog(146);
  }
}
