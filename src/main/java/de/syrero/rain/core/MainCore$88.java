/*
 * Button handler for dialog 144 that stores noLicensing as true in the global preferences, then
 * calls guard(false, false).
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class MainCore$88
implements DialogInterface.OnClickListener {

  final MainCore core;
  MainCore$88(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    core.endDialog(144);

    SharedPreferences.Editor editor = core.globalPreferences.edit();
    editor.putBoolean("noLicensing", true);
    // commit writes synchronously, so the flag is stored before guard runs.
    editor.commit();

    core.guard(false, false);
  }
}
