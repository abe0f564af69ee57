package de.syrero.android.core.weatherwidget;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The weather widget's backgrounds: 0 black, 1 white, 2 transparent (white text), 3 transparent
 * (black text), 4 dark blue, 5 light blue, 6 automatic (dark or light blue with the system's
 * night mode).
 */
public final class WidgetTheme {

    public static boolean isValidBackground(int background) {
        return background >= 0 && background <= 6;
    }

    /**
     * The background to draw: automatic becomes dark blue at night and light blue by day.
     */
    public static int resolve(Context context, int background) {
        if (background != 6) {
            return background;
        }
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 4 : 5;
    }
}
