/*
 * Renders the watch widget bitmap from the sw_widget layout. The one-argument constructor sets
 * init mode, which shows only a refresh icon. The data constructor stores a state, current and
 * previous strength, proximity and area, plus the preferences holding display thresholds.
 * applyInnerLayout, the hook the base class uses to fill the inner layout, works in three steps.
 * It first zeroes readings below the configured thresholds. It then chooses between a message
 * panel, an icon, or the bar display. Finally, for each of the three measures, it sets three
 * progress bars and shows the neutral, more or less view, chosen by comparing against the previous
 * value.
 */
package de.syrero.rain.core.smartwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import de.syrero.mutil.MMath;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.extension.util.widget.SmartWatchWidgetImage;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;

public class SWWidgetImage extends SmartWatchWidgetImage implements RainAConstants {

    /**
     * Only set by the data constructor; in init mode it stays null and is never read.
     */
    SharedPreferences preferences;

    int state;

    int strength;

    float proximity;

    float area;

    int previousStrength;

    float previousProximity;

    float previousArea;

    /**
     * True selects the refresh-only layout in applyInnerLayout; the data constructor clears it.
     */
    boolean init = false;

    public SWWidgetImage(Context context) {
        super(context);
        setInnerLayoutResourceId(R.layout.sw_widget);
        setIconByResourceId(R.drawable.sw_launcher1);

        init = true;
    }

    public SWWidgetImage(Context context, SharedPreferences preferences, int state, int strength,
            float proximity, float area, int previousStrength, float previousProximity,
            float previousArea) {
        super(context);
        // Set the id of XML layout to use.
        setInnerLayoutResourceId(R.layout.sw_widget);

        setIconByResourceId(R.drawable.sw_launcher1);

        init = false;

        this.preferences = preferences;

        this.state = state;
        this.strength = strength;
        this.proximity = proximity;
        this.area = area;

        this.previousStrength = previousStrength;
        this.previousProximity = previousProximity;
        this.previousArea = previousArea;

    }

