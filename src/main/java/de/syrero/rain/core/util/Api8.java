package de.syrero.rain.core.util;

import android.content.Context;

import java.io.File;

/**
 * Calls that need API level 8.
 */
public class Api8 {
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
