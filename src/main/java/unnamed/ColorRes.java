package unnamed;

/**
 * The colour resources that HowToOooFragment, ShopAlarmsPreferenceFragment name, as the generated
 * {@code R} gives them.
 */
public final class ColorRes {
    public static final int accent = R.color.accent;
    public static final int onPrimary = R.color.onPrimary;
    public static final int primary = R.color.primary;
}
