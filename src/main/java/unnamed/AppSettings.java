package unnamed;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The app theme setting: "0" follows the system, "1" is light, "2" is dark.
 */
public class AppSettings {

    public static int nightModeFor(String theme) {
        switch (theme) {
            case "1":
                return AppCompatDelegate.MODE_NIGHT_NO;
            case "2":
                return AppCompatDelegate.MODE_NIGHT_YES;
            default:
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }
}
