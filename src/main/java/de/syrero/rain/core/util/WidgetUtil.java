/*
 * Helpers for the app's home and lock screen widgets. They gather widget ids from the two provider
 * classes, choose a layout resource for a widget, theme its background and message text, and
 * detect launchers whose widget margins need a different layout.
 * isProbablyAlternativeWidgetMargins(Context) computes a margin class from 0 to 3 once and caches
 * it in a static field. getWidgetRemoteViews takes that class and a lockscreen flag, such as
 * isLockscreenWidget returns, and resolves the layout through getWidgetLayout. applyWidgetTheme
 * works on any RemoteViews whose layout holds the viewx_background and message views.
 */
package de.syrero.rain.core.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.RainAppWidgetProviderThin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * All members are static, so the class is used without instances.
 */
public class WidgetUtil implements RainAConstants {
	/**
	 * Background choices read by applyWidgetTheme; any other value leaves the views unchanged
	 * there.
	 */
	public final static int BG_BLACK = 0;
	public final static int BG_WHITE = 1;
	public final static int BG_TRANSPARENT_BRIGHT = 2;
	public final static int BG_TRANSPARENT_DARK = 3;

	/**
	 * Widget style passed as type to getWidgetLayout; applyWidgetTheme treats only TYPE_HOLO
	 * specially, so TYPE_CLASSIC and TYPE_GINGERBREAD share the non-holo drawables.
	 */
	public final static int TYPE_CLASSIC = 0;
	public final static int TYPE_GINGERBREAD = 1;
	public final static int TYPE_HOLO = 2;

	/**
	 * Must stay in ascending order. Both isProbablyAlternativeWidgetMarginsImpl and isTouchWiz444
	 * look launchers up with Arrays.binarySearch, and unlike the exception list this array is not
	 * sorted at class load.
	 */
	private static final String[] LAUNCHER_ALTERNATIVES = new String[] { "com.sec.android.app.launcher",
			"com.sec.android.app.twlauncher" };
	/**
	 * Compared with equals, not binary search; yields margin class 2 on large or extra-large
	 * screens.
	 */
	private static final String LAUNCHER_ALTERNATIVES2_GO_PAD = "com.go.launcherpad";
	/**
	 * Yields margin class 3, but only on extra-large screens.
	 */
	private static final String LAUNCHER_ALTERNATIVES2_GO_EX = "com.gau.go.launcherex";
	// sorted in the static initializer for binary search
	private static final String[] LAUNCHER_ALTERNATIVE_EXCEPTIONS = new String[] {
			"GT-I9100", "GT-I9100G", "GT-I9100T", "GT-I9210T", "GT-I9100M", "SGH-I757M", "SGH-I727R", "SGH-I927",
			"SGH-T989D", "GT-I9108", "GT-I9100P",
			"ISW11SC", "SC-02C", "SHW-M250K", "SHW-M250L", "SHW-M250S", "SGH-I777", "SGH-I727", "SGH-I927", "SPH-D710",
			"SGH-T989", "SCH-R760",
			"GT-N7000", "SHV-E160K", "SHV-E160L", "SHV-E160S", "SGH-I717", "SC-05D", "SGH-T879",
			"GT-I9220", "GT-I9228", "SCH-I889", "SGH-I717",
			"GT-I8190",
			"GT-I8730",
			"GT-N5100", "GT-N5110", "GT-N5120" };

	static {
		Arrays.sort(LAUNCHER_ALTERNATIVE_EXCEPTIONS);
	}

	// -1 until computed by isProbablyAlternativeWidgetMargins(Context)
	static int isProbablyAlternativeWidgetMargins = -1;

