package de.syrero.mutil;

/**
 * Web Mercator helpers. Locations are {longitude, latitude} in degrees; "km" positions are
 * measured at the equator scale (111.12 km per degree) from the map's top left corner
 * REFERENCE, where the square world map starts.
 */
public final class GeoToolDouble {
	public static final double KM_PER_DEGREE = 111.12;
	/**
	 * Top left corner of the map: longitude -180 and the latitude where Mercator reaches 180.
	 */
	public static final double[] REFERENCE = new double[] { -180, 85.0511287798066 };

	private GeoToolDouble() {
	}

	/**
	 * Latitude to the Mercator ordinate in degrees: 0 gives 0, REFERENCE[1] gives 180.
	 */
	public static double mercator(final double latitude) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
	}

	public static double inverseMercator(final double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(y))));
	}

	public static double[] getKmDefault(final double[] location) {
		return getKmDefault(location, null);
	}

	/**
	 * The km position of location right and down from REFERENCE, written into result (a new
	 * array when null).
	 */
	public static double[] getKmDefault(final double[] location, double[] result) {
		if (result == null)
			result = new double[2];
		result[0] = (location[0] - REFERENCE[0]) * KM_PER_DEGREE;
		result[1] = (mercator(REFERENCE[1]) - mercator(location[1])) * KM_PER_DEGREE;
		return result;
	}

	/**
	 * A real radius in km around location to its length on the map in equator km: the Mercator
	 * map stretches by 1 / cos(latitude).
	 */
	public static double adaptRadius(final double[] location, final double[] kmLocation, final double radius) {
		return radius / Math.cos(Math.toRadians(location[1]));
	}

	/**
	 * The inverse of adaptRadius: a length in equator km on the map at location to real km.
	 */
	public static double adaptRadiusKm(final double[] location, final double[] kmLocation, final double kmRadius) {
		return kmRadius * Math.cos(Math.toRadians(location[1]));
	}
}
