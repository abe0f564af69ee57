/*
 * Keeps location state in SharedPreferences: a main location, which is either automatic (from
 * device fixes) or manual, plus extra numbered locations that each have their own preferences file
 * and a set of assigned widget ids. Device fixes enter through automaticLocationChanged, which
 * stores the coordinates, clears the cached locality and weather times, notifies the app-specific
 * LocationUtil2 singleton and schedules CheckLocationService through WorkManager. Readers get
 * coordinates from queryCurrentLocation or getLastLocation. queryLocality turns coordinates into a
 * JSON locality by reverse geocoding and caches it with the point it was computed for. Coordinates
 * are passed as {longitude, latitude} arrays, and getCountryLocation supplies a capital-city
 * fallback chosen from the guessed country.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.syrero.android.core.location.CheckLocationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to work with location/geometry details and the state related to them.
 */
@SuppressWarnings("unused")
public class LocationHelper implements ForecastHost {
    /**
     * Keys for the coordinates the cached "locality" was geocoded for; queryLocality reuses the
     * cached locality only while the requested point is within LOCATION_EQUALS_DISTANCE of these.
     */
    private final static String PREFERENCES_LOCATION_LOCALITY_LATITUDE = "locality_latitude";
    private final static String PREFERENCES_LOCATION_LOCALITY_LONGITUDE = "locality_longitude";
    public static final String PREFS_POI_LOCATION_ID = "poi";
    public static final String PREFS_POI_LOCATION_ID_AUTO = "poi_auto";
    /**
     * Short keys of the JSON object that queryLocality stores under "locality", for example
     * {"n":"Town","s":"District","sa":...,"a":...,"c":"DE"}; a key is missing when the geocoder
     * gave no value for it.
     */
    public static final String LOCALITY_NAME = "n";
    public static final String LOCALITY_SUB = "s";
    public static final String LOCALITY_SUBADMIN = "sa";
    public static final String LOCALITY_ADMIN = "a";
    public static final String LOCALITY_COUNTRY = "c";
    /**
     * This is used as minimum distance of locations to regard them equal.
     */
    private static final double LOCATION_EQUALS_DISTANCE = 0.5;
    /**
     * Distances between geocoder result and actual coordinates greater than this are ignored (= result not used).
     */
    private static final double GEOCODER_RESULT_MAX_DISTANCE_KM = 10.0;
    /**
     * Base names of the main preferences file, chosen by package-name prefix in
     * getPreferencesName; extra locations append "X_" and their id.
     */
    private static final String PREFERENCES_RAINALARM = "MRain";
    private static final String PREFERENCES_UNWETTER = "UnwetterActivity";
    /**
     * Uppercase ISO country codes checked by isEu; lowercase input never matches.
     */
    private static final String[] EU = {"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK"};

    static {
        // isEu uses Arrays.binarySearch, which gives undefined results on an unsorted array, so
        // the table is sorted once at class load.
        Arrays.sort(EU);
    }

    /**
     * App-specific LocationUtil2 created lazily by getInstance; reads and writes happen only while
     * holding INSTANCE_SYNC.
     */
    private static LocationUtil2 INSTANCE;
    private static final Object INSTANCE_SYNC = new Object();

    /**
     * Same as the full overload, with a fixed origin tag that is passed on to
     * checkLocationService.
     */
    public static void automaticLocationChanged(Context context, double[] xy, long xytime, float xyaccuracy, float xyspeed, double xyaltitude) {
        automaticLocationChanged(context, xy, xytime, xyaccuracy, xyspeed, xyaltitude, "automaticLocationChanged");
    }

    /**
     * Acts only on a valid fix whose coordinates differ exactly from what queryCurrentLocation
     * returns for the main location. That is the stored automatic point when automatic mode is on,
     * and otherwise the manual point. A move of a few metres still counts as a change, while an
     * identical repeat fix causes no write and no rescheduling.
     */
    public static void automaticLocationChanged(Context context, double[] xy, long xytime, float xyaccuracy, float xyspeed, double xyaltitude, String origin) {
        if (LocationHelper.isValidLocation(xy)) {
            double[] xyPrev = LocationHelper.queryCurrentLocation(context, null);
            SharedPreferences preferences = LocationHelper.getPreferences(context, null);
            // Exact double comparison, not locationEquals, so any change of the stored value
            // triggers the update below.
            if (xyPrev[0] != xy[0] || xyPrev[1] != xy[1]) {
                Editor editor = preferences.edit();
                editor.putLong("xytime_actual_before", preferences.getLong("xytime_actual", -1));
                // Stored as strings; queryCurrentLocation parses these keys as strings first and
                // falls back to floats only on ClassCastException.
                editor.putString("latitude_actual", Double.toString(xy[1]));
                editor.putString("longitude_actual", Double.toString(xy[0]));
                editor.putFloat("location_accuracy_actual", xyaccuracy);
                editor.putFloat("location_speed_actual", xyspeed);
                editor.putFloat("location_altitude_actual", (float) xyaltitude);
                editor.putLong("xytime_actual", xytime);
                // Dropping the locality and weather timestamps forces them to be recomputed for
                // the new point instead of showing data for the old one.
                editor.remove("locality");
                editor.remove("weatherCurrentTime");
                editor.remove("weatherForecastTime");
                editor.apply();
                // Runs after apply(), whose in-memory update is immediate, so the listener already
                // reads the new coordinates.
                LocationHelper.getInstance(context).locationChanged(context, null);
                // A fix reported on geofence exit updates the state but does not reschedule the
                // location check.
                if (origin == null || !origin.equals("GeofenceReceiver.exit")) {
                    LocationHelper.checkLocationService(context, origin);
                }
            }
        }
    }

