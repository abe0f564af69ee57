package unnamed;

/**
 * The animation resources that HelpDiagnose names, as the generated {@code R} gives them.
 */
public final class AnimationRes {
    public static final int slidein_bottom_short = R.anim.slidein_bottom_short;
    public static final int slideout_bottom_short = R.anim.slideout_bottom_short;
}
