package unnamed;

import android.content.Context;

/**
 * Screen size classes.
 */
public class ScreenUtils {

    /**
     * A screen whose shorter side is below 480 dp, such as an 800 x 480 car display at density 1.
     */
    public static boolean isCompactScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 480;
    }
}
