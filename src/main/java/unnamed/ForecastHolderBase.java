package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the forecast list: its adapter, its text colour (colorMode), the colour of its icons
 * and the icons of an open and a closed row.
 */
public abstract class ForecastHolderBase extends RecyclerView.ViewHolder {
    public final ForecastAdapter adapter;
    public final int colorMode;
    public final int iconColor;
    public final Drawable expandedDrawable;
    public final Drawable collapsedDrawable;

    public ForecastHolderBase(ForecastAdapter adapter, View itemView, int colorMode, int iconColor, Drawable expandedDrawable, Drawable collapsedDrawable) {
        super(itemView);
        this.adapter = adapter;
        this.colorMode = colorMode;
        this.iconColor = iconColor;
        this.expandedDrawable = expandedDrawable;
        this.collapsedDrawable = collapsedDrawable;
    }

    /**
     * Shows the item at position; animationDuration is the list's change duration.
     */
    public abstract void bind(ForecastItem item, long animationDuration, int position);
}
