package de.syrero.android.core.util;

import android.view.MenuItem;

/** Calls that exist from API 11 on; kept apart so that older devices never load them. */
public class Api11 {

	public static void setShowAsAction( MenuItem item, int showAsAction ) {
		item.setShowAsAction( showAsAction );
	}
}
