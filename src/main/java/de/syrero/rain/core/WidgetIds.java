package de.syrero.rain.core;

/**
 * The view id resources that WidgetUpdaterService names, as the generated {@code R} gives them.
 */
public final class WidgetIds {
    public static final int displays = R.id.displays;
    public static final int message = R.id.message;
    public static final int messageParent = R.id.messageParent;
    public static final int viewx = R.id.viewx;
    public static final int widget_icon = R.id.widget_icon;
    public static final int widget_icon2 = R.id.widget_icon2;
}
