package unnamed;

/**
 * The animations under the names FadingLinearLayout reads them by.
 */
public final class AnimationIds {
    public static final int fadein_fast = R.anim.fadein_fast;
    public static final int fadeout_fast = R.anim.fadeout_fast;
}
