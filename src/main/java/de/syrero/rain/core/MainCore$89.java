/*
 * Button handler for dialog 144 that saves the trimmed text of inputDialogText under selfLC, then
 * starts a new MainCore$LicensingTask.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$89
implements DialogInterface.OnClickListener {

  final MainCore core;
  
  MainCore$89(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    core.endDialog(144);

    String key = core.inputDialogText.getText().toString().trim();

    try {
      SharedPreferences.Editor editor = core.globalPreferences.edit();
      editor.putString("selfLC", key);
      // Any exception while saving is swallowed, so the task below still starts even if the value
      // was not stored.
      Util.commit(editor);
    } catch (Exception e) {
    }

    // try again
    synchronized (core.licensingSync) {
      // The new task is assigned under licensingSync, so other code that locks on it sees either
      // the old or the new licensing reference.
      core.licensing = (MainCore$LicensingTask) new MainCore$LicensingTask(core).executeParallel(new Void[0]);
    }
  }
}
