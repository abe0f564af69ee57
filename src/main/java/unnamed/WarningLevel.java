package unnamed;

/**
 * The colours of the warning severities 0 (none) to 4 (extreme).
 */
public class WarningLevel {
    static final int[] COLORS = {ColorIds.unwx_severity_0, ColorIds.unwx_severity_1, ColorIds.unwx_severity_2,
            ColorIds.unwx_severity_3, ColorIds.unwx_severity_4};

    public static int getColorRes(int level) {
        return COLORS[Math.max(0, Math.min(COLORS.length - 1, level))];
    }
}