    public static void checkLocationService(Context context, String origin) {
        checkLocationService(context, false, origin);
    }

    public static void checkLocationService(Context context, boolean forceServiceRestart, String origin) {
        checkLocationService(context, forceServiceRestart, origin, 0);
    }

    /**
     * Cancels every request with this package-specific tag before enqueuing, so a new call
     * replaces any pending check instead of stacking another. The job needs a connected network,
     * carries "force" and "origin" as input, starts after delay milliseconds (0 from the shorter
     * overloads) and retries with exponential backoff starting at 150 seconds.
     */
    public static void checkLocationService(Context context, boolean forceServiceRestart, String origin, long delay) {
        Data.Builder builder = new Data.Builder();
        builder.putBoolean("force", forceServiceRestart);
        builder.putString("origin", origin);

        String tag = context.getPackageName() + "_checkLocationService";

        WorkManager.getInstance(context).cancelAllWorkByTag(tag);

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(CheckLocationService.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(builder.build())
                .addTag(tag)
                .build();

        WorkManager.getInstance(context).enqueue(work);
    }

    /**
     * Maps the guessed country code, ignoring case, to the {longitude, latitude} of a capital or
     * central city. Any code without a branch, including an empty string when neither network nor
     * locale gives a country, falls through to the Washington, DC default.
     */
    public static double[] getCountryLocation(Context context) {
        String country = guessCountry(context);

        // equalsIgnoreCase is used because guessCountry may return the network ISO code or the
        // locale country, and the two can differ in case.
        if (country.equalsIgnoreCase("us")) {
            // Washington, DC
            return new double[]{-77.036667, 38.895111};
        } else if (country.equalsIgnoreCase("pr")) {
            // San Juan, Puerto Rico
            return new double[]{-66.100000, 18.450000};
        } else if (country.equalsIgnoreCase("gu")) {
            // Hagatna, Guam
            return new double[]{144.750000, 13.479167};
        } else if (country.equalsIgnoreCase("ca")) {
            // Ottawa, Canada
            return new double[]{-75.666667, 45.400000};
        } else if (country.equalsIgnoreCase("uk") || country.equalsIgnoreCase("gb")) {
            // London, UK
            return new double[]{-0.127500, 51.507222};
        } else if (country.equalsIgnoreCase("ie")) {
            // Dublin, Ireland
            return new double[]{-6.259722, 53.347778};
        } else if (country.equalsIgnoreCase("de")) {
            // Berlin, Germany
            return new double[]{13.398889, 52.500556};
        } else if (country.equalsIgnoreCase("nl")) {
            // Amsterdam, Netherlands
            return new double[]{5.550000, 52.316667};
        } else if (country.equalsIgnoreCase("be")) {
            // Brussles, Belgium
            return new double[]{4.350000, 50.850000};
        } else if (country.equalsIgnoreCase("es")) {
            // Madrid, Spain
            return new double[]{-3.700000, 40.433333};
        } else if (country.equalsIgnoreCase("pt")) {
            // Lisbon, Portugal
            return new double[]{-9.150000, 38.766667};
        } else if (country.equalsIgnoreCase("au")) {
            // Canberra, Australia
            return new double[]{149.124444, -35.308056};
        } else if (country.equalsIgnoreCase("no")) {
            // Oslo, Norway
            return new double[]{10.683333, 59.933333};
        } else if (country.equalsIgnoreCase("tw")) {
            // Taipei, Taiwan
            return new double[]{121.633333, 25.033333};
        } else if (country.equalsIgnoreCase("my")) {
            // Kuala Lumpur, Malaysia
            return new double[]{101.693333, 3.1475};
        } else if (country.equalsIgnoreCase("sg")) {
            // Singapore, Singapore
            return new double[]{103.833333, 1.283333};
        } else if (country.equalsIgnoreCase("bn")) {
            // Bandar Seri Begawan, Brunei
            return new double[]{114.942217, 4.890283};
        } else if (country.equalsIgnoreCase("is")) {
            // Reykjavik, Iceland
            return new double[]{-21.933333, 64.133333};
        } else if (country.equalsIgnoreCase("si")) {
            // Ljubljana, Slovenia
            return new double[]{14.508333, 46.055556};
        } else if (country.equalsIgnoreCase("hr")) {
            // Zagreb, Croatia
            return new double[]{15.983333, 45.816667};
        } else if (country.equalsIgnoreCase("cs")) {
            // Belgrade (Beograd), Serbia
            return new double[]{20.462222, 44.820556};
        } else if (country.equalsIgnoreCase("ar")) {
            // Buenos Aires, Argentina
            return new double[]{-58.381667, -34.603333};
        } else if (country.equalsIgnoreCase("jp")) {
            // Tokyo, Japan 35.689506, 139.691700
            return new double[]{139.691700, 35.689506};
        } else if (country.equalsIgnoreCase("kr")) {
            double[] result = new double[2];
            // Seoul, South Korea
            result[0] = 126.977969;
            result[1] = 37.566536;
            return result;
        } else if (country.equalsIgnoreCase("bm")) {
            // Hamilton, Bermuda
            return new double[]{-64.783333, 32.300000};
        } else if (country.equalsIgnoreCase("sv")) {
            // San Salvador, El Salvador
            return new double[]{-89.190000, 13.690000};
        } else if (country.equalsIgnoreCase("ru")) {
            // Moscow, Russia
            return new double[]{37.616667, 55.750000};
        } else if (country.equalsIgnoreCase("by")) {
            // Minsk, Belarus
            return new double[]{27.566667, 53.900000};
        } else if (country.equalsIgnoreCase("ua")) {
            // Kiev, Ukraine
            return new double[]{30.523333, 50.450000};
        } else if (country.equalsIgnoreCase("at")) {
            // Vienna, Austria
            return new double[]{16.372500, 48.208889};
        } else if (country.equalsIgnoreCase("mx")) {
            // Mexico City, Mexico
            return new double[]{-99.133333, 19.433333};
        } else if (country.equalsIgnoreCase("ph")) {
            // Quezon City, Philippines
            return new double[]{120.966667, 14.583333};
        } else if (country.equalsIgnoreCase("mo")) {
            // Macau, Macau (China)
            return new double[]{113.550000, 22.166667};
        } else if (country.equalsIgnoreCase("hk")) {
            // Hong Kong, Hong Kong (China)
            return new double[]{114.157690, 22.285520};
        } else if (country.equalsIgnoreCase("in")) {
            // New Delhi, India
            return new double[]{77.208889, 28.613889};
        } else if (country.equalsIgnoreCase("fj")) {
            // Suva, Fiji
            return new double[]{178.441900, -18.141600};
        } else if (country.equalsIgnoreCase("ee")) {
            // Tallinn, Estonia
            return new double[]{24.750000, 59.416667};
        } else if (country.equalsIgnoreCase("lt")) {
            // Vilnius. Lithuania
            return new double[]{25.316667, 54.683333};
        } else if (country.equalsIgnoreCase("lv")) {
            // Riga, Latvia
            return new double[]{24.100000, 56.950000};
        } else if (country.equalsIgnoreCase("dk")) {
            // Copenhagen, Denmark
            return new double[]{12.566667, 55.716667};
        } else if (country.equalsIgnoreCase("th")) {
            // Bangkok, Thailand
            return new double[]{100.483333, 13.750000};
        } else if (country.equalsIgnoreCase("br")) {
            // Brasilia, Brazil
            return new double[]{-47.866667, -15.783333};
        } else if (country.equalsIgnoreCase("py")) {
            // Asuncion, Paraguay
            return new double[]{-57.633333, -25.300000};
        } else if (country.equalsIgnoreCase("dz")) {
            // Alger (El Djezair), Algeria
            return new double[]{3.058889, 36.753889};
        } else if (country.equalsIgnoreCase("id")) {
            // Indonesia
            return new double[]{116.708611, -0.973056};
        } else if (country.equalsIgnoreCase("ng")) {
            // Abuja, Nigeria
            return new double[]{7.483333, 9.066667};
        } else if (country.equalsIgnoreCase("za")) {
            // Pretoria, South Africa
            return new double[]{28.188056, -25.746111};
        } else if (country.equalsIgnoreCase("cl")) {
            // Santiago, Chile
            return new double[]{-70.650000, -33.437500};
        } else if (country.equalsIgnoreCase("uy")) {
            // Montevideo, Uruguay
            return new double[]{-56.184167, -34.905556};
        } else if (country.equalsIgnoreCase("nz")) {
            // Wellington, New Zealand
            return new double[]{174.777222, -41.288889};
        } else if (country.equalsIgnoreCase("ch")) {
            // Bern, Switzerland
            return new double[]{7.447500, 46.948056};
        } else if (country.equalsIgnoreCase("gr")) {
            // Athens, Greece
            return new double[]{23.728056, 37.984167};
        } else if (country.equalsIgnoreCase("rs")) {
            // Belgrade, Serbia
            return new double[]{20.456944, 44.817778};
        } else if (country.equalsIgnoreCase("ba")) {
            // Sarajevo, Bosnia-Herzegovina
            return new double[]{18.413056, 43.856389};
        } else if (country.equalsIgnoreCase("me")) {
            // Podgorica, Montenegro
            return new double[]{19.262778, 42.441389};
        } else if (country.equalsIgnoreCase("mk")) {
            // Skopje, Macedonia
            return new double[]{21.431667, 41.996111};
        } else if (country.equalsIgnoreCase("mt")) {
            // Valletta, Malta
            return new double[]{14.512500, 35.898333};
        } else if (country.equalsIgnoreCase("il")) {
            // Jerusalem, Israel
            return new double[]{35.225556, 31.778889};
        } else if (country.equalsIgnoreCase("fi")) {
            // Helsinki, Finland
            return new double[]{24.937500, 60.170833};
        } else if (country.equalsIgnoreCase("it")) {
            // Rome, Italy
            return new double[]{12.482778, 41.893333};
        } else if (country.equalsIgnoreCase("cz")) {
            // Prague, Czech Republic
            return new double[]{14.421389, 50.087500};
        } else if (country.equalsIgnoreCase("sk")) {
            // Bratislava, Slovakia
            return new double[]{17.109722, 48.143889};
        } else if (country.equalsIgnoreCase("hu")) {
            // Budapest, Hungary
            return new double[]{19.051389, 47.492500};
        } else if (country.equalsIgnoreCase("bg")) {
            // Sofia, Bulgaria
            return new double[]{23.330000, 42.700000};
        } else if (country.equalsIgnoreCase("ro")) {
            // Bucharest, Romania
            return new double[]{26.103889, 44.432500};
        } else if (country.equalsIgnoreCase("md")) {
            // Chisinau, Moldova
            return new double[]{28.835278, 47.022778};
        } else if (country.equalsIgnoreCase("cy")) {
            // Nicosia, Cyprus
            return new double[]{33.365000, 35.172500};
        } else if (country.equalsIgnoreCase("fr")) {
            // Paris, France
            return new double[]{2.352222, 48.856667};
        } else if (country.equalsIgnoreCase("co")) {
            // Bogota, Colombia
            return new double[]{-74.072222, 4.711111};
        } else {
            // Washington, DC
            return new double[]{-77.036667, 38.895111};
        }
    }

    /**
     * Lazily creates one LocationUtil2 per process, picking the implementation class by
     * package-name prefix and instantiating it by reflection through its no-argument constructor.
     * An unknown prefix, a null package name or any reflection failure throws
     * IllegalStateException. Since INSTANCE is assigned only after a successful newInstance(), a
     * failed attempt is tried again on the next call.
     */
    public static LocationUtil2 getInstance(Context context) {
        synchronized (INSTANCE_SYNC) {
            LocationUtil2 result = INSTANCE;

            if (result == null) {
                String packageName = context.getPackageName();
                if (packageName == null) {
                    throw new IllegalStateException("packageName null");
                }

                String utilClass;

                if (packageName.startsWith("de.syrero.rain")) {
                    utilClass = "de.syrero.rain.core.util.LocationUtil";
                } else if (packageName.startsWith("de.syrero.unwetter")) {
                    utilClass = "de.syrero.unwetter.gm.util.UnwetterLocationUtil";
                } else if (packageName.startsWith("de.syrero.android.altitudeless")) {
                    utilClass = "de.syrero.android.altitudeless.MBLocationUtil";
                } else {
                    throw new IllegalStateException("packageName " + packageName);
                }

                try {
                    Class<?> clazz = Class.forName(utilClass);
                    result = (LocationUtil2) clazz.newInstance();
                    INSTANCE = result;
                } catch (Exception e) {
                    throw new IllegalStateException("packageName " + packageName, e);
                }
            }

            return result;
        }
    }

    /**
     * Get the best match for the last location, checking for a newer location from the location finder.
     *
     * @param locationId null for main location.
     */
    public static double[] getLastLocation(Context context, String locationId) {
        // Only the main location (locationId null) with automatic mode and permission consults
        // LocationFinder; other ids just return the stored point. A last known fix is adopted only
        // if it is newer than "xytime_actual", differs from the stored coordinates and passes
        // isValidLocation. In that case automaticLocationChanged persists it and schedules the
        // service check as a side effect of this read.
        SharedPreferences preferences = getPreferences(context, null);
        double[] result = queryCurrentLocation(context, locationId);

        if (locationId == null) {
            if (shouldBeAutomaticLocationWithPermission(context)) {
                // Snapshot of the stored point, taken before result can be overwritten, used for
                // the "has it moved" test.
                double[] lastLocation = new double[]{result[0], result[1]};
                // -1 when no fix was ever stored, so any last known fix with a positive time
                // counts as newer.
                long time = preferences.getLong("xytime_actual", -1);
                LocationFinder finder = new LocationFinder(context);
                Location networkLocation = finder.getLastKnownLocation();

                if (networkLocation != null && networkLocation.getTime() > time && (lastLocation[0] != networkLocation.getLongitude() || lastLocation[1] != networkLocation.getLatitude())
                    && LocationHelper.isValidLocation(new double[]{networkLocation.getLongitude(), networkLocation.getLatitude()})) {
                    result[0] = networkLocation.getLongitude();
                    result[1] = networkLocation.getLatitude();

                    automaticLocationChanged(context, result, networkLocation.getTime(), networkLocation.getAccuracy(), networkLocation.getSpeed(), networkLocation.getAltitude());
                }
            }
        }

        return result;
    }

    /**
     * Automatic main location reads "xytime_actual" from the main preferences. Every other case
     * reads "xytime_manual" from the preferences passed in, so callers must pass the preferences
     * of locationId. Both default to -1.
     */
    public static long getLocationAcquiredTime(Context context, SharedPreferences preferences, String locationId) {
        long result;
        if (locationId == null && shouldBeAutomaticLocation(context)) {
            result = getPreferences(context, null).getLong("xytime_actual", -1);
        } else {
            result = preferences.getLong("xytime_manual", -1);
        }
        return result;
    }

    /**
     * @return In ms, or -1 if unknown.
     */
    public static long getLocationAge(Context context, SharedPreferences preferences, String locationId) {
        // Example: a fix acquired at t=1000 read at t=61000 gives 60000 ms. A missing or
        // non-positive time gives -1, and so does a time in the future (for example after the
        // clock was set back), because the difference is negative.
        long result = getLocationAcquiredTime(context, preferences, locationId);
        if (result <= 0) {
            return -1;
        } else {
            result = System.currentTimeMillis() - result;

            if (result < 0) {
                result = -1;
            }

            return result;
        }
    }

    /**
     * Return the location id of the given widget or null for default.
     */
    public static String getLocationId(Context context, int widgetId) {
        // Scans the main location first (index 0 of getLocationIds is null), then the others in
        // LocationIdComparator order, and returns the first owner found. A widget found nowhere
        // also yields null, i.e. the main location. getWidgetIds for the main location may persist
        // newly found unassigned widgets while scanning.
        String[] locationIds = getLocationIds(context);

        for (String locationId : locationIds) {
            int[] widgetIds = getWidgetIds(context, locationId);
            for (int v : widgetIds) {
                if (v == widgetId) {
                    return locationId;
                }
            }
        }

        return null;
    }

    /**
     * Returns null at index 0 for the main location, followed by the stored ids from "locations"
     * in LocationIdComparator order. With no extra locations the result is the one-element array
     * [null].
     */
    public static String[] getLocationIds(Context context) {
        SharedPreferences preferences = getPreferences(context, null);
        Set<String> result0 = preferences.getStringSet("locations", Collections.EMPTY_SET);
        List<String> result1 = new ArrayList<String>(result0);
        Collections.sort(result1, new LocationIdComparator());

        // One extra slot so index 0 can hold the main location's null id; filling starts at i = 1.
        String[] result = new String[result1.size() + 1];
        int i = 1;
        for (String e : result1) {
            result[i] = e;
            ++i;
        }
        result[0] = null;

        return result;
    }

    /**
     * Get all location ids that have one or more widgets with the given ids.
     */
    public static String[] getLocationIds(Context context, int[] widgetIds) {
        // A HashSet keeps each matching location once even if several of the given widgets belong
        // to it. The order of the returned array is therefore unspecified, and a null entry stands
        // for the main location.
        Set<String> locationIds = new HashSet<String>();

        String[] allLocationIds = getLocationIds(context);

        for (int widgetId : widgetIds) {
            for (String locationId : allLocationIds) {
                int[] _widgetIds = getWidgetIds(context, locationId);
                for (int _widgetId : _widgetIds) {
                    if (_widgetId == widgetId) {
                        locationIds.add(locationId);
                    }
                }
            }
        }

        String[] result = locationIds.toArray(new String[locationIds.size()]);

        return result;
    }

    /**
     * The main location uses a fixed string resource; other locations use their stored "name",
     * with blank or whitespace-only names replaced by the no-name resource.
     */
    public static String getName(Context context, String locationId) {
        String result;

        if (locationId == null) {
            result = context.getString(StringRes2.config_locationMain);
        } else {
            SharedPreferences preferences = getPreferences(context, locationId);

            result = preferences.getString("name", null);
            if (result == null || result.trim().length() == 0) {
                result = context.getString(StringRes2.config_location_noname);
            }
        }

        return result;
    }

    /**
     * Takes the id that sorts last under LocationIdComparator, parses it as an int and adds one;
     * for example, if "3" sorts last the new id is "4". With no stored locations the first id is
     * "1". A stored id that is not an integer makes parseInt throw NumberFormatException.
     */
    public static String getNewId(Context context) {
        String result;
        SharedPreferences preferences = getPreferences(context, null);
        Set<String> locations = preferences.getStringSet("locations", Collections.EMPTY_SET);

        if (locations.isEmpty()) {
            result = "1";
        } else {
            List<String> _locations = new ArrayList<String>(locations);
            Collections.sort(_locations, new LocationIdComparator());

            String id = _locations.get(_locations.size() - 1);
            int val = Integer.parseInt(id);
            ++val;

            result = "" + val;
        }

        return result;
    }

    /**
     * Each location has its own private preferences file, named by getPreferencesName.
     */
    public static SharedPreferences getPreferences(Context context, String locationId) {
        String preferencesName = getPreferencesName(context, locationId);
        SharedPreferences result = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        return result;
    }

    /**
     * The base name depends on the package-name prefix. The main location uses the base name as
     * is, and other locations get "X_" plus their id, e.g. base "MRain" and id "2" give
     * "MRainX_2". For a null or unknown package, StateChecks.illegalState is called and null is
     * returned if that call returns.
     */
    public static String getPreferencesName(Context context, String locationId) {
        String packageName = context.getPackageName();

        if (packageName != null) {
            String prefName;
            if (packageName.startsWith("de.syrero.rain")) {
                prefName = LocationHelper.PREFERENCES_RAINALARM;
            } else if (packageName.startsWith("de.syrero.unwetter")) {
                prefName = LocationHelper.PREFERENCES_UNWETTER;
            } else if (packageName.startsWith("com.dig_pig")) {
                prefName = "FullscreenActivity";
            } else {
                StateChecks.illegalState("packageName " + packageName);
                return null;
            }

            if (locationId == null) {
                return prefName;
            } else {
                return prefName + "X" + "_" + locationId;
            }
        } else {
            StateChecks.illegalState("packageName null");
            return null;
        }
    }

    /**
     * Reads the "widgets" set of the location and returns it as a sorted int array. For the main
     * location it also collects every widget id that WidgetIdLookup reports but no location's set
     * contains. Those ids are added to the main set and saved, so unassigned widgets become owned
     * by the main location on first read.
     */
    public static int[] getWidgetIds(Context context, String locationId) {
        SharedPreferences preferences = getPreferences(context, locationId);

        Set<String> widgets = preferences.getStringSet("widgets", Collections.EMPTY_SET);
        // widgets not assigned to any location are added to the main location
        if (locationId == null) {
            Set<String> locations = preferences.getStringSet("locations", Collections.EMPTY_SET);
            Set<String> _widgets0 = new HashSet<String>(widgets);
            for (String _locationId : locations) {
                // Ids in the stored string set are not expected to be null, but a null would
                // select the main preferences again, so it is skipped.
                if (_locationId != null) {
                    SharedPreferences _preferences = getPreferences(context, _locationId);
                    Set<String> _widgets = _preferences.getStringSet("widgets", Collections.EMPTY_SET);
                    _widgets0.addAll(_widgets);
                }
            }

            Set<String> _widgets1 = new HashSet<>();
            int[] allWidgets = WidgetIdLookup.getAllWidgetIds(context);
            for (int allWidget : allWidgets) {
                String allWidgetS = "" + allWidget;
                if (!_widgets0.contains(allWidgetS)) {
                    _widgets1.add(allWidgetS);
                }
            }

            if (_widgets1.size() > 0) {
                // Copies before adding because the set returned by getStringSet must not be
                // modified in place.
                widgets = new HashSet<>(widgets);
                widgets.addAll(_widgets1);

                Editor editor2 = preferences.edit();
                editor2.putStringSet("widgets", widgets);
                editor2.apply();
            }
        }

        Iterator<String> iterator = widgets.iterator();
        // Each entry must be a decimal int string; anything else makes parseInt throw
        // NumberFormatException.
        int[] result = new int[widgets.size()];
        for (int i = 0; i < result.length; ++i) {
            String _widgetId = iterator.next();
            result[i] = Integer.parseInt(_widgetId);
        }
        // Ascending order is required by callers that use Arrays.binarySearch on this result, such
        // as moveWidget and getWidgetIds with a class.
        Arrays.sort(result);

        return result;
    }

    /**
     * Returns an ordered list with the widgetIds that use the given locationId.
     */
    public static int[] getWidgetIds(Context context, String locationId, Class<?> clazz) {
        // Intersects the location's widgets with the widgets of the given provider class. The
        // binarySearch relies on widgetIds2 being in ascending order. The result keeps the
        // ascending order of widgetIds1, and it is empty when either side is empty.
        int[] widgetIds1 = getWidgetIds(context, locationId);
        int[] widgetIds2 = WidgetIdLookup.getWidgetIds(context, clazz);

        List<Integer> widgetIds3 = new ArrayList<Integer>();
        for (int widgetId1 : widgetIds1) {
            if (Arrays.binarySearch(widgetIds2, widgetId1) >= 0) {
                widgetIds3.add(widgetId1);
            }
        }

        int[] result = new int[widgetIds3.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = widgetIds3.get(i);
        }

        return result;
    }

    /**
     * Returns an ISO country code, from the network or else from the default locale.
     */
    public static String guessCountry(Context context) {
        // Prefers the network country from the TelephonyManager and falls back to the default
        // locale when there is no manager or the value is null or empty. The locale country can
        // itself be empty, and the letter case depends on the source.
        String country = null;

        TelephonyManager manager = DeviceUtil.getTelephonyManager(context);
        if (manager != null) {
            country = manager.getNetworkCountryIso();
        }

        if (country == null || country.length() == 0) {
            country = Locale.getDefault().getCountry();
        }

        return country;
    }

    /**
     * Stricter than shouldBeAutomaticLocation. Besides the accepted privacy policy and the
     * automatic setting (which defaults to true), GPS or network provider must be enabled and
     * location permission granted.
     */
    public static boolean isAutomaticLocation(Context context) {
        SharedPreferences preferences = getPreferences(context, null);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (preferences.getBoolean("privacyPolicy", false) && preferences.getBoolean("location_main_automatic", true) && (LocationHelper.isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER) || LocationHelper.isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER)) && LocationPermissions.hasLocationPermission(context)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects an uppercase code; an empty string or a lowercase code returns false.
     */
    private static boolean isEu(String country) {
        return Arrays.binarySearch(EU, country) >= 0;
    }

    public static boolean isEuProbably(Context context) {
        // Uppercased so that a lowercase network ISO code such as "de" matches the uppercase EU
        // table.
        String country = guessCountry(context).toUpperCase();
        return isEu(country);
    }

    /**
     * Accepts an address only if it carries both coordinates, those coordinates pass
     * isValidLocation, and they lie no more than GEOCODER_RESULT_MAX_DISTANCE_KM from xy. A result
     * 12 km away is rejected, one 3 km away accepted.
     */
    private static boolean isGeocoderResultValid(Address address, double[] xy) {
        boolean result = false;

        if (!address.hasLongitude() || !address.hasLatitude()) {
            return result;
        }

        double[] xy1 = new double[]{address.getLongitude(), address.getLatitude()};

        if (!isValidLocation(xy1)) {
            return result;
        }

        double dist = GeoMath.distanceBetween(xy, xy1);
        if (dist > GEOCODER_RESULT_MAX_DISTANCE_KM) {
            return result;
        }

        result = true;

        return result;
    }

    /**
     * Any exception, including a NullPointerException for a null locationManager or a rejected
     * provider name, is logged and reported as a disabled provider.
     */
    public static boolean isProviderEnabled(LocationManager locationManager, String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            Log.i("SyreroCore", "ignoring isProviderEnabled " + provider, e);
        }
        return false;
    }

