/*
 * Static helpers: a clamped progress percentage, an mm:ss duration string, and switching system UI
 * between visible and fullscreen by API level.
 */
package unnamed;

import android.os.Build;
import android.view.View;

public class ViewUtils {

    public static final int sdkInt = Build.VERSION.SDK_INT;

    public static int percent(long position, long duration) {
        int percent = 0;
        // Zero or negative duration gives 0, and the result is clamped to 0..100. For example,
        // position 1500 of 1000 gives 150, which becomes 100.
        if (duration > 0) {
            percent = (int) ((position * 1.0) / duration * 100.0);
        }
        return Math.min(Math.max(0, percent), 100);
    }

    public static String formatDuration(long duration) {
        StringBuilder bob = new StringBuilder();
        // Minutes are not capped: 3,725,000 ms gives 62 minutes, while seconds drop hours through
        // the modulo, 125,000 % 60,000 = 5,000, giving "62:05". Any negative duration prints
        // "00:00".
        long minutes = duration / 60000L;
        long seconds = ((duration % 3600000L) % 60000L) / 1000L;
        if (minutes >= 10L) {
            bob.append(minutes);
        } else if (minutes > 0L) {
            bob.append(0).append(minutes);
        } else {
            bob.append("00");
        }

        bob.append(":");

        if (seconds >= 10L) {
            bob.append(seconds);
        } else if (seconds > 0L) {
            bob.append(0).append(seconds);
        } else {
            bob.append("00");
        }

        return bob.toString();
    }

    @SuppressWarnings("deprecation")
    public static void setFullscreen(View view, boolean showSystemUi) {
        if (view == null) {
            return;
        }

        // Each branch replaces the whole visibility value rather than adding flags, so showing
        // clears every fullscreen flag.
        if (showSystemUi) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            if (sdkInt >= 19) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else if (sdkInt >= 16) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }
}
