/*
 * Copies selected R.string ids into constants of the same names for RainSurfaceCallback and
 * WidgetThemeDialogFragment. The set covers radar texts, the ten widget theme names, location
 * diagnosis errors and distance units.
 */
package unnamed;

/**
 * The string resources that RainSurfaceCallback, WidgetThemeDialogFragment name, as the generated
 * {@code R} gives them.
 */
public final class Strings {
    public static final int area = R.string.area;
    public static final int auto_warning = R.string.auto_warning;
    public static final int config_alarm_radiusValue = R.string.config_alarm_radiusValue;
    /**
     * Ten config_widgetTheme_* ids follow. StringRes2 repeats six of them, and classic, compact,
     * holo, material and umbrella appear only here.
     */
    public static final int config_widgetTheme_black = R.string.config_widgetTheme_black;
    public static final int config_widgetTheme_classic = R.string.config_widgetTheme_classic;
    public static final int config_widgetTheme_compact = R.string.config_widgetTheme_compact;
    public static final int config_widgetTheme_darkblue = R.string.config_widgetTheme_darkblue;
    public static final int config_widgetTheme_holo = R.string.config_widgetTheme_holo;
    public static final int config_widgetTheme_lightblue = R.string.config_widgetTheme_lightblue;
    public static final int config_widgetTheme_material = R.string.config_widgetTheme_material;
    public static final int config_widgetTheme_transparentBlack = R.string.config_widgetTheme_transparentBlack;
    public static final int config_widgetTheme_transparentWhite = R.string.config_widgetTheme_transparentWhite;
    public static final int config_widgetTheme_umbrella = R.string.config_widgetTheme_umbrella;
    public static final int config_widgetTheme_white = R.string.config_widgetTheme_white;
    /**
     * The three diagnose_location_* errors cover the automatic, permission and valid cases.
     */
    public static final int diagnose_location_automatic_error = R.string.diagnose_location_automatic_error;
    public static final int diagnose_location_permission_error = R.string.diagnose_location_permission_error;
    public static final int diagnose_location_valid_error = R.string.diagnose_location_valid_error;
    public static final int proximity = R.string.proximity;
    public static final int strength = R.string.strength;
    /**
     * unit_km and unit_miles are the two distance units.
     */
    public static final int unit_km = R.string.unit_km;
    public static final int unit_miles = R.string.unit_miles;
}
