package de.syrero.android.core.weatherwidget;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import unnamed.ColorIds;

/**
 * The accent colours of the weather widget: the app's accent on light backgrounds and a lighter
 * one on dark backgrounds.
 */
public final class WidgetColors {
    static final WidgetColors instance = new WidgetColors();

    public static WidgetColors getInstance() {
        return instance;
    }

    public int getLightAccentColor(Context context) {
        return context.getColor(ColorIds.accent);
    }

    public int getDarkAccentColor(Context context) {
        return ColorUtils.blendARGB(getLightAccentColor(context), Color.WHITE, 0.4f);
    }
}
