package unnamed;

/**
 * The boolean resources that HowToMapFragment names, as the generated {@code R} gives them.
 */
public final class RBool {
    public static final int large_layout = R.bool.large_layout;
}
