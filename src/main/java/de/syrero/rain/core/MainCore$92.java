/*
 * Button handler for dialog 146 that ends the dialog and deletes updateUrl from the global
 * preferences.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.Util;

class MainCore$92
implements DialogInterface.OnClickListener {

  final MainCore core;
  
  MainCore$92(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    core.endDialog(146);
    SharedPreferences.Editor editor = core.globalPreferences.edit();
    // Once the key is removed, later reads of updateUrl return their default value.
    editor.remove("updateUrl");
    Util.commit(editor);
  }
}
