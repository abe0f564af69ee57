package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather screen's list: the current conditions (setCurrent), the warnings (setWarnings) and
 * the days of the forecast (setDays), in this order. The day rows add and remove their own rows
 * when they open or close, so the forecast section is everything after the first two.
 */
public class ForecastAdapter extends RecyclerView.Adapter<ForecastHolderBase> {
    static final int TYPE_DAY = 0;
    static final int TYPE_BELOW = 1;
    static final int TYPE_SUN = 2;
    static final int TYPE_WARNINGS = 3;
    static final int TYPE_FOOTER = 4;

    final Context context;
    final long animationDuration;
    final Handler handler;
    final float density;
    final int color;
    final int colorDark;
    final int accent;
    final Drawable expandMore;
    final Drawable expandLess;
    boolean footerEnabled;
    final boolean warningsEnabled;
    final List<ForecastItem> items = new ArrayList<>();
    int currentCount;
    int warningsCount;

    public ForecastAdapter(Context context, long animationDuration, Handler handler, float density, int color, int colorDark, int accent,
                           Drawable expandMore, Drawable expandLess, boolean footerEnabled, boolean warningsEnabled) {
        this.context = context;
        this.animationDuration = animationDuration;
        this.handler = handler;
        this.density = density;
        this.color = color;
        this.colorDark = colorDark;
        this.accent = accent;
        this.expandMore = expandMore;
        this.expandLess = expandLess;
        this.footerEnabled = footerEnabled;
        this.warningsEnabled = warningsEnabled;
    }

    public Context getContext() {
        return context;
    }

    public List<ForecastItem> getItems() {
        return items;
    }

    /** The rows below a period take the width the period row gives them; there is no default. */
    public int getDefaultWidth() {
        return 0;
    }

    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    public boolean hasFooterContent() {
        return false;
    }

    public Object getFooterContent() {
        return null;
    }

    /** Shows the current conditions; null clears them. */
    public void setCurrent(List<ForecastItem> current) {
        currentCount = replace(0, currentCount, current);
    }

    /** Shows the warnings; null clears them. */
    public void setWarnings(List<ForecastItem> warnings) {
        warningsCount = replace(currentCount, warningsCount, warningsEnabled ? warnings : null);
    }

    /** Shows the days of the forecast; null clears them. A day that is to be open opens when shown. */
    public void setDays(List<ForecastItem> days) {
        if (days != null) {
            for (ForecastItem item : days) {
                if (item instanceof ClickableItem && ((ClickableItem) item).isExpanded()) {
                    ((ClickableItem) item).setExpanded(false);
                    ((ClickableItem) item).setPendingToggle(true);
                }
            }
        }
        int start = currentCount + warningsCount;
        replace(start, items.size() - start, days);
    }

    int replace(int start, int count, List<ForecastItem> section) {
        for (int i = 0; i < count; i++) {
            items.remove(start);
        }
        if (count > 0) {
            notifyItemRangeRemoved(start, count);
        }
        if (section == null || section.isEmpty()) {
            return 0;
        }
        items.addAll(start, section);
        notifyItemRangeInserted(start, section.size());
        return section.size();
    }

    /**
     * The position of a day of the forecast (by its start time), or of its period or hour when
     * these are shown; -1 when the day is not in the list.
     */
    public int findPosition(long dayTime, long periodTime, long hourTime) {
        int found = -1;
        for (int i = currentCount + warningsCount; i < items.size(); i++) {
            ForecastItem item = items.get(i);
            if (!(item instanceof ClickableItem)) {
                continue;
            }
            long time = ((ClickableItem) item).time;
            if (!(item instanceof PeriodItem) && time == dayTime) {
                found = i;
            } else if (found >= 0 && item instanceof PeriodItem && (time == periodTime || time == hourTime)) {
                found = i;
            }
        }
        return found;
    }

    @Override
    public int getItemViewType(int position) {
        ForecastItem item = items.get(position);
        if (item instanceof ClickableItem) {
            return TYPE_DAY;
        } else if (item instanceof DayForecastItem) {
            return TYPE_BELOW;
        } else if (item instanceof ForecastDetailItem) {
            return TYPE_SUN;
        } else if (item instanceof WarningsData) {
            return TYPE_WARNINGS;
        }
        return TYPE_FOOTER;
    }

    @NonNull
    @Override
    public ForecastHolderBase onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_DAY:
                return new DayForecastViewHolder(this, inflater.inflate(R.layout.weather_day, parent, false), handler, color, accent, expandLess, expandMore);
            case TYPE_BELOW:
                return new DayForecastViewHolder2(this, inflater.inflate(R.layout.weather_day_details, parent, false), color, colorDark, accent, null, null);
            case TYPE_SUN:
                return new WeatherViewHolder(this, inflater.inflate(R.layout.weather_sun, parent, false), IconFactory.getWeatherTypeface(context), density, color, accent, null, null);
            case TYPE_WARNINGS:
                return new WarningsViewHolder(this, inflater.inflate(R.layout.weather_warnings, parent, false), color, accent);
            default:
                FrameLayout slot = new FrameLayout(parent.getContext());
                slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new FooterHolder(this, slot);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ForecastHolderBase holder, int position) {
        holder.bind(items.get(position), animationDuration, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The ad slot of an open day: shown only while an ad is placed in it.
     */
    static class FooterHolder extends ForecastHolderBase implements RecyclableHolder {
        FooterHolder(ForecastAdapter adapter, View itemView) {
            super(adapter, itemView, 0, 0, null, null);
        }

        @Override
        public void bind(ForecastItem item, long animationDuration, int position) {
            itemView.setVisibility(((ForecastFooterItem) item).getAd() != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public void release() {
            itemView.setVisibility(View.GONE);
        }
    }
}
