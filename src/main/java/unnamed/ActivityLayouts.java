package unnamed;

/**
 * The layout resources that PremiseFragment, SimpleFragmentActivity name, as the generated {@code
 * R} gives them.
 */
public final class ActivityLayouts {
    public static final int fragment_activity = R.layout.fragment_activity;
    public static final int premise = R.layout.premise;
}
