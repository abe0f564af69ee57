/*
 * Zoom button controller whose visibility changes drop a framework IllegalArgumentException,
 * leaving the controls in whatever state the framework had.
 */
package de.syrero.rain.core.widget;

import android.view.View;
import android.widget.ZoomButtonsController;

public class MyZoomButtonsController extends ZoomButtonsController {

    public MyZoomButtonsController(View owner) {
        super(owner);
    }

    @Override
    public void setVisible(boolean visible) {
        // an IllegalArgumentException from the framework is ignored
        try {
            super.setVisible(visible);
        } catch (IllegalArgumentException e) {
        }
    }
}