    /**
     * Null, empty and digits-only strings are invalid; a string with at least one non-digit is
     * valid. For example, "12" gives false and "12a" gives true.
     */
    public static boolean isSubValid(String sub) {
        if (sub == null || sub.length() == 0) {
            return false;
        }

        boolean result = true;

        // digits only is not valid
        for (int i = 0; i < sub.length() && result; ++i) {
            // The loop stops at the first non-digit because result becomes false, and the negation
            // at the end turns that into true.
            boolean digit = Character.isDigit(sub.charAt(i));
            result = result && digit;
        }
        result = !result;

        return result;
    }

    /**
     * Expects {longitude, latitude}. Latitude is limited to ±85, so {10, 86} is rejected while {0,
     * 50} is accepted. NaN fails every range comparison and is rejected, a null array returns
     * false, and an array shorter than two elements throws.
     */
    public static boolean isValidLocation(double[] xy) {
        // rejects out-of-range values, MIN_VALUE, tiny positive values and 0/0
        return xy != null && xy[0] <= 180 && xy[1] <= 85 && xy[0] >= -180 && xy[1] >= -85 && xy[0] != Double.MIN_VALUE && xy[1] != Double.MIN_VALUE && (xy[0] <= 0 || xy[0] > 2.8e-300) && (xy[1] <= 0 || xy[1] > 2.8e-300) && (xy[0] != 0 || xy[1] != 0);
    }

