package unnamed;

/**
 * The string resources that WeatherAds names, as the generated {@code R} gives them.
 */
public final class AdsStringRes {
    public static final int shop = R.string.shop;
}
