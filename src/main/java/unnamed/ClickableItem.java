package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A day (or the current conditions) in the forecast list: name, temperatures and condition. A day
 * opens to its sunrise and sunset row (details) and its periods (children, one slot each for
 * morning, afternoon, evening and night).
 */
public class ClickableItem extends ClickableItem2 {
    public final long time;
    public final String dayName;
    public final String maxTemperature;
    public final String minTemperature;
    public final Drawable symbol;
    public final String symbolDescription;
    public ForecastItem details;
    public ForecastFooterItem footer;
    boolean wasExpanded;
    boolean pendingToggle;

    public ClickableItem(String dayName, String maxTemperature, String minTemperature, Drawable symbol, String symbolDescription) {
        this(Long.MIN_VALUE, dayName, maxTemperature, minTemperature, symbol, symbolDescription);
    }

    public ClickableItem(long time, String dayName, String maxTemperature, String minTemperature, Drawable symbol, String symbolDescription) {
        this.time = time;
        this.dayName = dayName;
        this.maxTemperature = maxTemperature;
        this.minTemperature = minTemperature;
        this.symbol = symbol;
        this.symbolDescription = symbolDescription;
    }

    /** Sets the row shown first when the day opens. */
    public void setDetails(ForecastDetailItem details) {
        this.details = details;
    }

    /** Puts a period into its slot (0 morning, 1 afternoon, 2 evening, 3 night). */
    public void setChild(int index, ClickableItem2 child) {
        if (children == null) {
            children = new ClickableItem2[4];
        }
        children[index] = child;
    }

    public boolean hasChildren() {
        return children != null;
    }

    public boolean wasExpanded() {
        return wasExpanded;
    }

    public void setWasExpanded(boolean wasExpanded) {
        this.wasExpanded = wasExpanded;
    }

    public boolean isPendingToggle() {
        return pendingToggle;
    }

    public void setPendingToggle(boolean pendingToggle) {
        this.pendingToggle = pendingToggle;
    }
}