    /**
     * The same GeoMath.distanceBetween result is compared against GEOCODER_RESULT_MAX_DISTANCE_KM
     * elsewhere, so this threshold is in the same unit, i.e. points up to 0.5 km apart count as
     * equal.
     */
    public static boolean locationEquals(double[] xy1, double[] xy2) {
        double d = GeoMath.distanceBetween(xy1, xy2);
        return d <= LOCATION_EQUALS_DISTANCE;
    }

    /**
     * The main location (null) exists by definition; any other id must be listed in the main
     * preferences' "locations" set.
     */
    public static boolean locationIdExists(Context context, String locationId) {
        if (locationId == null) {
            return true;
        }

        SharedPreferences preferences = getPreferences(context, null);
        Set<String> locations = preferences.getStringSet("locations", Collections.EMPTY_SET);
        return locations != null && locations.contains(locationId);
    }

    /**
     * Finds the current owner as the first location whose sorted widget list contains widgetId. If
     * the target differs from that owner, the widget is added to the target's set and the owner's
     * set is rewritten without it, removing the key entirely when nothing is left.
     */
    public static void moveWidget(Context context, String locationId, int widgetId) {
        String[] allLocationIds = getLocationIds(context);
        String widgetLocationId = null;
        int[] widgetIds = new int[0];

        for (String _locationId : allLocationIds) {
            int[] _widgetIds = getWidgetIds(context, _locationId);
            if (Arrays.binarySearch(_widgetIds, widgetId) >= 0) {
                widgetLocationId = _locationId;
                widgetIds = _widgetIds;
                break;
            }
        }

        // Both null means both are the main location; otherwise equal ids mean the widget already
        // belongs to the target.
        if ((widgetLocationId == null && locationId == null) || (widgetLocationId != null && locationId != null && widgetLocationId.equals(locationId))) {
            return;// means no move required.
        }

        SharedPreferences preferences = getPreferences(context, locationId);
        Editor editor = preferences.edit();
        // Copied because the set from getStringSet must not be modified, and because it may be the
        // shared empty default.
        Set<String> _widgetIds = new HashSet<String>(preferences.getStringSet("widgets", Collections.EMPTY_SET));
        _widgetIds.add(Integer.toString(widgetId));
        editor.putStringSet("widgets", _widgetIds);
        editor.apply();

        // Rewrites the old owner's set from the int array found above rather than re-reading the
        // preferences. For the main location this array also holds the widgets getWidgetIds added
        // automatically.
        preferences = getPreferences(context, widgetLocationId);
        editor = preferences.edit();
        Set<String> _widgetIds1 = new HashSet<String>();
        for (int _widgetId : widgetIds) {
            if (_widgetId != widgetId) {
                _widgetIds1.add(Integer.toString(_widgetId));
            }
        }
        if (_widgetIds1.size() == 0) {
            editor.remove("widgets");
        } else {
            editor.putStringSet("widgets", _widgetIds1);
        }
        editor.apply();
    }

