package de.syrero.rain.usa.config;

import android.content.Context;

import de.syrero.rain.core.config.MapSectorCore;

/**
 * The sector map of this variant is the OpenStreetMap one.
 */
public class MapSector extends de.syrero.rain.osm.config.MapSector {

    public static String format(Context context, int from, int to) {
        return MapSectorCore.format(context, from, to);
    }
}
