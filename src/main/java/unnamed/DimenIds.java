package unnamed;

/**
 * The dimension resources that WarningsViewHolder names, as the generated {@code R} gives them.
 */
public final class DimenIds {
    public static final int weather_text_medium = R.dimen.weather_text_medium;
    public static final int weather_text_small = R.dimen.weather_text_small;
}
