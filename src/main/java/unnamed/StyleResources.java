package unnamed;

/**
 * The style resources that MainMaps2 names, as the generated {@code R} gives them.
 */
public final class StyleResources {
    public static final int AppBaseTheme2Material_NoActionBar = R.style.AppBaseTheme2Material_NoActionBar;
}
