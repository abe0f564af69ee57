// Stand-in for the Sony SmartExtension SDK (not served): the SmartWatch widget's touch area.
package com.sonyericsson.extras.liveware.extension.util;

import android.graphics.Rect;

public class SmartWatchConst {
    /** The widget is 128 x 110 pixels; a touch anywhere on it is active. */
    public static final Rect ACTIVE_WIDGET_TOUCH_AREA = new Rect(0, 0, 128, 110);
}
