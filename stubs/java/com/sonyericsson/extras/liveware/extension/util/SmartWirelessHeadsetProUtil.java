// Stand-in for the Sony SmartExtension SDK (not served): the text paint for the headset's small monochrome display.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;

public class SmartWirelessHeadsetProUtil {

    public static TextPaint createTextPaint(Context context) {
        TextPaint paint = new TextPaint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(16);
        paint.setAntiAlias(false);
        return paint;
    }
}
