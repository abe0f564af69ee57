package unnamed;

/**
 * Build switches of the Google Maps screens: the newer radar overlay (RainOverlay2) is used.
 */
public final class BuildFlags {
    public static final boolean useRainOverlay2 = true;
    public static final boolean rainOverlay2Enabled = useRainOverlay2;
}