    @Override
    protected void applyInnerLayout(LinearLayout layout) {

        TextView text = layout.findViewById(R.id.message);
        text.setTextColor(Color.WHITE);

        if (init) {
            ((ImageView) layout.findViewById(R.id.widget_icon2)).setImageResource((R.drawable.widget_refresh));
            layout.findViewById(R.id.messageParent).setVisibility(View.GONE);
            layout.findViewById(R.id.widget_icon).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.displays_new).setVisibility(View.GONE);

        } else {
            // A strength threshold of -1 (the default) turns that check off. The area threshold
            // defaults to 0.5.
            int widgetStrengthFrom = preferences.getInt("widgetStrengthFrom", -1);
            float widgetAreaFrom = preferences.getFloat("widgetAreaFrom", 0.5f);

            // Because && binds tighter than ||, either enabled threshold that is not reached
            // zeroes all three values. For example, area 0.3 against the default 0.5 gives 0/0/0.
            // The zeroing happens before the trend comparisons below, so a reading under the
            // threshold counts as a drop to zero.
            if (widgetStrengthFrom != -1 && strength < widgetStrengthFrom
                    || widgetAreaFrom != -1 && area < widgetAreaFrom) {
                strength = 0;
                proximity = 0;
                area = 0;
            }

            // str stays null when no case below matches, which is the normal case of a
            // non-negative state with non-zero readings.
            CharSequence str = null;
            int image = -1;

            // States -3, -2 and -1 each have their own message. Otherwise a zero strength or
            // proximity selects the "strength0" text.
            if (state == -3) {

                str = mContext.getText(R.string.strength_3);

            } else if (state == -2) {

                str = mContext.getText(R.string.strength_2);

            } else if (state == -1) {
                image = R.drawable.widget_connectivity_thin;
                str = mContext.getText(R.string.strength_1);

            } else if (strength == 0 || proximity == 0) {
                str = mContext.getText(R.string.strength0);
            }

            // Only state -1 ends with an icon; -3 and -2 force image to -1 again.
            if (state == -3) {

                image = -1;

            } else if (state == -2) {

                image = -1;

            } else if (state == -1) {
                image = R.drawable.widget_connectivity_thin;
            }

            text.setText(str);

            // The message panel is shown only for -3 and -2, so the texts set for -1 and for zero
            // readings stay hidden behind the icon or the bars.
            if (state == -3 || state == -2) {

                layout.findViewById(R.id.messageParent).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.widget_icon).setVisibility(View.GONE);
                layout.findViewById(R.id.displays_new).setVisibility(View.GONE);
            } else if (image != -1) {
                layout.findViewById(R.id.messageParent).setVisibility(View.GONE);
                layout.findViewById(R.id.widget_icon).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.displays_new).setVisibility(View.GONE);
                ((ImageView) layout.findViewById(R.id.widget_icon2)).setImageResource((image));
            } else {
                layout.findViewById(R.id.messageParent).setVisibility(View.GONE);
                layout.findViewById(R.id.widget_icon).setVisibility(View.GONE);
                layout.findViewById(R.id.displays_new).setVisibility(View.VISIBLE);
            }

            // Strength is already an int. The (int) casts on area below truncate, so 2.9 becomes
            // 2.
            int percent = (int) MMath.ceil(proximity);

            ((ProgressBar) layout.findViewById(R.id.proximity_new)).setProgress(percent);
            ((ProgressBar) layout.findViewById(R.id.proximity_new_more)).setProgress(percent);
            ((ProgressBar) layout.findViewById(R.id.proximity_new_less)).setProgress(percent);

            ((ProgressBar) layout.findViewById(R.id.strength_new)).setProgress(strength);
            ((ProgressBar) layout.findViewById(R.id.strength_new_more)).setProgress(strength);
            ((ProgressBar) layout.findViewById(R.id.strength_new_less)).setProgress(strength);

            ((ProgressBar) layout.findViewById(R.id.area_new)).setProgress((int) area);
            ((ProgressBar) layout.findViewById(R.id.area_new_more)).setProgress((int) area);
            ((ProgressBar) layout.findViewById(R.id.area_new_less)).setProgress((int) area);

            // A rise must exceed the previous value by more than 0.0001, while any fall counts.
            // For example, previous 10 and current 10.00005 shows the neutral view.
            if (proximity > previousProximity + 0.0001f) {
                layout.findViewById(R.id.proximity_new_view).setVisibility(View.GONE);
                layout.findViewById(R.id.proximity_new_more_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.proximity_new_less_view).setVisibility(View.GONE);
            } else if (proximity < previousProximity) {
                layout.findViewById(R.id.proximity_new_view).setVisibility(View.GONE);
                layout.findViewById(R.id.proximity_new_more_view).setVisibility(View.GONE);
                layout.findViewById(R.id.proximity_new_less_view).setVisibility(View.VISIBLE);
            } else {
                layout.findViewById(R.id.proximity_new_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.proximity_new_more_view).setVisibility(View.GONE);
                layout.findViewById(R.id.proximity_new_less_view).setVisibility(View.GONE);
            }

            // Strength uses an exact comparison: more, less, or neutral when equal.
            if (strength > previousStrength) {
                layout.findViewById(R.id.strength_new_view).setVisibility(View.GONE);
                layout.findViewById(R.id.strength_new_more_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.strength_new_less_view).setVisibility(View.GONE);
            } else if (strength < previousStrength) {
                layout.findViewById(R.id.strength_new_view).setVisibility(View.GONE);
                layout.findViewById(R.id.strength_new_more_view).setVisibility(View.GONE);
                layout.findViewById(R.id.strength_new_less_view).setVisibility(View.VISIBLE);
            } else {
                layout.findViewById(R.id.strength_new_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.strength_new_more_view).setVisibility(View.GONE);
                layout.findViewById(R.id.strength_new_less_view).setVisibility(View.GONE);
            }

            // Area is compared exactly after the threshold zeroing, unlike the tolerance used for
            // proximity.
            if (area > previousArea) {
                layout.findViewById(R.id.area_new_view).setVisibility(View.GONE);
                layout.findViewById(R.id.area_new_more_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.area_new_less_view).setVisibility(View.GONE);
            } else if (area < previousArea) {
                layout.findViewById(R.id.area_new_view).setVisibility(View.GONE);
                layout.findViewById(R.id.area_new_more_view).setVisibility(View.GONE);
                layout.findViewById(R.id.area_new_less_view).setVisibility(View.VISIBLE);
            } else {
                layout.findViewById(R.id.area_new_view).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.area_new_more_view).setVisibility(View.GONE);
                layout.findViewById(R.id.area_new_less_view).setVisibility(View.GONE);
            }

        }
    }
}
