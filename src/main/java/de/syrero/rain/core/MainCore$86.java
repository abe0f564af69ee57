/*
 * Button handler for dialog 143 that asks the system to uninstall the package named in the intent,
 * then calls checkedSmartWatch2Update and ends the dialog.
 */
package de.syrero.rain.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MainCore$86
implements DialogInterface.OnClickListener {

  final MainCore core;
  MainCore$86(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    // ACTION_DELETE with a package: URI opens the system uninstall prompt for that package, where
    // the user still confirms.
    Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "com.sonymobile.smartconnect.smartwatch2", null));
    try {
      core.startActivityForResult(intent, 99);
    } catch (ActivityNotFoundException e) {
      // When no activity handles the delete intent, dialog 134 is shown instead, and the steps
      // below still run.
      core.showSingletonDialog(134);
    }
    
    core.checkedSmartWatch2Update();
    core.endDialog(143);
  }
}
