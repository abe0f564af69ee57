package unnamed;

/**
 * The dimension resources that MainMaps2, MapWidgetThemeDialog name, as the generated {@code R}
 * gives them.
 */
public final class DimenResources {
    public static final int floating_action_button_padding = R.dimen.floating_action_button_padding;
    public static final int widget_background_radius = R.dimen.widget_background_radius;
    public static final int widget_inner_radius = R.dimen.widget_inner_radius;
}
