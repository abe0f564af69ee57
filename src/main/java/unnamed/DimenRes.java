/*
 * Mirrors five R.dimen ids as plain int fields, so code reaches these sizes through this class
 * while each value stays whatever R assigns.
 */
package unnamed;

/**
 * The dimension resources that WeatherWidgetRenderer names, as the generated {@code R} gives them.
 */
public final class DimenRes {
    /**
     * Each value is a resource id, not a size; the size comes only from resolving the id through
     * Resources.
     */
    public static final int weather_widget_compact_current_four_items_width = R.dimen.weather_widget_compact_current_four_items_width;
    public static final int weather_widget_compact_current_three_items_width = R.dimen.weather_widget_compact_current_three_items_width;
    public static final int weather_widget_internal_padding = R.dimen.weather_widget_internal_padding;
    public static final int weather_widget_medium_horizontal_divider_inset = R.dimen.weather_widget_medium_horizontal_divider_inset;
    public static final int weather_widget_narrow_horizontal_divider_inset = R.dimen.weather_widget_narrow_horizontal_divider_inset;
}
