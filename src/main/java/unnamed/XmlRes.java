package unnamed;

/**
 * The XML resources that AlarmFragment, LocationSettingsFragment, RainConfigureFragment name, as
 * the generated {@code R} gives them.
 */
public final class XmlRes {
    public static final int preferences = R.xml.preferences;
    public static final int preferences_alarm = R.xml.preferences_alarm;
    public static final int preferences_location = R.xml.preferences_location;
}
