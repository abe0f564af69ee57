package unnamed;

/**
 * The string resources that DayForecastViewHolder2, HowToOooFragment name, as the generated {@code
 * R} gives them.
 */
public final class AppStrings {
    public static final int ds_wind = R.string.ds_wind;
    public static final int help_mapCoverage = R.string.help_mapCoverage;
    public static final int weather_forecastShow = R.string.weather_forecastShow;
    public static final int weather_humidityDesc = R.string.weather_humidityDesc;
    public static final int weather_popDesc = R.string.weather_popDesc;
}
