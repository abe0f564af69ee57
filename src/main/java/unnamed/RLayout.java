package unnamed;

/**
 * The layout resources that HowToMapFragment names, as the generated {@code R} gives them.
 */
public final class RLayout {
    public static final int howto_map = R.layout.howto_map;
    public static final int howto_map_fullscreen = R.layout.howto_map_fullscreen;
}
