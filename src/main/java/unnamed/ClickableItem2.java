package unnamed;

import android.view.View;

/**
 * A forecast row that can open: its click listener, the details row shown below it and its own
 * sub-rows, with their expanded state.
 */
public abstract class ClickableItem2 implements ForecastItem {
    public DayForecastItem belowItem;
    public ClickableItem2[] children;
    boolean expanded;
    boolean detailExpanded;
    View.OnClickListener clickListener;

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isDetailExpanded() {
        return detailExpanded;
    }

    public void setDetailExpanded(boolean detailExpanded) {
        this.detailExpanded = detailExpanded;
    }
}
