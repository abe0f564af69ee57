package unnamed;

import android.content.Context;

import de.syrero.rain.core.util.Utils;

/**
 * Runs after an unlock of alarms, locations or the full version: the widgets redraw and the
 * background rain checks are scheduled again for what the unlock now allows.
 */
public class AdsRefresher {
	public static void refresh(Context context) {
		if (context == null) {
			return;
		}
		Utils.refreshWidgets(context);
		Utils.scheduleUpdates(context);
	}

	public static void refreshAds(Context context) {
		refresh(context);
	}
}
