package de.syrero.rain.core;

/**
 * The string resources that LoadImageJob, LoadImageService, WidgetUpdaterService name, as the
 * generated {@code R} gives them.
 */
public final class StringRes {
    public static final int sku_wear = R.string.sku_wear;
    public static final int updating = R.string.updating;
}
