package de.syrero.rain.core.config;

import android.content.Context;

import androidx.preference.DialogPreference;

import de.syrero.rain.core.util.Utils;
import unnamed.LocationHelper;
import unnamed.WidgetIdLookup;

/**
 * The look and location of one rain widget, keyed "widget_" + widget id. The theme dialog sets the
 * chosen values; save stores them in the widget's preferences, moves the widget to the chosen
 * location and redraws the widgets.
 */
public class WidgetThemeDialogPreference extends DialogPreference {

    public final int widgetId;
    public int themeType;
    public int background;
    public String locationId;
    public float radius;

    public WidgetThemeDialogPreference(Context context, String key) {
        super(context);
        setKey(key);
        setPersistent(false);
        widgetId = Integer.parseInt(key.substring(key.indexOf('_') + 1));
    }

    public void setTheme(int themeType, int background, String locationId, float radius) {
        this.themeType = themeType;
        this.background = background;
        this.locationId = locationId;
        this.radius = radius;
    }

    public void save() {
        Context context = getContext();
        WidgetIdLookup.getPreferences(context, widgetId).edit()
                .putInt("widgetTheme_type", themeType)
                .putInt("widgetTheme_bg", background)
                .putFloat("widgetTheme_radius", radius)
                .apply();
        LocationHelper.moveWidget(context, locationId, widgetId);
        Utils.refreshWidgets(context);
        refresh();
    }

    /**
     * Shows the widget's location as summary.
     */
    public void refresh() {
        Context context = getContext();
        setSummary(LocationHelper.getName(context, LocationHelper.getLocationId(context, widgetId)));
    }
}
