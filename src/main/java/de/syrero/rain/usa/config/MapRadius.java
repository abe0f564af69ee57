package de.syrero.rain.usa.config;

import android.content.Context;

import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Utils;

import java.text.DecimalFormat;

/**
 * The radius map of this variant is the OpenStreetMap one.
 */
public class MapRadius extends de.syrero.rain.osm.config.MapRadius {

    /**
     * A radius in km in the chosen distance unit, e.g. "75 km".
     */
    public static String format(Context context, float radius) {
        return String.format(context.getString(R.string.config_alarm_radiusValue), new DecimalFormat("0").format(Utils.convertDistance(context, radius)), Utils.getDistanceUnit(context));
    }
}
