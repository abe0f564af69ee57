package unnamed;

/**
 * The row below a period or the current conditions: a text (the period's start, or the summary),
 * wind, humidity and the precipitation, if any. Its width follows the row above it.
 */
public class DayForecastItem implements ForecastItem {
    public final String moreText;
    public final String windText;
    public final String humidityText;
    public final String precipitationText;
    int belowWidth;

    public DayForecastItem(String moreText, String windText, String humidityText, String precipitationText) {
        this.moreText = moreText;
        this.windText = windText;
        this.humidityText = humidityText;
        this.precipitationText = precipitationText;
    }

    public int getBelowWidth() {
        return belowWidth;
    }

    public void setBelowWidth(int belowWidth) {
        this.belowWidth = belowWidth;
    }
}
