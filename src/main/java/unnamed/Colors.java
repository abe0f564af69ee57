package unnamed;

/**
 * The colour resources that WidgetThemeDialogFragment names, as the generated {@code R} gives
 * them.
 */
public final class Colors {
    public static final int discrete_dark = R.color.discrete_dark;
    public static final int discrete_light = R.color.discrete_light;
}
