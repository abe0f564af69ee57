package de.syrero.rain.core.config;

import android.content.Context;

import androidx.preference.DialogPreference;

import de.syrero.rain.core.MapWidgetUpdaterWorker;
import unnamed.LocationHelper;
import unnamed.WidgetIdLookup;

/**
 * The map style, location and radius of one map widget, keyed "widget_" + widget id. save stores
 * the values chosen in the dialog and schedules a redraw.
 */
public class MapWidgetThemeDialogPreference extends DialogPreference {

    public final int widgetId;
    public int mapMode;
    public String locationId;
    public float radius;

    public MapWidgetThemeDialogPreference(Context context, String key) {
        super(context);
        setKey(key);
        setPersistent(false);
        widgetId = Integer.parseInt(key.substring(key.indexOf('_') + 1));
    }

    public void setValues(int mapMode, String locationId, float radius) {
        this.mapMode = mapMode;
        this.locationId = locationId;
        this.radius = radius;
    }

    public void save() {
        Context context = getContext();
        WidgetIdLookup.getPreferences(context, widgetId).edit()
                .putInt("widget_map", mapMode)
                .putFloat("widgetTheme_radius", radius)
                .apply();
        LocationHelper.moveWidget(context, locationId, widgetId);
        MapWidgetUpdaterWorker.scheduleUpdate(context, System.currentTimeMillis());
    }
}
