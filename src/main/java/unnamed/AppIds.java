package unnamed;

/**
 * The view id resources that DayForecastViewHolder2 names, as the generated {@code R} gives them.
 */
public final class AppIds {
    public static final int day1_below = R.id.day1_below;
    public static final int day1_humidity = R.id.day1_humidity;
    public static final int day1_precipitation = R.id.day1_precipitation;
    public static final int day1_precipitationHolder = R.id.day1_precipitationHolder;
    public static final int day1_wind = R.id.day1_wind;
    public static final int day1more = R.id.day1more;
}
