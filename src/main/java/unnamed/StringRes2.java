/*
 * Copies selected R.string ids into constants of the same names for the location, legal notice,
 * warning and widget classes listed above. Many of them overlap with StringIds and Strings, and
 * each field holds only its R.string namesake's id.
 */
package unnamed;

/**
 * The string resources that LegalNoticesFragment, LocationHelper, WarningsViewHolder,
 * WeatherWidgetConfigureActivity, WeatherWidgetRenderer, WeatherWidgetUpdaterWorker, WidgetWeather
 * name, as the generated {@code R} gives them.
 */
public final class StringRes2 {
    public static final int config_locationMain = R.string.config_locationMain;
    public static final int config_locationMain_automatic = R.string.config_locationMain_automatic;
    /**
     * ResStrings carries the same id.
     */
    public static final int config_location_noname = R.string.config_location_noname;
    /**
     * These six widget themes also appear in Strings, which adds further themes.
     */
    public static final int config_widgetTheme_black = R.string.config_widgetTheme_black;
    public static final int config_widgetTheme_darkblue = R.string.config_widgetTheme_darkblue;
    public static final int config_widgetTheme_lightblue = R.string.config_widgetTheme_lightblue;
    public static final int config_widgetTheme_transparentBlack = R.string.config_widgetTheme_transparentBlack;
    public static final int config_widgetTheme_transparentWhite = R.string.config_widgetTheme_transparentWhite;
    public static final int config_widgetTheme_white = R.string.config_widgetTheme_white;
    /**
     * Three of the ds_* condition texts that StringIds carries, used here without their night
     * forms.
     */
    public static final int ds_clear_day = R.string.ds_clear_day;
    public static final int ds_partly_cloudy_day = R.string.ds_partly_cloudy_day;
    public static final int ds_wind = R.string.ds_wind;
    public static final int help_legalNotices = R.string.help_legalNotices;
    public static final int main_disclaimer = R.string.main_disclaimer;
    public static final int main_menu_refresh = R.string.main_menu_refresh;
    public static final int source_separator = R.string.source_separator;
    public static final int strength_1 = R.string.strength_1;
    /**
     * unwx_get1, unwx_get2 and unwx_url are kept together as a group.
     */
    public static final int unwx_get1 = R.string.unwx_get1;
    public static final int unwx_get2 = R.string.unwx_get2;
    public static final int unwx_url = R.string.unwx_url;
    public static final int updating = R.string.updating;
    public static final int weather_evening = R.string.weather_evening;
    public static final int weather_from = R.string.weather_from;
    public static final int weather_humidity = R.string.weather_humidity;
    /**
     * weather_humidityDesc sits beside weather_humidity. StringIds has only the latter.
     */
    public static final int weather_humidityDesc = R.string.weather_humidityDesc;
    public static final int weather_morning = R.string.weather_morning;
    public static final int weather_night = R.string.weather_night;
    public static final int weather_noon = R.string.weather_noon;
    public static final int weather_pop = R.string.weather_pop;
    public static final int weather_popAmount = R.string.weather_popAmount;
    public static final int weather_temperature = R.string.weather_temperature;
    public static final int weather_today = R.string.weather_today;
    public static final int weather_tomorrow = R.string.weather_tomorrow;
    /**
     * weather_warnings_nope, weather_weather and weather_widget_name are present here and absent
     * from StringIds.
     */
    public static final int weather_warnings_nope = R.string.weather_warnings_nope;
    public static final int weather_weather = R.string.weather_weather;
    public static final int weather_widget_name = R.string.weather_widget_name;
    public static final int weather_wind = R.string.weather_wind;
    /**
     * The sunrise and sunset labels form a pair.
     */
    public static final int wi_sunrise = R.string.wi_sunrise;
    public static final int wi_sunset = R.string.wi_sunset;
}
