/*
 * Binds one day row of a forecast list and expands or collapses it in place. bind fills the views
 * and wires a click listener only when the item has details. It animates the right-hand
 * temperatures when the expanded flag differs from the state last drawn, and records that state
 * with setWasExpanded. A click flips the flag and edits the adapter's item list directly:
 * expanding inserts the details row, each child with its below item and an optional footer right
 * after this row, collapsing removes them, and each edit ends with the matching notify call. bind
 * also hands a measured width to the next row and replays a pending toggle.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DayForecastViewHolder extends ForecastHolderBase {

    public TextView dayText;
    public ImageView expandIcon;
    public ViewGroup rightLayout;
    public TextView minTempText;
    public TextView maxTempText;
    public ImageView symbolImage;
    public TextView symbolDescriptionText;
    public ViewGroup mainLayout;

    /**
     * bind calls removeCallbacksAndMessages(null) on this handler before posting a toggle replay,
     * so anything else queued on it is dropped too.
     */
    public Handler handler;

    /**
     * Looks up each child view once. The day label and the maximum temperature take
     * minMaxTempColor, while the minimum temperature keeps its layout color.
     */
    public DayForecastViewHolder(ForecastAdapter adapter, View itemView, Handler handler, int minMaxTempColor, int expandIconTintPaint,
                                 Drawable expandedIcon, Drawable collapsedIcon) {
        super(adapter, itemView, minMaxTempColor, expandIconTintPaint, expandedIcon, collapsedIcon);
        mainLayout = itemView.findViewById(ResourceIds2.day_main);
        dayText = itemView.findViewById(ResourceIds2.day);
        dayText.setTextColor(minMaxTempColor);
        expandIcon = itemView.findViewById(ResourceIds2.day_expand);
        rightLayout = itemView.findViewById(ResourceIds2.day_right);
        minTempText = itemView.findViewById(ResourceIds2.day_temperatureMin);
        maxTempText = itemView.findViewById(ResourceIds2.day_temperatureMax);
        maxTempText.setTextColor(minMaxTempColor);
        symbolImage = itemView.findViewById(ResourceIds2.day_symbol);
        symbolDescriptionText = itemView.findViewById(ResourceIds2.day_symbolDescription);
        this.handler = handler;
    }

    @Override
    public void bind(final ForecastItem forecastItem, long animationDuration, int position) {
        // Input that is not a ClickableItem is reported and skipped, leaving the views showing
        // whatever was bound before.
        if (!(forecastItem instanceof ClickableItem)) {
            Diagnostics.reportUnexpectedType();
            return;
        }
        final ClickableItem item = (ClickableItem) forecastItem;

        // Built fresh on every bind and capturing this item, so the listener stored on the item
        // and on the layout always acts on the item last bound here.
        final View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read at click time because inserts and removals above this row can shift it
                // after bind.
                int position = getAdapterPosition();

                boolean expanded = item.isExpanded();
                boolean newExpanded = !expanded;

                // This is the state the last bind drew. The list changes only when the new state
                // differs from it, so a second click before the rebind is ignored.
                boolean currentExpansion = item.wasExpanded();
                if (newExpanded == currentExpansion) {
                    return;
                }

                // The flag flips even when the list edit below is skipped because the item list or
                // the details are null.
                item.setExpanded(newExpanded);

                final List<ForecastItem> items = adapter.getItems();

                if (newExpanded != currentExpansion && items != null && item.details != null) {
                    // Rebinds this row, so bind sees isExpanded differ from wasExpanded and
                    // animates the icon and temperatures.
                    adapter.notifyItemChanged(position);

                    // Starts at 1 for the details row; each row added below raises it, so one
                    // range notify covers all insertions.
                    int itemCount = 1;
                    if (!expanded) {
                        int realPosition = position + 1;

                        items.add(realPosition, item.details);

                        if (item.hasChildren()) {
                            for (ClickableItem2 f : item.children) {
                                if (f == null) {
                                    continue;
                                }
                                // Each non-null child adds two rows, itself then its belowItem.
                                // For example, details, three children and a footer give 1 + 6 + 1
                                // = 8 rows inserted at position + 1.
                                items.add(realPosition + itemCount, f);
                                itemCount++;
                                // Children are inserted collapsed, so stale expanded flags are
                                // cleared. A child with only detailExpanded set is treated as an
                                // impossible state and throws.
                                if (f.isExpanded() || f.isDetailExpanded()) {
                                    if (f.isExpanded() && !f.isDetailExpanded()) {
                                        f.setExpanded(false);
                                    } else if (f.isExpanded() && f.isDetailExpanded()) {
                                        f.setExpanded(false);
                                        f.setDetailExpanded(false);
                                    } else {
                                        throw new IllegalStateException("expanded " + f.isExpanded() + " " + f.isDetailExpanded());
                                    }
                                }
                                items.add(realPosition + itemCount, f.belowItem);
                                itemCount++;
                            }
                            // The footer is created once per item and its content fetched once, so
                            // later expansions reuse the same footer object. It is added only when
                            // the item has children.
                            if (adapter.isFooterEnabled() && adapter.hasFooterContent()) {
                                if (item.footer == null) {
                                    item.footer = new ForecastFooterItem(item);
                                }
                                if (item.footer.content == null) {
                                    item.footer.content = adapter.getFooterContent();
                                }
                                items.add(realPosition + itemCount, item.footer);
                                itemCount++;
                            }
                        }

                        adapter.notifyItemRangeInserted(realPosition, itemCount);
                    } else {
                        // When nothing follows this row, both the removal and the notify are
                        // skipped.
                        if (items.size() > position + 1) {
                            // The details row was inserted first, so it is the row directly below.
                            items.remove(position + 1);

                            if (item.hasChildren()) {
                                // Counts the rows removed after the details row. Each removal
                                // shifts the next row into position + 1, so every removal uses
                                // that same index.
                                int i = 0;
                                for (ClickableItem2 f : item.children) {
                                    if (f == null) {
                                        continue;
                                    }
                                    if (items.size() > position + 1) {
                                        items.remove(position + 1);
                                        i++;
                                        // An expanded child also removes one row per non-null
                                        // grandchild, each followed by a DayForecastItem if one is
                                        // present. A collapsed child removes only one following
                                        // DayForecastItem.
                                        if (f.isExpanded() || f.isDetailExpanded()) {
                                            ClickableItem2[] items2 = f.children;
                                            for (ClickableItem2 f2 : items2) {
                                                if (f2 == null) {
                                                    continue;
                                                }
                                                if (items.size() > position + 1) {
                                                    items.remove(position + 1);
                                                    i++;
                                                    if (items.size() > position + 1 && items.get(position + 1) instanceof DayForecastItem) {
                                                        items.remove(position + 1);
                                                        i++;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (items.size() > position + 1 && items.get(position + 1) instanceof DayForecastItem) {
                                                items.remove(position + 1);
                                                i++;
                                            }
                                        }
                                        // Cleared so the next expansion shows this child
                                        // collapsed.
                                        f.setExpanded(false);
                                        f.setDetailExpanded(false);
                                    }
                                }
                                // The footer is removed only if the row now below is a
                                // ForecastFooterItem, so a list without one is left intact.
                                if (adapter.isFooterEnabled() && items.size() > position + 1 && items.get(position + 1) instanceof ForecastFooterItem) {
                                    items.remove(position + 1);
                                    i++;
                                }

                                // For example, two collapsed children, each with a DayForecastItem
                                // below, plus a footer give i = 2 + 2 + 1 = 5 and itemCount = 6.
                                // With no children, itemCount stays 1.
                                itemCount = 1 + i;
                            }

                            adapter.notifyItemRangeRemoved(position + 1, itemCount);
                        }
                    }
                }
            }
        };

        // Without details the row stays enabled but unclickable, and the item keeps no listener,
        // so no expansion can start from it.
        if (item.details != null) {
            mainLayout.setOnClickListener(onClickListener);
            item.setClickListener(onClickListener);
            mainLayout.setEnabled(true);
        } else {
            mainLayout.setOnClickListener(null);
            mainLayout.setClickable(false);
            mainLayout.setEnabled(true);
            item.setClickListener(null);
            dayText.setClickable(false);
        }

        boolean expanded = item.isExpanded();
        // True only when the flag changed since the last bind. A rebind after a click animates,
        // while a rebind with no change sets the views at once.
        final boolean animate = item.wasExpanded() != expanded;

        if (expanded) {
            if (animate) {
                // Only rows with children hide their temperatures when expanded; a details-only
                // row keeps them shown.
                if (item.hasChildren()) {
                    rightLayout.animate().alpha(0.0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // INVISIBLE keeps the layout's space while GONE removes the minimum
                            // temperature. Alpha goes back to 1 so that a later show is not
                            // transparent.
                            rightLayout.setVisibility(View.INVISIBLE);
                            minTempText.setVisibility(View.GONE);
                            rightLayout.setAlpha(1.0f);
                        }
                    }).start();
                }
            } else {
                if (item.hasChildren()) {
                    rightLayout.setVisibility(View.INVISIBLE);
                    minTempText.setVisibility(View.GONE);
                }
            }
            expandIcon.setImageDrawable(expandedDrawable);
        } else {
            if (animate) {
                if (item.hasChildren()) {
                    // Starts transparent so the fade-in below runs from 0 to 1.
                    rightLayout.setAlpha(0.0f);
                }
            }
            rightLayout.setVisibility(View.VISIBLE);
            minTempText.setVisibility(View.VISIBLE);
            if (animate) {
                if (item.hasChildren()) {
                    // setListener(null) replaces the fade-out listener still held by the view's
                    // animator, which would otherwise hide the layout at the end of this fade-in.
                    rightLayout.animate().alpha(1.0f).setDuration(animationDuration).setListener(null).start();
                } else {
                    rightLayout.setAlpha(1.0f);
                }
            } else {
                rightLayout.setAlpha(1.0f);
            }
            expandIcon.setImageDrawable(collapsedDrawable);
        }

        // INVISIBLE rather than GONE keeps the icon's space whether or not details exist.
        expandIcon.setVisibility(item.details != null ? View.VISIBLE : View.INVISIBLE);

        // Must come after the animation choice: onClick compares against this value, and the next
        // bind derives animate from it.
        item.setWasExpanded(expanded);

        dayText.setText(item.dayName);
        maxTempText.setText(item.maxTemperature);
        minTempText.setText(item.minTemperature);
        symbolImage.setImageDrawable(item.symbol);
        symbolDescriptionText.setText(item.symbolDescription);
        updateAccessibility(item.details != null, item);

        List<ForecastItem> items = adapter.getItems();
        // Runs only when the next row is a DayForecastItem. It measures the right layout
        // unconstrained and passes that width, less the visible non-empty minimum temperature and
        // clamped at 0, to the next row.
        if (items != null && items.size() > position + 1 && items.get(position + 1) instanceof DayForecastItem) {
            DayForecastItem item2 = (DayForecastItem) items.get(position + 1);
            int w;

            int specW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            rightLayout.measure(specW, specH);

            w = rightLayout.getMeasuredWidth();
            CharSequence s = minTempText.getText();
            // For example, a 180 px layout with a 60 px minimum text gives 120. When the minimum
            // text is GONE or empty, the whole width is used.
            if (minTempText.getVisibility() == View.GONE || s == null || s.length() <= 0) {
                if (w < 0) {
                    w = 0;
                }
            } else {
                if (w - minTempText.getMeasuredWidth() < 0) {
                    w = 0;
                } else {
                    w -= minTempText.getMeasuredWidth();
                }
            }

            // Zero widths and unchanged values are not stored. If the next row's on-screen holder
            // is a DayForecastViewHolder2, it gets the width at once instead of waiting for a
            // rebind.
            if (w > 0 && w != item2.getBelowWidth()) {
                item2.setBelowWidth(w);

                if (itemView.getParent() instanceof RecyclerView) {
                    RecyclerView.ViewHolder holder =
                        ((RecyclerView) itemView.getParent()).findViewHolderForAdapterPosition(position + 1);
                    if (holder instanceof DayForecastViewHolder2) {
                        DayForecastViewHolder2 h2 = (DayForecastViewHolder2) holder;
                        h2.setBelowWidth(w);
                    }
                }
            }
        }

        // The flag is cleared before the replayed click, so the rebind that click causes does not
        // post another. Posting defers the click until this bind has returned.
        if (item.isPendingToggle()) {
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    item.setPendingToggle(false);
                    onClickListener.onClick(itemView);
                }
            });
        }
    }

    /**
     * Skips null or empty sentences and puts ". " only between the kept ones. For example,
     * "Monday", null, "20", "" gives "Monday. 20".
     */
    public final void appendSentence(StringBuilder bob, String sentence) {
        if (sentence != null && sentence.length() != 0) {
            if (bob.length() > 0) {
                bob.append(". ");
            }
            bob.append(sentence);
        }
    }

    /**
     * The order is fixed: day, condition, maximum temperature, then minimum temperature.
     */
    public final String buildDescription(String forecast, String condition, String maxTemp, String minTemp) {
        StringBuilder bob = new StringBuilder();
        appendSentence(bob, forecast);
        appendSentence(bob, condition);
        appendSentence(bob, maxTemp);
        appendSentence(bob, minTemp);
        return bob.toString();
    }

    /**
     * Hides each child view from accessibility, so services read mainLayout as one node with the
     * combined description. clickable follows whether details exist.
     */
    public final void updateAccessibility(boolean clickable, ClickableItem item) {
        expandIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        dayText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        minTempText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        maxTempText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        symbolImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        symbolDescriptionText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        mainLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        mainLayout.setContentDescription(buildDescription(item.dayName, item.symbolDescription, item.maxTemperature, item.minTemperature));

        mainLayout.setClickable(clickable);
    }
}