	/**
	 * Sets the background drawable and the message text color from two independent choices. Holo
	 * and non-holo types differ only for BG_BLACK and BG_WHITE, where each has its own drawable.
	 * The colors are opaque ARGB white or black, so text contrasts with the background.
	 */
	public static void applyWidgetTheme(int theme, int background, RemoteViews views) {
		if (theme == TYPE_HOLO) {
			if (background == BG_BLACK) {
				views.setImageViewResource(R.id.viewx_background, R.drawable.shape_holo);
				views.setTextColor(R.id.message, 0xffffffff);
			} else if (background == BG_WHITE) {
				views.setImageViewResource(R.id.viewx_background, R.drawable.shape_holo_white);
				views.setTextColor(R.id.message, 0xff000000);
			} else if (background == BG_TRANSPARENT_BRIGHT) {
				// Both transparent choices use the same drawable; only the text color, white for
				// bright and black for dark, tells them apart.
				views.setImageViewResource(R.id.viewx_background, R.drawable.shape_transparent);
				views.setTextColor(R.id.message, 0xffffffff);
			} else if (background == BG_TRANSPARENT_DARK) {
				views.setImageViewResource(R.id.viewx_background, R.drawable.shape_transparent);
				views.setTextColor(R.id.message, 0xff000000);
			}
		} else {
			if (background == BG_BLACK) {
				views.setImageViewResource(R.id.viewx_background, R.drawable.shape);
				views.setTextColor(R.id.message, 0xffffffff);
			} else if (background == BG_WHITE) {
				views.setImageViewResource(R.id.viewx_background, R.drawable.shape_white);
				views.setTextColor(R.id.message, 0xff000000);
			} else if (background == BG_TRANSPARENT_BRIGHT) {
				views.setImageViewResource(R.id.viewx_background, R.drawable.shape_transparent);
				views.setTextColor(R.id.message, 0xffffffff);
			} else if (background == BG_TRANSPARENT_DARK) {
				views.setImageViewResource(R.id.viewx_background, R.drawable.shape_transparent);
				views.setTextColor(R.id.message, 0xff000000);
			}
		}
	}

	/**
	 * Returns the ids of both providers in one array, wide-provider ids first, in the order the
	 * manager reports them, with no sorting.
	 */
	public static int[] getWidgetIds(Context context) {
		int[] ids;
		try {
			final AppWidgetManager manager = AppWidgetManager.getInstance(context);

			final int[] ids1 = manager.getAppWidgetIds(new ComponentName(context, RainAppWidgetProvider.class));
			final int[] ids2 = manager.getAppWidgetIds(new ComponentName(context, RainAppWidgetProviderThin.class));

			// Example: wide ids [5, 9] and thin ids [7] give [5, 9, 7], with the thin ids copied
			// starting at index ids1.length.
			ids = new int[ids1.length + ids2.length];
			System.arraycopy(ids1, 0, ids, 0, ids1.length);
			System.arraycopy(ids2, 0, ids, ids1.length, ids2.length);
		} catch (final Throwable ex) {
			// Any failure is logged and reported as no widgets, so the result is never null.
			Log.w("RainAlarm", "AppWidgetManager.getInstance", ex);
			ids = new int[0];
		}
		return ids;
	}

	/**
	 * Same ids as getWidgetIds plus a trailing -1. Example: [5, 9, 7] becomes [5, 9, 7, -1]. With
	 * no widgets placed the result is [-1], never empty.
	 */
	public static int[] getWidgetIdsApp(Context context) {
		final int[] ids = getWidgetIds(context);

		final int[] newids = new int[ids.length + 1];
		System.arraycopy(ids, 0, newids, 0, ids.length);
		newids[ids.length] = -1;

		return newids;
	}

	/**
	 * Ids of the thin provider only, sorted ascending, or an empty array if the manager call
	 * fails.
	 */
	public static int[] getWidgetIdsThin(Context context) {
		int[] ids;
		try {
			final AppWidgetManager manager = AppWidgetManager.getInstance(context);

			ids = manager.getAppWidgetIds(new ComponentName(context, RainAppWidgetProviderThin.class));

			// Sorting makes the result usable with Arrays.binarySearch.
			Arrays.sort(ids);
		} catch (final Throwable ex) {
			Log.w("RainAlarm", "AppWidgetManager.getInstance", ex);
			ids = new int[0];
		}
		return ids;
	}

	/**
	 * Ids of the wide provider only, sorted ascending, or an empty array if the manager call
	 * fails.
	 */
	public static int[] getWidgetIdsWide(Context context) {
		int[] ids;
		try {
			final AppWidgetManager manager = AppWidgetManager.getInstance(context);

			ids = manager.getAppWidgetIds(new ComponentName(context, RainAppWidgetProvider.class));

			Arrays.sort(ids);
		} catch (final Throwable ex) {
			Log.w("RainAlarm", "AppWidgetManager.getInstance", ex);
			ids = new int[0];
		}
		return ids;
	}

