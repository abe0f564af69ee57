/*
 * Holds array resource ids as plain int constants, each equal to its R.array counterpart. Renaming
 * a resource breaks the matching field here.
 */
package unnamed;

/**
 * The array resources that AlarmFragment, LocationSettingsFragment, RainConfigureFragment name, as
 * the generated {@code R} gives them.
 */
public final class ArrayRes {
    /**
     * Each constant names an entries array, the labels a list setting shows.
     */
    public static final int alarm_sensitivity_entries = R.array.alarm_sensitivity_entries;
    public static final int alarm_vibration_entries = R.array.alarm_vibration_entries;
    public static final int animationSpeed_entries = R.array.animationSpeed_entries;
    public static final int map_type2_entries = R.array.map_type2_entries;
    public static final int notificationStyle_entries = R.array.notificationStyle_entries;
    public static final int theme_entries = R.array.theme_entries;
    public static final int units_entries = R.array.units_entries;
    public static final int volumeStream_entries = R.array.volumeStream_entries;
}