    /**
     * Returns null when either cached coordinate is missing or not a parsable number, which makes
     * queryLocality treat the cached locality as stale.
     */
    private static double[] queryCachedLocalityLocation(SharedPreferences preferences) {
        double[] result;

        String longitude2 = preferences.getString(PREFERENCES_LOCATION_LOCALITY_LONGITUDE, null);
        String latitude2 = preferences.getString(PREFERENCES_LOCATION_LOCALITY_LATITUDE, null);

        if (longitude2 == null || latitude2 == null) {
            return null;
        }

        try {
            double longitude3 = Double.parseDouble(longitude2);
            double latitude3 = Double.parseDouble(latitude2);

            result = new double[]{longitude3, latitude3};
        } catch (NumberFormatException e) {
            result = null;
        }

        return result;
    }

    /**
     * The main location in automatic mode reads the "_actual" keys of the main preferences; every
     * other case reads the location's manual "_new" keys. Missing keys give 360, which
     * isValidLocation rejects, so callers can detect an unset location. Values are parsed as
     * strings, and if a key holds a float, getString throws ClassCastException and the float
     * reader is used instead.
     */
    public static double[] queryCurrentLocation(Context context, String locationId) {
        double[] result = new double[2];
        SharedPreferences preferences = getPreferences(context, locationId);

        if (locationId == null && shouldBeAutomaticLocation(context)) {
            try {
                result[0] = Double.parseDouble(preferences.getString("longitude_actual", "360"));
                result[1] = Double.parseDouble(preferences.getString("latitude_actual", "360"));
            } catch (ClassCastException ce) {
                try {
                    result[0] = preferences.getFloat("longitude_actual", 360);
                    result[1] = preferences.getFloat("latitude_actual", 360);
                } catch (ClassCastException ce1) {
                    result[0] = Double.parseDouble(preferences.getString("longitude_actual", "360"));
                    result[1] = Double.parseDouble(preferences.getString("latitude_actual", "360"));
                }
            }
        } else {
            // Replaces the preallocated array with a new one built from the location's own
            // preferences.
            result = queryManualLocation(preferences);
        }

        return result;
    }

