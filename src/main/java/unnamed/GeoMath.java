/*
 * Converts between longitude/latitude pairs (index 0 longitude, index 1 latitude in degrees) and a
 * flat kilometre grid whose origin is longitude -180 at the top Mercator edge, with y growing
 * southward and 111.12 km per degree of longitude or Mercator-y degree. It also gives spherical
 * distance and destination points on a 6371.03 km sphere. getDatelineSpan combines these to turn a
 * span in kilometres into grid units around a point. The Into variants write into the caller's
 * array and return it; the others allocate a new one.
 */
package unnamed;

public class GeoMath {
    /**
     * Index 1 is atan(sinh(pi)) in degrees, the latitude whose Mercator y is exactly pi radians,
     * so the grid ends at that latitude north and south.
     */
    public static final double[] mercatorBounds = new double[]{-180, (180 * Math.atan(Math.sinh(Math.PI))) / Math.PI};

    /**
     * By construction of mercatorBounds[1] this is 180, so the grid is 360 * 111.12 km tall as
     * well as wide.
     */
    public static final double maxMercatorY = latToMercatorY(mercatorBounds[1]);

    public static double[] metersToLatLon(double[] meters) {
        return metersToLatLonInto(meters, new double[2]);
    }

    public static double[] metersToLatLonInto(double[] meters, double[] output) {
        // x grows from -180 eastward; for example 111.12 km gives -180 + 1 = -179.
        output[0] = (meters[0] / 111.12) + mercatorBounds[0];
        // y is measured down from the top edge, so 0 km maps back to the northern bound and
        // 20001.6 km (180 * 111.12) to the equator.
        output[1] = mercatorYToLat(maxMercatorY - (meters[1] / 111.12));
        return output;
    }

    public static double[] latLonToMeters(double[] latLon) {
        return latLonToMetersInto(latLon, new double[2]);
    }

    public static double[] latLonToMetersInto(double[] latLon, double[] output) {
        // Abs alone would fold a longitude west of -180 onto the east side, so such points are
        // flagged and their x is negated afterwards: -181 gives |(-180 + 181) * 111.12| = 111.12,
        // then -111.12.
        boolean isMinus = latLon[0] < -180;
        output[0] = Math.abs((mercatorBounds[0] - latLon[0]) * 111.12);
        if (isMinus)
            output[0] = -output[0];
        // The equator has Mercator y 0, so it lands at 180 * 111.12 = 20001.6 km.
        output[1] = Math.abs((maxMercatorY - latToMercatorY(latLon[1])) * 111.12);
        return output;
    }

    /**
     * Result is (grid extent going spanKm north and south + 2 * grid extent going spanKm at
     * bearing 90) / 4, the mean grid length of one span vertically and horizontally; the sign of
     * spanKm is carried into the result.
     */
    public static double getDatelineSpan(double[] latLon, double[] meters, double spanKm) {
        boolean isNegative = spanKm < 0;
        if (isNegative)
            spanKm = -spanKm;

        // Longitudes beyond ±180 are shifted by 360 and the grid point recomputed, so the passed
        // meters are ignored in that case.
        if (latLon[0] > 180 || latLon[0] < -180) {
            latLon = new double[]{(latLon[0] > 180) ? latLon[0] - 360 : latLon[0] + 360, latLon[1]};
            meters = GeoMath.latLonToMeters(latLon);
        }

        double[] destN = destinationPoint(latLon, spanKm, 0);
        double distanceN = Math.abs((maxMercatorY - latToMercatorY(destN[1])) * 111.12);
        // meters[1] cancels against its use on the later line, leaving distanceS - distanceN, the
        // grid height of 2 * spanKm.
        double lat = meters[1] - distanceN;
        double[] destS = destinationPoint(latLon, spanKm, 180);
        double distanceS = Math.abs((maxMercatorY - latToMercatorY(destS[1])) * 111.12);
        lat = lat + (distanceS - meters[1]);

        double[] destW = destinationPoint(latLon, spanKm, 90);
        double distanceW = Math.abs((mercatorBounds[0] - destW[0]) * 111.12) - meters[0];
        // A negative difference means the destination wrapped past +180 to negative longitude; the
        // constant is added to bring it back positive.
        if (distanceW < 0)
            distanceW += 40030.362087600355;
        lat = lat + distanceW * 2;
        lat = lat / 4;

        return isNegative ? -lat : lat;
    }

    public static double distanceBetween(double[] latLon1, double[] latLon2) {
        return distanceBetweenAtHeight(latLon1, latLon2, 0);
    }

    public static double distanceBetweenAtHeight(double[] latLon1, double[] latLon2, double heightInM) {
        double R = 6371.03; // Radius of the earth in km
        double dLat = Math.toRadians(latLon2[1]) - Math.toRadians(latLon1[1]);
        double dLon = Math.toRadians(latLon2[0]) - Math.toRadians(latLon1[0]);
        // Haversine term from the latitude and longitude differences.
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(latLon1[1])) * Math.cos(Math.toRadians(latLon2[1])) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Height in metres is added to the radius in km.
        return (R + heightInM / 1000) * c; // Distance in km
    }

    public static double[] destinationPoint(double[] latLon, double distanceInKm, double bearingInDegrees) {
        return destinationPointInto(latLon, distanceInKm, bearingInDegrees, new double[2]);
    }

    public static double[] destinationPointInto(double[] latLon, double distanceInKm, double bearingInDegrees, double[] output) {
        double lat1 = Math.toRadians(latLon[1]);
        double lon1 = Math.toRadians(latLon[0]);
        double d = distanceInKm;
        double R = 6371.03;
        double l = Math.toRadians(bearingInDegrees);

        double angularDistance = d / R;

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance) +
                Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(l));

        // Adding 3π, taking the remainder by 2π and subtracting π normalises to [-π, π): 3.5 rad
        // gives 3.5 + 3π = 12.92, mod 2π = 0.36, minus π = -2.78, which is 3.5 - 2π.
        double lon2 = (lon1 + Math.atan2(Math.sin(l) * Math.sin(angularDistance)
                * Math.cos(lat1), Math.cos(angularDistance) - Math.sin(lat1)
                * Math.sin(lat2)) + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        output[0] = Math.toDegrees(lon2);
        output[1] = Math.toDegrees(lat2);

        return output;
    }

    public static double mercatorYToLat(double mercatorY) {
        // Inverse of latToMercatorY; both treat Mercator y in degrees rather than radians.
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(mercatorY))));
        return lat;
    }

    public static double latToMercatorY(double latitude) {
        return Math.toDegrees(Math.log(Math.tan((Math.PI / 4) + (Math.toRadians(latitude) / 2))));
    }
}
