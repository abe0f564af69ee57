package unnamed;

/**
 * The view id resources that PremiseFragment, SimpleFragmentActivity name, as the generated {@code
 * R} gives them.
 */
public final class ActivityIds {
    public static final int cardView = R.id.cardView;
    public static final int fragmentActivity = R.id.fragmentActivity;
    public static final int privacy_buttons = R.id.privacy_buttons;
    public static final int privacy_yes = R.id.privacy_yes;
    public static final int scrollview = R.id.scrollview;
}