    /**
     * Returns {longitude, latitude} from the *_new keys of preferences, which the newer settings
     * store as text and the older ones as numbers. Missing keys give 360.
     */
    public static double[] queryManualLocation(SharedPreferences preferences) {
        double[] result = new double[2];
        try {
            result[0] = Double.parseDouble(preferences.getString("longitude_new", "360"));
            result[1] = Double.parseDouble(preferences.getString("latitude_new", "360"));
        } catch (ClassCastException ce) {
            try {
                // Float values are widened to double, so the precision of coordinates stored this
                // way is limited to float.
                result[0] = preferences.getFloat("longitude_new", 360);
                result[1] = preferences.getFloat("latitude_new", 360);
            } catch (ClassCastException ce1) {
                result[0] = Double.parseDouble(preferences.getString("longitude_new", "360"));
                result[1] = Double.parseDouble(preferences.getString("latitude_new", "360"));
            }
        }

        return result;
    }

    /**
     * Returns the cached JSON while its stored point is within LOCATION_EQUALS_DISTANCE of xy.
     * Otherwise it clears the stale cache and reverse-geocodes the first address with English (US)
     * names. The address must lie within 10 km of xy, and the current location must still be near
     * xy after the blocking lookup. The result is cached with xy. Any failure returns null,
     * including no geocoder, no address, an invalid or distant address, or an IOException.
     */
    public static String queryLocality(Context context, SharedPreferences preferences, String locationId, double[] xy) {
        if (!isValidLocation(xy)) {
            return null;
        }

        String locality = preferences.getString("locality", null);
        if (locality != null) {
            double[] xyLocality = queryCachedLocalityLocation(preferences);
            if (isValidLocation(xyLocality) && locationEquals(xy, xyLocality)) {
                return locality;
            }

            // Clearing the stale entry means that a later failed geocode does not leave an old
            // locality to be reused.
            preferences.edit().remove("locality").remove(PREFERENCES_LOCATION_LOCALITY_LONGITUDE).remove(PREFERENCES_LOCATION_LOCALITY_LATITUDE).apply();
        }

        if (!Geocoder.isPresent()) {
            return null;
        }

        Geocoder geocoder = new Geocoder(context, Locale.US);

        try {
            // Geocoder takes latitude before longitude, the reverse of the xy array order.
            List<Address> addresses = geocoder.getFromLocation(xy[1], xy[0], 1);
            if (addresses == null || addresses.size() == 0) {
                return null;
            }

            Address address = addresses.get(0);
            if (!isGeocoderResultValid(address, xy)) {
                return null;
            }

            // check whether locations just switched while geocoding.
            double[] xy1 = queryCurrentLocation(context, locationId);
            // If the location moved during the lookup, nothing is cached, so the next call
            // geocodes the new point instead of storing a name for the old one.
            if (!LocationHelper.isValidLocation(xy1) || !LocationHelper.locationEquals(xy, xy1)) {
                return null;
            }

            JSONObject obj = new JSONObject();
            String sub = address.getSubLocality();
            if (sub == null || sub.length() == 0) {
                // With no sub-locality, the feature name is used instead unless isSubValid rejects
                // it; a bare house number such as "12" is dropped.
                sub = address.getFeatureName();
                if (!isSubValid(sub)) {
                    sub = null;
                }
            }
            // org.json's put removes the key when the value is null, so absent parts simply do not
            // appear in the stored JSON.
            obj.put(LOCALITY_SUB, sub);
            String name = address.getLocality();
            if ((sub == null || sub.length() == 0) && (name == null || name.length() == 0)) {
                // The street name serves as the name only when both the sub-locality and the
                // locality are empty.
                name = address.getThoroughfare();
            }
            obj.put(LOCALITY_NAME, name);
            obj.put(LOCALITY_SUBADMIN, address.getSubAdminArea());
            obj.put(LOCALITY_ADMIN, address.getAdminArea());
            obj.put(LOCALITY_COUNTRY, address.getCountryCode());

            locality = obj.toString();

            preferences.edit().putString("locality", locality).putString(PREFERENCES_LOCATION_LOCALITY_LONGITUDE, Double.toString(xy[0])).putString(PREFERENCES_LOCATION_LOCALITY_LATITUDE, Double.toString(xy[1])).apply();

            return locality;
        } catch (IOException e) {
            // Ignore
        } catch (JSONException e) {
            // A JSONException is logged through the ErrorReporter and then falls through to return
            // null; an IOException returns null without logging.
            ErrorReporter.getInstance().logError(e);
        }

        return null;
    }

