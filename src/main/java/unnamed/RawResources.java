package unnamed;

/**
 * The raw resources that MainMaps2 names, as the generated {@code R} gives them.
 */
public final class RawResources {
    public static final int mapstyle_grey = R.raw.mapstyle_grey;
    public static final int mapstyle_grey_night = R.raw.mapstyle_grey_night;
}
