package de.syrero.rain.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import de.syrero.android.core.CoreConstants;

import de.syrero.rain.core.util.SynchronizedDateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WearUtils implements CoreConstants {

	public static int getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * Read once at class load, but public and non-final, so getSdkVersion returns whatever was
	 * last assigned here.
	 */
	public static int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * A separator goes before every element, including the first: ["a","b"] with "," gives ",a,b";
	 * an empty list gives "".
	 */
	public static String join(Context context, List<String> l, String sep) {
		StringBuilder sb;
		sb = new StringBuilder();
		for (int i = 0; i < l.size(); i++) {
			sb.append(sep);
			sb.append(l.get(i));
		}
		return sb.toString();
	}

	public static DateFormat timeFormat;
	public static DateFormat compactTimeFormat;
	public static DateFormat httpDateFormat;

	public static synchronized DateFormat getTimeFormat(Context context) {
		if (timeFormat == null) {
			timeFormat = new SynchronizedDateFormat(android.text.format.DateFormat.getTimeFormat(context));
		}
		return timeFormat;
	}

	public static ArrayList<CopyrightArea> copyrights = new ArrayList<CopyrightArea>();

	public static void setCopyrights(ArrayList<CopyrightArea> copyrights) {
		synchronized (WearUtils.copyrights) {
			WearUtils.copyrights.clear();
			WearUtils.copyrights.addAll(copyrights);
		}
	}

	public static ArrayList<CopyrightArea> getCopyrights() {
		synchronized (copyrights) {
			return copyrights;
		}
	}

	public static ArrayList<String> getCopyrightsInArea(Context context, double west, double north, double east,
			double south) {
		// Narrows the coordinates to float to match the stored areas.
		return getCopyrightsInBounds(context, (float) west, (float) north, (float) east, (float) south);
	}

	public static ArrayList<String> getCopyrightsInBounds(Context context, float west, float north, float east,
			float south) {
		ArrayList<String> copyrights = new ArrayList<String>(1);
		String last = null;

		// Locks the same list object that setCopyrights locks, so the list cannot be cleared and
		// refilled during iteration.
		synchronized (getCopyrights()) {
			// An area matches when its box overlaps the query; if west > east, the query wraps
			// around and a match needs only one side of the longitude to overlap.
			for (CopyrightArea a : getCopyrights()) {
				// the last two cases cover bounds that wrap around (west > east)
				if ((a.west < east && a.north > south && a.east > west && a.south < north)
						|| (west > east && a.north > south && a.east > west && a.south < north)
						|| (west > east && a.west < east && a.north > south && a.south < north))
					if ((copyrights.size() == 0 || !last.equals(a.copyright))) {
						// Only consecutive duplicates are skipped, so areas A, A, B, A give A, B,
						// A; last is non-null whenever the result is non-empty.
						copyrights.add(a.copyright);
						last = a.copyright;
					}
			}

			return copyrights;
		}
	}

	public static synchronized DateFormat getHttpDateFormat() {
		if (httpDateFormat == null) {
			// English locale and the UTC zone give HTTP-style dates such as a weekday, day, month,
			// year, time and zone.
			httpDateFormat = new SynchronizedDateFormat(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH),
					UTC);
		}
		return httpDateFormat;
	}

	public static synchronized DateFormat getCompactTimeFormat() {
		if (compactTimeFormat == null) {
			compactTimeFormat = new SynchronizedDateFormat(new SimpleDateFormat("HHmm", Locale.ENGLISH), UTC);
		}
		return compactTimeFormat;
	}

	/**
	 * The constructor takes north, west, south, east, which is a different order from the west,
	 * north, east, south parameters of the bounds queries.
	 */
	public static class CopyrightArea {

		public float north, west, south, east;
		public String copyright;

		public CopyrightArea(float north, float west, float south, float east, String copyright) {
			this.north = north;
			this.west = west;
			this.south = south;
			this.east = east;
			this.copyright = copyright;
		}
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("MRain", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the full contents, an empty array for an empty stream, or null on a read error; the
	 * stream is always closed.
	 */
	public static byte[] readBytes(InputStream stream) {
		try {
			byte[] b;
			b = new byte[0];
			byte[] c;
			c = new byte[16 * 1024];
			for (;;) {
				int l = stream.read(c);
				if (l < 0)
					break;
				byte[] merged;
				// Each chunk of up to 16 KB reallocates and copies everything read so far.
				merged = new byte[b.length + l];
				System.arraycopy(b, 0, merged, 0, b.length);
				System.arraycopy(c, 0, merged, b.length, l);
				b = merged;
			}
			return b;
		} catch (IOException e) {
			Log.w("RainAlarm", "failed reading from stream " + stream.toString(), e);
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