    /**
     * Uses the location's own preferences and its current point; for an unset location the 360
     * placeholder fails isValidLocation and null is returned.
     */
    public static String queryLocality(Context context, String locationId) {
        SharedPreferences preferences = getPreferences(context, locationId);
        double[] xy = queryCurrentLocation(context, locationId);
        return queryLocality(context, preferences, locationId, xy);
    }

    /**
     * Removes the key read by getLocationAcquiredTime for manual locations; the caller must apply
     * or commit the editor.
     */
    public static void removeManualLocationTime(Editor editor) {
        editor.remove("xytime_manual");
    }

    /**
     * Checks only the stored settings: the privacy policy must be accepted ("privacyPolicy",
     * default false) and automatic mode not switched off ("location_main_automatic", default
     * true). Permission and providers are not checked here.
     */
    public static boolean shouldBeAutomaticLocation(Context context) {
        SharedPreferences preferences = getPreferences(context, null);

        return preferences.getBoolean("privacyPolicy", false) && preferences.getBoolean("location_main_automatic", true);
    }

    /**
     * Adds the runtime location permission check that getLastLocation requires before it asks
     * LocationFinder.
     */
    public static boolean shouldBeAutomaticLocationWithPermission(Context context) {
        return shouldBeAutomaticLocation(context) && LocationPermissions.hasLocationPermission(context);
    }

    /**
     * Stamps the manual location with the current time so that getLocationAge measures from now;
     * the caller must apply or commit the editor.
     */
    public static void updateManualLocationTime(Editor editor) {
        editor.putLong("xytime_manual", System.currentTimeMillis());
    }
}
