/*
 * Binds a forecast row that shows sunrise and sunset icons and times. bind accepts only a
 * ForecastDetailItem and calls Diagnostics.fail for anything else. The row takes its click
 * listener from the item just before it in the adapter when that item is a ClickableItem, and
 * otherwise has its listener cleared. The icons come from IconFactory using font strings and a
 * typeface, sized by DeviceUtil.useSmallIcons. setUpAccessibility then hides the child views from
 * accessibility and gives the whole row one spoken description built by describe.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class WeatherViewHolder extends ForecastHolderBase {
    /**
     * Scale passed to IconFactory for both the sunrise and the sunset icon.
     */
    public float iconScale;
    public ImageView sunriseIcon;
    public ImageView sunsetIcon;
    public TextView sunriseText;
    public TextView sunsetText;
    public Typeface typeface;

    public WeatherViewHolder(ForecastAdapter forecastAdapter, View view, Typeface typeface, float scale, int colorMode, int iconColor, Drawable expandedDrawable, Drawable collapsedDrawable) {
        super(forecastAdapter, view, colorMode, iconColor, expandedDrawable, collapsedDrawable);
        this.iconScale = scale;
        this.typeface = typeface;
        this.sunriseIcon = view.findViewById(R.id.sunrise);
        this.sunsetIcon = view.findViewById(R.id.sunset);
        this.sunriseText = view.findViewById(R.id.sunriseDescription);
        this.sunsetText = view.findViewById(R.id.sunsetDescription);
    }

    @Override
    public void bind(ForecastItem forecastItem, long id, int position) {
        if (forecastItem instanceof ForecastDetailItem) {
            boolean hasClickListener;
            // Position 0 has no preceding item, so the lookup at position - 1 is skipped.
            if (position > 0) {
                List<ForecastItem> items = adapter.getItems();
                ForecastItem previousItem = items.get(position - 1);
                ClickableItem clickableItem;
                if (previousItem == null || !(previousItem instanceof ClickableItem)) {
                    hasClickListener = false;
                } else {
                    clickableItem = (ClickableItem) previousItem;
                    this.itemView.setOnClickListener(clickableItem.getClickListener());
                    hasClickListener = true;
                }
            } else {
                hasClickListener = false;
            }
            // Clears any listener an earlier bind left on this same itemView when no clickable
            // predecessor exists now.
            if (!hasClickListener) {
                this.itemView.setOnClickListener(null);
            }
            ForecastDetailItem forecastDetailItem = (ForecastDetailItem) forecastItem;
            Context context = adapter.getContext();
            int primarySize;
            int secondarySize;
            // Small-icon devices get sizes 16 and 14, and others get 24 and 22.
            if (DeviceUtil.useSmallIcons(context)) {
                primarySize = 16;
                secondarySize = 14;
            } else {
                primarySize = 24;
                secondarySize = 22;
            }
            this.sunriseIcon.setImageDrawable(IconFactory.createIcon(context, context.getString(R.string.wi_sunrise), this.typeface, primarySize, secondarySize, this.iconScale, this.iconColor));
            this.sunsetIcon.setImageDrawable(IconFactory.createIcon(context, context.getString(R.string.wi_sunset), this.typeface, primarySize, secondarySize, this.iconScale, this.iconColor));
            this.sunriseText.setText(forecastDetailItem.sunrise);
            this.sunsetText.setText(forecastDetailItem.sunset);
            // Must run after the texts are set, because describe reads them back from the
            // TextViews.
            setUpAccessibility(hasClickListener);
            return;
        }
        // Reached for any other item type, and nothing on the row is updated.
        Diagnostics.fail();
    }

    /**
     * Skips null or empty text, and adds ". " only when something was already written. For
     * example, sunrise "6:10" with an empty sunset gives just the sunrise label, a space and
     * "6:10". With both present, the result is label 6:10. label 19:45.
     */
    public final void appendDescription(StringBuilder stringBuilder, int i, CharSequence charSequence) {
        if (charSequence != null && charSequence.length() != 0) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(". ");
            }
            stringBuilder.append(this.itemView.getResources().getString(i));
            stringBuilder.append(" ");
            stringBuilder.append(charSequence);
        }
    }

    public final String describe() {
        StringBuilder stringBuilder = new StringBuilder();
        appendDescription(stringBuilder, R.string.weather_sunrise, this.sunriseText.getText());
        appendDescription(stringBuilder, R.string.weather_sunset, this.sunsetText.getText());
        return stringBuilder.toString();
    }

    /* Lets the row be read as a single description instead of its child views. */
    public final void setUpAccessibility(boolean hasParent) {
        int notImportantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO;
        this.sunriseIcon.setImportantForAccessibility(notImportantForAccessibility);
        this.sunriseText.setImportantForAccessibility(notImportantForAccessibility);
        this.sunsetIcon.setImportantForAccessibility(notImportantForAccessibility);
        this.sunsetText.setImportantForAccessibility(notImportantForAccessibility);
        View view = this.itemView;
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        view.setContentDescription(describe());
        // Clickability follows bind's hasClickListener, so a row without a borrowed listener is
        // announced as not clickable.
        view.setClickable(hasParent);
    }
}
