/*
 * Click handler that calls imain.onZoom(false), then makes controlOverlay visible again.
 */
package de.syrero.rain.core;

import android.view.View;

class MainCore$9
implements View.OnClickListener {

  final MainCore core;
  MainCore$9(MainCore core) {
    this.core = core;
  }
  
  public void onClick(View view) {
    core.imain.onZoom(false);
    core.controlOverlay.setVisibility(View.VISIBLE);
  }
}
