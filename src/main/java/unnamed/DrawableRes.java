/*
 * Copies each drawable id the listed classes use from R.drawable into an int field of the same
 * name, so every value equals its R id and follows it whenever resources are regenerated. The
 * class holds no state and no methods; it serves only as a table of names.
 */
package unnamed;

/**
 * The drawable resources that AlarmsPreferenceFragment, HowToOooFragment,
 * ShopAlarmsPreferenceFragment, WeatherWidgetConfigureActivity, WeatherWidgetRenderer,
 * WeatherWidgetUpdaterWorker name, as the generated {@code R} gives them.
 */
public final class DrawableRes {
    public static final int baseline_add_24 = R.drawable.baseline_add_24;
    /**
     * The lock icon comes in black and white ids; the same black and white pairing repeats for the
     * refresh, autorenew and sync-problem icons.
     */
    public static final int baseline_lock_outline_black_48 = R.drawable.baseline_lock_outline_black_48;
    public static final int baseline_lock_outline_white_48 = R.drawable.baseline_lock_outline_white_48;
    public static final int baseline_refresh_black_24 = R.drawable.baseline_refresh_black_24;
    public static final int baseline_refresh_white_24 = R.drawable.baseline_refresh_white_24;
    public static final int check_24dp = R.drawable.check_24dp;
    public static final int close_24dp = R.drawable.close_24dp;
    /**
     * humidity, rainprobability and wind carry no size or colour suffix, unlike the icons around
     * them.
     */
    public static final int humidity = R.drawable.humidity;
    public static final int ic_autorenew_black_48dp = R.drawable.ic_autorenew_black_48dp;
    public static final int ic_autorenew_white_48dp = R.drawable.ic_autorenew_white_48dp;
    public static final int ic_donut_large_white_24dp = R.drawable.ic_donut_large_white_24dp;
    public static final int ic_format_list_numbered_white_24dp = R.drawable.ic_format_list_numbered_white_24dp;
    public static final int ic_mode_edit_white_24dp = R.drawable.ic_mode_edit_white_24dp;
    /**
     * Each 48dp icon here comes in black and white, so a caller choosing by theme picks one of the
     * pair; the ic_ white 24dp icons have no black twin in this class.
     */
    public static final int ic_sync_problem_black_48dp = R.drawable.ic_sync_problem_black_48dp;
    public static final int ic_sync_problem_white_48dp = R.drawable.ic_sync_problem_white_48dp;
    public static final int ic_timelapse_white_24dp = R.drawable.ic_timelapse_white_24dp;
    public static final int ic_view_week_white_24dp = R.drawable.ic_view_week_white_24dp;
    public static final int ic_volume_up_white_24dp = R.drawable.ic_volume_up_white_24dp;
    public static final int rainprobability = R.drawable.rainprobability;
    public static final int shopping_cart_24px = R.drawable.shopping_cart_24px;
    public static final int trending_up_24dp = R.drawable.trending_up_24dp;
    /**
     * Five widget backgrounds by colour name; the refresh backgrounds below use the same colours,
     * except that transparent splits into bright and dark.
     */
    public static final int weather_widget_background_black = R.drawable.weather_widget_background_black;
    public static final int weather_widget_background_dark_blue = R.drawable.weather_widget_background_dark_blue;
    public static final int weather_widget_background_light_blue = R.drawable.weather_widget_background_light_blue;
    public static final int weather_widget_background_transparent = R.drawable.weather_widget_background_transparent;
    public static final int weather_widget_background_white = R.drawable.weather_widget_background_white;
    public static final int weather_widget_refresh_background_black = R.drawable.weather_widget_refresh_background_black;
    /**
     * These ids spell darkblue and lightblue without the underscore the plain backgrounds above
     * use, so a name does not map to its refresh twin by a simple prefix change.
     */
    public static final int weather_widget_refresh_background_darkblue = R.drawable.weather_widget_refresh_background_darkblue;
    public static final int weather_widget_refresh_background_lightblue = R.drawable.weather_widget_refresh_background_lightblue;
    public static final int weather_widget_refresh_background_transparent_bright = R.drawable.weather_widget_refresh_background_transparent_bright;
    public static final int weather_widget_refresh_background_transparent_dark = R.drawable.weather_widget_refresh_background_transparent_dark;
    public static final int weather_widget_refresh_background_white = R.drawable.weather_widget_refresh_background_white;
    public static final int wind = R.drawable.wind;
}
