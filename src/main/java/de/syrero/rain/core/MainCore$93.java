/*
 * Button handler for dialog 146 that reads updateUrl, removes it from the preferences and opens it
 * with an ACTION_VIEW intent.
 */
package de.syrero.rain.core;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import de.syrero.rain.core.util.Util;

class MainCore$93
implements DialogInterface.OnClickListener {

  final MainCore core;
  
  MainCore$93(MainCore core) {
    this.core = core;
  }
  public void onClick(DialogInterface dialog, int which) {
    core.endDialog(146);
    String url = core.globalPreferences.getString("updateUrl", null);
    // With no stored URL, the handler does nothing beyond ending the dialog.
    if (url != null) {
      SharedPreferences.Editor editor = core.globalPreferences.edit();
      // The key is removed before the launch, so it is gone even if no app can open the link.
      editor.remove("updateUrl");
      Util.commit(editor);

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      try {
        core.main.startActivity(intent);
      } catch (ActivityNotFoundException ne) {
        // Dialog 134 is shown when no installed activity handles the URL.
        core.showSingletonDialog(134);
      }
    }
  }
}
