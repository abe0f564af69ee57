package de.syrero.rain.core;

import android.content.Context;

import de.syrero.rain.core.util.Util;

/**
 * Provides the variant specific classes. The implementation is loaded by
 * package name, with a reflection based alternative as fallback.
 * 
 */
public abstract class MyVariant {

	private static MyVariant instance = null;

	/**
	 * Fallback used when MyVariantImpl fails verification: it resolves the classes by name under
	 * the package. Packages starting with de.syrero.rain.usa get MainMaps2 as main and MainMaps
	 * as home class, and all others get Main with no separate home. Any class that is not found
	 * becomes an IllegalStateException.
	 */
	private static MyVariant alternative(final Context activity) {
		try {
			if (activity.getPackageName().startsWith("de.syrero.rain.usa")) {
				final Class<?> maps = Class.forName(activity.getPackageName()
						+ ".config.MapMaps");
				final Class<?> main2 = Class.forName(activity.getPackageName()
						+ ".MainMaps2");
				final Class<?> main = Class.forName(activity.getPackageName()
						+ ".MainMaps");
				final Class<?> mapradius = Class.forName(activity
						.getPackageName() + ".config.MapRadius");
				final Class<?> mapsector = Class.forName(activity
						.getPackageName() + ".config.MapSector");

				return new MyVariant$MyVariantAlternative(maps, main2, main, mapradius,
						mapsector);
			} else {
				final Class<?> maps = Class.forName(activity.getPackageName()
						+ ".config.Map");
				final Class<?> main = Class.forName(activity.getPackageName()
						+ ".Main");

				final Class<?> mapradius = Class.forName(activity
						.getPackageName() + ".config.MapRadius");
				final Class<?> mapsector = Class.forName(activity
						.getPackageName() + ".config.MapSector");

				return new MyVariant$MyVariantAlternative(maps, main, null, mapradius,
						mapsector);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the variant instance, creating it on first use.
	 * 
	 * @param c
	 *            the context
	 * @return the result
	 */
	public static MyVariant getInstance(final Context c) {
		// The class-level lock ensures concurrent first callers create and initialise only one
		// instance.
		synchronized (MyVariant.class) {
			if (instance == null) {
				try {
					instance = (MyVariant) Class.forName(c.getPackageName()
							+ ".MyVariantImpl").newInstance();
				} catch (ClassNotFoundException e) {
					// Only a ClassNotFoundException caused by a VerifyError falls back to
					// alternative; every other load failure becomes an IllegalStateException.
					Throwable cause = e.getCause();

					if (cause != null && cause instanceof VerifyError) {
						instance = alternative(c);
					} else {
						throw new IllegalStateException(e);
					}
				} catch (InstantiationException e) {
					throw new IllegalStateException(e);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}

				// init runs once, inside the lock, before the first caller receives the instance.
				instance.init(c);
			}

			return instance;
		}
	}

	protected abstract void init(Context c);

	/**
	 * Provides the license information for rendering.
	 * 
	 * @param context
	 *            the context
	 * @return the text
	 */
	public String getAttribution(final Context context) {
		String tmpAndroid = Util.loadRawTextFile(context,
				R.raw.license_android);

		StringBuilder attribution = tmpAndroid != null ? new StringBuilder(
				tmpAndroid.length()) : new StringBuilder();

		// The extra license text goes before the Android one, and only for builds that are not
		// Plus or are self-built. A text that fails to load is skipped.
		if (!Util.isPlus(context) || Util.isSelfBuild(context)) {
			String tmpMobfox = Util.loadRawTextFile(context,
					R.raw.license_mobfox);

			if (tmpMobfox != null) {
				attribution.append(tmpMobfox);
			}
		}

		if (tmpAndroid != null) {
			attribution.append(tmpAndroid);
		}

		return attribution.toString();
	}

	public abstract Class<?> getMainClass();

	public abstract Class<?> getMapsClass();

	/**
	 * By default the home screen class is the main class.
	 */
	public Class<?> getMainHomeClass() {
		return getMainClass();
	}

	public abstract int getDefaultTransparency();

	public abstract Class<?> getMapRadiusClass();

	public abstract Class<?> getMapSectorClass();

	/**
	 * The defaults ignore the value and report -1 for variants with no implementation choice.
	 */
	public void setImpl(final int impl) {
	}

	public int getImpl() {
		return -1;
	}
}
