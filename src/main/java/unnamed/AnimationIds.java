package unnamed;

/**
 * The animation resources that FadingLinearLayout names, as the generated {@code R} gives them.
 */
public final class AnimationIds {
    public static final int fadein_fast = R.anim.fadein_fast;
    public static final int fadeout_fast = R.anim.fadeout_fast;
}
