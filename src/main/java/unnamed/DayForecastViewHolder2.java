/*
 * Fills one day-forecast row from a DayForecastItem. bind takes its click listener from the item
 * one position earlier in the adapter. It resolves the width of the lower container through a
 * chain of fallbacks, then sets the wind, humidity and precipitation text. It calls
 * updateAccessibility last, because buildDescription reads the text views and the precipitation
 * visibility that bind has just set.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class DayForecastViewHolder2 extends ForecastHolderBase {

    /**
     * Width read from the lower container's layout params at construction, or 0 when it has none;
     * bind uses it as the last width fallback.
     */
    public int belowWidth;
    public TextView moreLabel;
    public TextView windView;
    public TextView humidityView;
    public TextView precipitationView;
    public View precipitationHolder;
    public ViewGroup belowContainer;

    public DayForecastViewHolder2(ForecastAdapter adapter, View itemView, int primaryColor, int moreTextColor, int secondaryColor, Drawable drawable, Drawable accessibleSelector) {
        super(adapter, itemView, primaryColor, secondaryColor, drawable, accessibleSelector);
        TextView textView = itemView.findViewById(AppIds.day1more);
        this.moreLabel = textView;
        textView.setTextColor(moreTextColor);
        this.windView = itemView.findViewById(AppIds.day1_wind);
        this.humidityView = itemView.findViewById(AppIds.day1_humidity);
        this.precipitationView = itemView.findViewById(AppIds.day1_precipitation);
        this.precipitationHolder = itemView.findViewById(AppIds.day1_precipitationHolder);
        ViewGroup belowContainer = itemView.findViewById(AppIds.day1_below);
        this.belowContainer = belowContainer;
        ViewGroup.LayoutParams layoutParams = belowContainer.getLayoutParams();
        this.belowWidth = layoutParams != null ? layoutParams.width : 0;
    }

    /**
     * With a click listener the whole row is read as one block; otherwise the inner
     * container carries the description.
     */
    private void updateAccessibility(boolean hasClickListener) {
        // The description is built from the views' current text, so bind must set that text before
        // calling this method.
        String rowDesc = buildDescription();

        moreLabel.setImportantForAccessibility(
                hasClickListener ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // Children are hidden from accessibility so that the container's single description is
        // read instead of each child's text.
        disableChildAccessibility(belowContainer);
        belowContainer.setContentDescription(rowDesc);

        if (hasClickListener) {
            itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            itemView.setContentDescription(rowDesc);
            belowContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else {
            itemView.setContentDescription(null);
            itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            belowContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    @Override
    public void bind(ForecastItem item, long id, int position) {
        if (!(item instanceof DayForecastItem)) {
            Diagnostics.reportUnexpected();
            return;
        }
        boolean hasListener = false;
        // The listener comes from the item just before this one, not from this item. The row at
        // position 0 never gets one.
        if (position > 0) {
            List<ForecastItem> items = adapter.getItems();
            // Guards against an adapter list that holds fewer items than the position implies.
            if (items != null && items.size() > position - 1) {
                ForecastItem prevItem = items.get(position - 1);
                if (prevItem instanceof ClickableItem2) {
                    View.OnClickListener listener = ((ClickableItem2) prevItem).getClickListener();
                    if (listener != null) {
                        hasListener = true;
                        itemView.setOnClickListener(listener);
                        itemView.setClickable(true);
                    }
                }
            }
        }
        // A recycled holder may still carry a listener from an earlier bind, so it is cleared
        // here.
        if (!hasListener) {
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }

        DayForecastItem dayItem = (DayForecastItem) item;
        // Example: item width 0 and adapter default 0 with a constructor width of 240 gives 240.
        // If all three are 0 or less, setBelowWidth ignores the value.
        int width = dayItem.getBelowWidth();
        if (width <= 0) width = adapter.getDefaultWidth();
        if (width <= 0) width = belowWidth;
        setBelowWidth(width);
        this.moreLabel.setText(dayItem.moreText);
        this.windView.setText(dayItem.windText);
        this.humidityView.setText(dayItem.humidityText);
        // Hiding the view also removes precipitation from buildDescription, which only reads it
        // while it is VISIBLE.
        if (dayItem.precipitationText == null || dayItem.precipitationText.isEmpty()) {
            this.precipitationHolder.setVisibility(View.GONE);
            this.precipitationView.setVisibility(View.GONE);
        } else {
            this.precipitationHolder.setVisibility(View.VISIBLE);
            this.precipitationView.setVisibility(View.VISIBLE);
            this.precipitationView.setText(dayItem.precipitationText);
        }
        updateAccessibility(hasListener);
    }

    /**
     * Builds the full-row description from the row's text views; empty fields are skipped.
     */
    public final String buildDescription() {
        // Example: more text "Details", wind "5 km/h" and empty humidity give "Details. <wind
        // label> 5 km/h".
        StringBuilder sb = new StringBuilder();
        appendIfNotEmpty(sb, moreLabel.getText());
        appendLabeled(sb, itemView.getResources().getString(AppStrings.ds_wind), windView.getText());
        appendLabeled(sb, itemView.getResources().getString(AppStrings.weather_humidityDesc), humidityView.getText());
        if (precipitationView.getVisibility() == View.VISIBLE) {
            appendLabeled(sb, itemView.getResources().getString(AppStrings.weather_popDesc), precipitationView.getText());
        }
        return sb.toString();
    }

    public final void appendIfNotEmpty(StringBuilder sb, CharSequence text) {
        if (text == null || text.length() == 0) return;
        // The ". " separator goes only between entries, never before the first one.
        if (sb.length() > 0) sb.append(". ");
        sb.append(text);
    }

    public final void appendLabeled(StringBuilder sb, String label, CharSequence value) {
        if (value == null || value.length() == 0) return;
        if (sb.length() > 0) sb.append(". ");
        sb.append(label);
        sb.append(" ");
        sb.append(value);
    }

    public final void disableChildAccessibility(View view) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only direct children are changed; their hidden descendants are covered by
            // NO_HIDE_DESCENDANTS.
            group.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public void setBelowWidth(int width) {
        if (width <= 0) return;
        ViewGroup.LayoutParams layoutParams = this.belowContainer.getLayoutParams();
        // An unchanged width skips setLayoutParams, which avoids a needless layout request on each
        // rebind.
        if (layoutParams == null || layoutParams.width == width) return;
        layoutParams.width = width;
        this.belowContainer.setLayoutParams(layoutParams);
    }
}
