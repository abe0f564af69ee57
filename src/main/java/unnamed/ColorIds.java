package unnamed;

/**
 * The colour resources that HowToOooFragment, UpgradeClickListener, WarningsViewHolder,
 * WeatherWidgetRenderer name, as the generated {@code R} gives them.
 * WarningsViewHolder looks unwx_severity_<n> up by name for each warning severity.
 */
public final class ColorIds {
    public static final int accent = R.color.accent;
    public static final int unwx_severity_0 = R.color.unwx_severity_0;
    public static final int unwx_severity_1 = R.color.unwx_severity_1;
    public static final int unwx_severity_2 = R.color.unwx_severity_2;
    public static final int unwx_severity_3 = R.color.unwx_severity_3;
    public static final int unwx_severity_4 = R.color.unwx_severity_4;
    public static final int weather_widget_dark_blue = R.color.weather_widget_dark_blue;
    public static final int weather_widget_light_blue = R.color.weather_widget_light_blue;
}
