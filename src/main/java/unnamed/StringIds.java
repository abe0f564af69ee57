/*
 * Copies selected R.string ids into constants of the same names. Because Weather.getCodeText finds
 * the ds_* fields by name, renaming one of them breaks that lookup even though it still compiles.
 */
package unnamed;

/**
 * The string resources that PurchaseResultListener, Weather name, as the generated {@code R} gives
 * them.
 * Weather.getCodeText looks the ds_* fields up by the name the weather server sends in "ct".
 */
public final class StringIds {
    /**
     * Clear and partly cloudy each come in a day and a night form. The other ds_* conditions have
     * one text.
     */
    public static final int ds_clear_day = R.string.ds_clear_day;
    public static final int ds_clear_night = R.string.ds_clear_night;
    public static final int ds_cloudy = R.string.ds_cloudy;
    public static final int ds_fog = R.string.ds_fog;
    public static final int ds_hail = R.string.ds_hail;
    public static final int ds_partly_cloudy_day = R.string.ds_partly_cloudy_day;
    public static final int ds_partly_cloudy_night = R.string.ds_partly_cloudy_night;
    public static final int ds_rain = R.string.ds_rain;
    public static final int ds_sleet = R.string.ds_sleet;
    public static final int ds_snow = R.string.ds_snow;
    public static final int ds_thunderstorm = R.string.ds_thunderstorm;
    public static final int ds_wind = R.string.ds_wind;
    /**
     * main_notAvailable and play_plus are also offered by ResStrings.
     */
    public static final int main_notAvailable = R.string.main_notAvailable;
    public static final int play_plus = R.string.play_plus;
    /**
     * StringRes2 carries source_separator too.
     */
    public static final int source_separator = R.string.source_separator;
    /**
     * The sixteen weather_direction_* ids cover the points of a 16-point compass. They are listed
     * alphabetically, not in compass order, so nothing may depend on their declaration order.
     */
    public static final int weather_direction_e = R.string.weather_direction_e;
    public static final int weather_direction_ene = R.string.weather_direction_ene;
    public static final int weather_direction_ese = R.string.weather_direction_ese;
    public static final int weather_direction_n = R.string.weather_direction_n;
    public static final int weather_direction_ne = R.string.weather_direction_ne;
    public static final int weather_direction_nne = R.string.weather_direction_nne;
    public static final int weather_direction_nnw = R.string.weather_direction_nnw;
    public static final int weather_direction_nw = R.string.weather_direction_nw;
    public static final int weather_direction_s = R.string.weather_direction_s;
    public static final int weather_direction_se = R.string.weather_direction_se;
    public static final int weather_direction_sse = R.string.weather_direction_sse;
    public static final int weather_direction_ssw = R.string.weather_direction_ssw;
    public static final int weather_direction_sw = R.string.weather_direction_sw;
    public static final int weather_direction_w = R.string.weather_direction_w;
    public static final int weather_direction_wnw = R.string.weather_direction_wnw;
    public static final int weather_direction_wsw = R.string.weather_direction_wsw;
    /**
     * weather_morning, noon, evening and night name parts of the day.
     */
    public static final int weather_evening = R.string.weather_evening;
    public static final int weather_from = R.string.weather_from;
    public static final int weather_humidity = R.string.weather_humidity;
    public static final int weather_morning = R.string.weather_morning;
    public static final int weather_night = R.string.weather_night;
    public static final int weather_noon = R.string.weather_noon;
    /**
     * weather_pop and weather_popAmount are a related pair. StringRes2 carries both too.
     */
    public static final int weather_pop = R.string.weather_pop;
    public static final int weather_popAmount = R.string.weather_popAmount;
    public static final int weather_temperature = R.string.weather_temperature;
    /**
     * weather_today, tomorrow and yesterday name days relative to now.
     */
    public static final int weather_today = R.string.weather_today;
    public static final int weather_tomorrow = R.string.weather_tomorrow;
    public static final int weather_wind = R.string.weather_wind;
    public static final int weather_yesterday = R.string.weather_yesterday;
}
