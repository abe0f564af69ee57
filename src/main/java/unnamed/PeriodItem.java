package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A part of a day (or an hour of it) in the forecast list, with its wind, humidity and
 * precipitation row below it and its hours as sub-rows.
 */
public class PeriodItem extends ClickableItem {
    public final ForecastItem parent;

    public PeriodItem(long time, ForecastItem parent, String name, String maxTemperature, String minTemperature, Drawable symbol, String symbolDescription) {
        super(time, name, maxTemperature, minTemperature, symbol, symbolDescription);
        this.parent = parent;
    }

    /** Sets the row shown below this one. */
    public void setBelowItem(DayForecastItem belowItem) {
        this.belowItem = belowItem;
    }

    public void setChildren(PeriodItem[] children) {
        this.children = children;
    }

    public void setChild(int index, PeriodItem child) {
        children[index] = child;
    }
}
