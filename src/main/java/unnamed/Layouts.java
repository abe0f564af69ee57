package unnamed;

/**
 * The layout resources that WidgetThemeDialogFragment names, as the generated {@code R} gives
 * them.
 */
public final class Layouts {
    public static final int widget_theme = R.layout.widget_theme;
}
