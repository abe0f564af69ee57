package unnamed;

/**
 * The sunrise and sunset row of an open day.
 */
public class ForecastDetailItem implements ForecastItem {
    public final ForecastItem parent;
    public final String sunrise;
    public final String sunset;

    public ForecastDetailItem(ForecastItem parent, String sunrise, String sunset) {
        this.parent = parent;
        this.sunrise = sunrise;
        this.sunset = sunset;
    }
}
