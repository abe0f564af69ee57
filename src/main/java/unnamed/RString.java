/*
 * Mirrors string ids from R as fields of its own. Each field holds the id of the R.string entry
 * with the same name, so a string read through this class is the same text as one read through R.
 * Fields are sorted by name, and renaming a string resource breaks the field whose initializer
 * names it.
 */
package unnamed;

/**
 * The string resources that HowToMapFragment names, as the generated {@code R} gives them.
 */
public final class RString {
    /**
     * Four sets of help_intensity strings follow: inh, mmh, snow_cmh and snow_inh. Each set has
     * twelve entries, forty-eight in all, with the same suffixes 1 to 12.
     */
    public static final int help_intensity_inh_1 = R.string.help_intensity_inh_1;
    /**
     * Names sort as text, so within each set 10, 11 and 12 sit between 1 and 2. The level number
     * is in the suffix, not in the position of the field.
     */
    public static final int help_intensity_inh_10 = R.string.help_intensity_inh_10;
    public static final int help_intensity_inh_11 = R.string.help_intensity_inh_11;
    public static final int help_intensity_inh_12 = R.string.help_intensity_inh_12;
    public static final int help_intensity_inh_2 = R.string.help_intensity_inh_2;
    public static final int help_intensity_inh_3 = R.string.help_intensity_inh_3;
    public static final int help_intensity_inh_4 = R.string.help_intensity_inh_4;
    public static final int help_intensity_inh_5 = R.string.help_intensity_inh_5;
    public static final int help_intensity_inh_6 = R.string.help_intensity_inh_6;
    public static final int help_intensity_inh_7 = R.string.help_intensity_inh_7;
    public static final int help_intensity_inh_8 = R.string.help_intensity_inh_8;
    public static final int help_intensity_inh_9 = R.string.help_intensity_inh_9;
    /**
     * The mmh set has the same twelve suffixes and the same order as inh.
     */
    public static final int help_intensity_mmh_1 = R.string.help_intensity_mmh_1;
    public static final int help_intensity_mmh_10 = R.string.help_intensity_mmh_10;
    public static final int help_intensity_mmh_11 = R.string.help_intensity_mmh_11;
    public static final int help_intensity_mmh_12 = R.string.help_intensity_mmh_12;
    public static final int help_intensity_mmh_2 = R.string.help_intensity_mmh_2;
    public static final int help_intensity_mmh_3 = R.string.help_intensity_mmh_3;
    public static final int help_intensity_mmh_4 = R.string.help_intensity_mmh_4;
    public static final int help_intensity_mmh_5 = R.string.help_intensity_mmh_5;
    public static final int help_intensity_mmh_6 = R.string.help_intensity_mmh_6;
    public static final int help_intensity_mmh_7 = R.string.help_intensity_mmh_7;
    public static final int help_intensity_mmh_8 = R.string.help_intensity_mmh_8;
    public static final int help_intensity_mmh_9 = R.string.help_intensity_mmh_9;
    /**
     * The snow sets repeat the pattern under a snow_ prefix, with cmh here and inh below.
     */
    public static final int help_intensity_snow_cmh_1 = R.string.help_intensity_snow_cmh_1;
    public static final int help_intensity_snow_cmh_10 = R.string.help_intensity_snow_cmh_10;
    public static final int help_intensity_snow_cmh_11 = R.string.help_intensity_snow_cmh_11;
    public static final int help_intensity_snow_cmh_12 = R.string.help_intensity_snow_cmh_12;
    public static final int help_intensity_snow_cmh_2 = R.string.help_intensity_snow_cmh_2;
    public static final int help_intensity_snow_cmh_3 = R.string.help_intensity_snow_cmh_3;
    public static final int help_intensity_snow_cmh_4 = R.string.help_intensity_snow_cmh_4;
    public static final int help_intensity_snow_cmh_5 = R.string.help_intensity_snow_cmh_5;
    public static final int help_intensity_snow_cmh_6 = R.string.help_intensity_snow_cmh_6;
    public static final int help_intensity_snow_cmh_7 = R.string.help_intensity_snow_cmh_7;
    public static final int help_intensity_snow_cmh_8 = R.string.help_intensity_snow_cmh_8;
    public static final int help_intensity_snow_cmh_9 = R.string.help_intensity_snow_cmh_9;
    /**
     * This is the last of the four sets; with it, every set has entries 1 to 12.
     */
    public static final int help_intensity_snow_inh_1 = R.string.help_intensity_snow_inh_1;
    public static final int help_intensity_snow_inh_10 = R.string.help_intensity_snow_inh_10;
    public static final int help_intensity_snow_inh_11 = R.string.help_intensity_snow_inh_11;
    public static final int help_intensity_snow_inh_12 = R.string.help_intensity_snow_inh_12;
    public static final int help_intensity_snow_inh_2 = R.string.help_intensity_snow_inh_2;
    public static final int help_intensity_snow_inh_3 = R.string.help_intensity_snow_inh_3;
    public static final int help_intensity_snow_inh_4 = R.string.help_intensity_snow_inh_4;
    public static final int help_intensity_snow_inh_5 = R.string.help_intensity_snow_inh_5;
    public static final int help_intensity_snow_inh_6 = R.string.help_intensity_snow_inh_6;
    public static final int help_intensity_snow_inh_7 = R.string.help_intensity_snow_inh_7;
    public static final int help_intensity_snow_inh_8 = R.string.help_intensity_snow_inh_8;
    public static final int help_intensity_snow_inh_9 = R.string.help_intensity_snow_inh_9;
    /**
     * strengthScale stands apart from the sets: it is one string with no level suffix, and it
     * sorts after them because s follows h.
     */
    public static final int strengthScale = R.string.strengthScale;
}
