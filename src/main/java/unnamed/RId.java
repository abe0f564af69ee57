/*
 * Mirrors view ids from R as fields of its own, so code can look up views through this class. Each
 * field is the id of the R.id entry with the same name. Fields are sorted by name rather than
 * grouped by screen, and renaming an id in a layout breaks the field that copies it.
 */
package unnamed;

/**
 * The view id resources that HowToMapFragment names, as the generated {@code R} gives them.
 */
public final class RId {
    public static final int coverage_bottom = R.id.coverage_bottom;
    public static final int coverage_top = R.id.coverage_top;
    /**
     * Only the first and twelfth fr ids exist here, unlike the full rain and snow runs.
     */
    public static final int fr_1 = R.id.fr_1;
    public static final int fr_12 = R.id.fr_12;
    /**
     * Six header ids, one for each suffix named.
     */
    public static final int header_fr = R.id.header_fr;
    public static final int header_hail = R.id.header_hail;
    public static final int header_mixed = R.id.header_mixed;
    public static final int header_radar = R.id.header_radar;
    public static final int header_rain = R.id.header_rain;
    public static final int header_snow = R.id.header_snow;
    /**
     * As with fr, mixed has only levels 1 and 12.
     */
    public static final int mixed_1 = R.id.mixed_1;
    public static final int mixed_12 = R.id.mixed_12;
    /**
     * paletteGroup is followed by palette_intensity and palette_type, because a capital letter
     * sorts before an underscore; unitGroup and visibilityGroup likewise sit just before their
     * unit_ and visibility_ ids.
     */
    public static final int paletteGroup = R.id.paletteGroup;
    public static final int palette_intensity = R.id.palette_intensity;
    public static final int palette_type = R.id.palette_type;
    /**
     * Rain ids run from 1 to 12 in text order, so 10 to 12 come before 2.
     */
    public static final int rain_1 = R.id.rain_1;
    public static final int rain_10 = R.id.rain_10;
    public static final int rain_11 = R.id.rain_11;
    public static final int rain_12 = R.id.rain_12;
    public static final int rain_2 = R.id.rain_2;
    public static final int rain_3 = R.id.rain_3;
    public static final int rain_4 = R.id.rain_4;
    public static final int rain_5 = R.id.rain_5;
    public static final int rain_6 = R.id.rain_6;
    public static final int rain_7 = R.id.rain_7;
    public static final int rain_8 = R.id.rain_8;
    public static final int rain_9 = R.id.rain_9;
    /**
     * Snow follows the rain pattern: twelve ids with the same suffixes and the same order.
     */
    public static final int snow_1 = R.id.snow_1;
    public static final int snow_10 = R.id.snow_10;
    public static final int snow_11 = R.id.snow_11;
    public static final int snow_12 = R.id.snow_12;
    public static final int snow_2 = R.id.snow_2;
    public static final int snow_3 = R.id.snow_3;
    public static final int snow_4 = R.id.snow_4;
    public static final int snow_5 = R.id.snow_5;
    public static final int snow_6 = R.id.snow_6;
    public static final int snow_7 = R.id.snow_7;
    public static final int snow_8 = R.id.snow_8;
    public static final int snow_9 = R.id.snow_9;
    public static final int table = R.id.table;
    public static final int toolbar = R.id.toolbar;
    public static final int unitGroup = R.id.unitGroup;
    public static final int unit_in = R.id.unit_in;
    public static final int unit_mm = R.id.unit_mm;
    public static final int visibilityGroup = R.id.visibilityGroup;
    public static final int visibility_hide = R.id.visibility_hide;
    public static final int visibility_show = R.id.visibility_show;
}