	/**
	 * Maps the widget's context to a layout resource. Checks run in a fixed priority: lockscreen,
	 * then margin classes 1, 2 and 3, then isGoogleTv, then the default set. Within each set, thin
	 * picks the thin variant, and darkTheme with type picks the style. Any unknown type falls back
	 * to the classic dark layout of that set. Example: not lockscreen, margin class 2, thin,
	 * bright, TYPE_HOLO gives rain_appwidget_alt2_thin_holo_bright. Margin class 1 wins over
	 * isGoogleTv.
	 */
	public static int getWidgetLayout(boolean isGoogleTv, int isProbablyAlternativeWidgetMargins, boolean isLockscreen,
			boolean thin, boolean darkTheme, int type) {
		// Lockscreen layouts ignore thin, the margin class and isGoogleTv.
		if (isLockscreen)
			return (darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_lock_classic_dark : (!darkTheme
					&& type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_lock_classic_bright
					: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_lock_gb_dark
							: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_lock_gb_bright
									: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_lock_holo_dark
											: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_lock_holo_bright
													: R.layout.rain_appwidget_lock_classic_dark))))));
		else if (isProbablyAlternativeWidgetMargins == 1)
			return (thin ? (darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt_thin_classic_dark
					: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt_thin_classic_bright
							: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt_thin_gb_dark
									: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt_thin_gb_bright
											: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt_thin_holo_dark
													: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt_thin_holo_bright
															: R.layout.rain_appwidget_alt_thin_classic_dark))))))
					: ((darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt_classic_dark
							: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt_classic_bright
									: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt_gb_dark
											: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt_gb_bright
													: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt_holo_dark
															: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt_holo_bright
																	: R.layout.rain_appwidget_alt_classic_dark))))))));
		else if (isProbablyAlternativeWidgetMargins == 2)
			return (thin ? (darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt2_thin_classic_dark
					: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt2_thin_classic_bright
							: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt2_thin_gb_dark
									: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt2_thin_gb_bright
											: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt2_thin_holo_dark
													: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt2_thin_holo_bright
															: R.layout.rain_appwidget_alt2_thin_classic_dark))))))
					: ((darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt2_classic_dark
							: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt2_classic_bright
									: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt2_gb_dark
											: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt2_gb_bright
													: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt2_holo_dark
															: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt2_holo_bright
																	: R.layout.rain_appwidget_alt2_classic_dark))))))));
		else if (isProbablyAlternativeWidgetMargins == 3)
			return (thin ? (darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt3_thin_classic_dark
					: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt3_thin_classic_bright
							: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt3_thin_gb_dark
									: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt3_thin_gb_bright
											: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt3_thin_holo_dark
													: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt3_thin_holo_bright
															: R.layout.rain_appwidget_alt3_thin_classic_dark))))))
					: ((darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt3_classic_dark
							: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_alt3_classic_bright
									: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt3_gb_dark
											: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_alt3_gb_bright
													: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt3_holo_dark
															: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_alt3_holo_bright
																	: R.layout.rain_appwidget_alt3_classic_dark))))))));
		else if (isGoogleTv)
			return (thin ? (darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_gtv_thin_classic_dark
					: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_gtv_thin_classic_bright
							: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_gtv_thin_gb_dark
									: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_gtv_thin_gb_bright
											: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_gtv_thin_holo_dark
													: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_gtv_thin_holo_bright
															: R.layout.rain_appwidget_gtv_thin_classic_dark))))))
					: ((darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_gtv_classic_dark
							: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_gtv_classic_bright
									: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_gtv_gb_dark
											: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_gtv_gb_bright
													: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_gtv_holo_dark
															: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_gtv_holo_bright
																	: R.layout.rain_appwidget_gtv_classic_dark))))))));
		else
			return (thin ? (darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_thin_classic_dark
					: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_thin_classic_bright
							: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_thin_gb_dark
									: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_thin_gb_bright
											: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_thin_holo_dark
													: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_thin_holo_bright
															: R.layout.rain_appwidget_thin_classic_dark))))))
					: ((darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_classic_dark
							: (!darkTheme && type == WidgetUtil.TYPE_CLASSIC ? R.layout.rain_appwidget_classic_bright
									: (darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_gb_dark
											: (!darkTheme && type == WidgetUtil.TYPE_GINGERBREAD ? R.layout.rain_appwidget_gb_bright
													: (darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_holo_dark
															: (!darkTheme && type == WidgetUtil.TYPE_HOLO ? R.layout.rain_appwidget_holo_bright
																	: R.layout.rain_appwidget_classic_dark))))))));
	}

	/**
	 * Builds views in this app's package. The margin class comes from the caller instead of the
	 * cache, while the isGoogleTv flag is read from Util here.
	 */
	public static RemoteViews getWidgetRemoteViews(Context c, int isProbablyAlternativeWidgetMargins,
			boolean isLockscreen, boolean thin, boolean darkTheme, int type) {
		return new RemoteViews(
				c.getPackageName(),
				getWidgetLayout(Util.isGoogleTV(c), isProbablyAlternativeWidgetMargins, isLockscreen, thin, darkTheme,
						type));
	}

	/**
	 * Reports whether the host put the widget on the lock screen. It reads the options bundle's
	 * appWidgetCategory, where 2 is the keyguard category. Below SDK 17, on any reflection or
	 * invocation failure, or with a null bundle, the result is false.
	 */
	public static boolean isLockscreenWidget(AppWidgetManager m, int id) {
		boolean isLockscreenWidget = false;

		if (Util.getSdk() >= 17) {
			try {
				// Reflection keeps this class free of a direct link to a method that older
				// platform versions lack.
				final Method getAppWidgetOptions = AppWidgetManager.class.getMethod("getAppWidgetOptions", int.class);
				final Bundle options = (Bundle) getAppWidgetOptions.invoke(m, id);
				isLockscreenWidget = options.getInt("appWidgetCategory", -1) == 2;
			} catch (final Exception ex) {
			}
		}

		return isLockscreenWidget;
	}

	/**
	 * Computes the margin class on the first call and returns the cached value afterwards. Because
	 * the cache is static, a later change of launcher is not seen until the process restarts.
	 */
	public static int isProbablyAlternativeWidgetMargins(Context c) {
		// The lock on the class makes concurrent first calls compute the value only once.
		synchronized (WidgetUtil.class) {
			if (isProbablyAlternativeWidgetMargins == -1)
				isProbablyAlternativeWidgetMargins = isProbablyAlternativeWidgetMarginsImpl(c);
		}

		return isProbablyAlternativeWidgetMargins;
	}

	/**
	 * Returns the margin class: 0 for the default layouts, 1 for launchers in
	 * LAUNCHER_ALTERNATIVES, and 2 or 3 for the two separately named launchers on large screens.
	 * Below SDK 14, or when no launcher is found, the result is 0.
	 */
	private static int isProbablyAlternativeWidgetMarginsImpl(Context c) {
		final int sdk = Util.getSdk();

		if (sdk < 14)
			return 0;

		final String launcher = Util.getLauncher(c);
		if (launcher == null)
			return 0;

		// Example: on SDK 16 with a listed launcher and a model in the exception list, the result
		// is 0. On SDK 15 the same device gives 1, because the exceptions apply only from SDK 16.
		if (Arrays.binarySearch(LAUNCHER_ALTERNATIVES, launcher) >= 0) {
			if (sdk >= 16 && Arrays.binarySearch(LAUNCHER_ALTERNATIVE_EXCEPTIONS, Build.MODEL) >= 0)
				return 0;

			return 1;
		}

		// Masking leaves only the screen size bucket, so it can be compared directly with the size
		// constants.
		final int screenLayout = c.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// Falls back to 4 when the platform constant cannot be read; the reflection below replaces
		// it when the field exists.
		int SCREENLAYOUT_SIZE_XLARGE = 0x00000004;

		if (sdk >= 9) {
			try {
				final Field f = Configuration.class.getField("SCREENLAYOUT_SIZE_XLARGE");
				SCREENLAYOUT_SIZE_XLARGE = f.getInt(null);
			} catch (final Exception ex) {
			}
		}

		// The two named launchers are checked only after the LAUNCHER_ALTERNATIVES match, so a
		// launcher never gets class 2 or 3 if it is in that list.
		if (launcher.equals(LAUNCHER_ALTERNATIVES2_GO_PAD)
				&& (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == SCREENLAYOUT_SIZE_XLARGE))
			return 2;
		if (launcher.equals(LAUNCHER_ALTERNATIVES2_GO_EX) && screenLayout == SCREENLAYOUT_SIZE_XLARGE)
			return 3;

		// Any other launcher or screen size keeps the default layouts.
		return 0;
	}

	/**
	 * True only when all of these hold: SDK 19 with release string exactly "4.4.4", at least one
	 * widget of either provider placed, and a current launcher found in LAUNCHER_ALTERNATIVES.
	 */
	public static boolean isTouchWiz444(Context c) {
		if (!(Util.getSdk() == 19 && Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.equals("4.4.4")))
			return false;

		// Checking for placed widgets first avoids the launcher lookup when there is nothing to
		// display.
		final int[] ids = WidgetUtil.getWidgetIds(c);
		if (ids == null || ids.length == 0)
			return false;

		final String launcher = Util.getLauncher(c);
		if (launcher == null)
			return false;

		return Arrays.binarySearch(LAUNCHER_ALTERNATIVES, launcher) >= 0;
	}
}
