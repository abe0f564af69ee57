package de.syrero.rain.core;

/**
 * The drawable resources that LoadImageJob, LoadImageService, WidgetUpdaterService name, as the
 * generated {@code R} gives them.
 */
public final class DrawableRes {
    public static final int ic_autorenew_black_48dp = R.drawable.ic_autorenew_black_48dp;
    public static final int ic_autorenew_white_48dp = R.drawable.ic_autorenew_white_48dp;
    public static final int notification = R.drawable.notification;
}
