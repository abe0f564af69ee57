/*
 * Mirrors colour ids from R as fields of its own, so code can name the colours through this class.
 * Each field holds the id of the R.color entry with the same name and adds nothing to it. Renaming
 * or removing that resource breaks the field that copies it.
 */
package unnamed;

/**
 * The colour resources that HowToMapFragment names, as the generated {@code R} gives them.
 */
public final class RColor {
    /**
     * The twelve color_strength fields are sorted as text, so 10 to 12 come before 2. A new level
     * needs both a colour resource and a field here.
     */
    public static final int color_strength_1 = R.color.color_strength_1;
    public static final int color_strength_10 = R.color.color_strength_10;
    public static final int color_strength_11 = R.color.color_strength_11;
    public static final int color_strength_12 = R.color.color_strength_12;
    public static final int color_strength_2 = R.color.color_strength_2;
    public static final int color_strength_3 = R.color.color_strength_3;
    public static final int color_strength_4 = R.color.color_strength_4;
    public static final int color_strength_5 = R.color.color_strength_5;
    public static final int color_strength_6 = R.color.color_strength_6;
    public static final int color_strength_7 = R.color.color_strength_7;
    public static final int color_strength_8 = R.color.color_strength_8;
    public static final int color_strength_9 = R.color.color_strength_9;
    /**
     * A second set of twelve under the old_ prefix, with the same suffixes 1 to 12 and the same
     * text order.
     */
    public static final int old_color_strength_1 = R.color.old_color_strength_1;
    public static final int old_color_strength_10 = R.color.old_color_strength_10;
    public static final int old_color_strength_11 = R.color.old_color_strength_11;
    public static final int old_color_strength_12 = R.color.old_color_strength_12;
    public static final int old_color_strength_2 = R.color.old_color_strength_2;
    public static final int old_color_strength_3 = R.color.old_color_strength_3;
    public static final int old_color_strength_4 = R.color.old_color_strength_4;
    public static final int old_color_strength_5 = R.color.old_color_strength_5;
    public static final int old_color_strength_6 = R.color.old_color_strength_6;
    public static final int old_color_strength_7 = R.color.old_color_strength_7;
    public static final int old_color_strength_8 = R.color.old_color_strength_8;
    public static final int old_color_strength_9 = R.color.old_color_strength_9;
}
