package unnamed;

/**
 * The layout resources that LegalNoticesFragment, MapMaps, Weather,
 * WeatherWidgetConfigureActivity, WeatherWidgetUpdaterWorker name, as the generated {@code R}
 * gives them.
 */
public final class LayoutIds {
    public static final int help_legal_notices = R.layout.help_legal_notices;
    public static final int map_core = R.layout.map_core;
    public static final int weather = R.layout.weather;
    public static final int weather_locations = R.layout.weather_locations;
    public static final int weather_widget_theme = R.layout.weather_widget_theme;
    public static final int widget_weather = R.layout.widget_weather;
    public static final int widget_weather_static_day_target = R.layout.widget_weather_static_day_target;
}
