/*
 * Holds, as int constants, the colour resource ids that other screens read, each one copied from
 * the generated R.color.
 */
package unnamed;

/**
 * The colour resources that HelpDiagnose, HowToNotificationFragment, MainCoreAds,
 * MapWidgetThemeDialog, RainConfigureFragment, SettingsFragment, Weather, WeatherAds name, as the
 * generated {@code R} gives them.
 */
public final class ColorResources {
    /**
     * Each value is a resource id, not a colour. It has to be resolved through a Context's
     * resources to get the colour itself.
     */
    public static final int accent = R.color.accent;
    public static final int colorPrimaryDark = R.color.colorPrimaryDark;
    /**
     * The color_strength ids run from 1 to 12 and are listed in string order, so 10 to 12 come
     * right after 1 and not after 9.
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
     * discrete_dark and discrete_light are also named in Colors. Both copies read the same R
     * fields, so their values never differ.
     */
    public static final int discrete_dark = R.color.discrete_dark;
    public static final int discrete_light = R.color.discrete_light;
    /**
     * The old_color_strength set mirrors color_strength one to one, from 1 to 12, in the same
     * string order.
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
    /**
     * onPrimary and primary also appear in ColorRes, and accent appears in ColorIds and ColorRes.
     * Every copy reads the same R field.
     */
    public static final int onPrimary = R.color.onPrimary;
    public static final int primary = R.color.primary;
    /**
     * The entries run in character order, where an underscore sorts after capital letters:
     * colorPrimaryDark comes before color_strength_1.
     */
    public static final int splash_background = R.color.splash_background;
}
