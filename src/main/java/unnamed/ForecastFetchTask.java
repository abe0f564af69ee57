package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import de.syrero.rain.core.weather.Weather;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the forecast of a widget's location into the location's preferences, where the weather
 * screen keeps it too ("weatherForecast", "weatherForecastTime"). With onlyWhenOld it does so only
 * when the stored forecast is older than the 90 minutes the screen keeps it.
 */
public class ForecastFetchTask implements Runnable {
    final Context context;
    final String locationId;
    final double[] location;
    final SharedPreferences prefs;
    final String source;
    final String units;
    final boolean onlyWhenOld;

    public ForecastFetchTask(Context context, String locationId, double[] location, SharedPreferences prefs, String source, String units, boolean onlyWhenOld) {
        this.context = context;
        this.locationId = locationId;
        this.location = location;
        this.prefs = prefs;
        this.source = source;
        this.units = units;
        this.onlyWhenOld = onlyWhenOld;
    }

    @Override
    public void run() {
        if (onlyWhenOld && System.currentTimeMillis() - prefs.getLong("weatherForecastTime", 0) <= 1000 * 60 * 90) {
            return;
        }
        SharedPreferences global = LocationHelper.getPreferences(context, null);
        try {
            String data = post(context, source, "&lat=", "&lon=", locationId, location, prefs,
                    "&p=" + URLEncoder.encode(UnitPrefs.getForecastProvider(context, global), "UTF-8") + "&u=" + units);
            JSONObject json = new JSONObject(data);
            prefs.edit().putLong("weatherForecastTime", json.getLong("t")).putString("weatherForecast", data).apply();
            String rp = json.optString("rp", null);
            if (rp != null) {
                UnitPrefs.setForecastProvider(context, global, rp);
            }
        } catch (IOException | JSONException e) {
            ErrorReporter.getInstance().logError(e);
        }
    }

    /**
     * Posts a weather query for a location, as the weather screen does, and returns the answer.
     * latKey and lonKey name the coordinates ("&lat=" for the weather, "&lt=" for the warnings);
     * query holds the other parameters.
     */
    static String post(Context context, String url, String latKey, String lonKey, String locationId, double[] location,
                       SharedPreferences prefs, String query) throws IOException {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("dt=").append(URLEncoder.encode(DeviceUtil.getDeviceId(context, null), "UTF-8"));
            sb.append(latKey).append(URLEncoder.encode(Double.toString(location[1]), "UTF-8"));
            sb.append(lonKey).append(URLEncoder.encode(Double.toString(location[0]), "UTF-8"));
            sb.append(query);
            String l = LocationHelper.queryLocality(context, prefs, locationId, location);
            if (l != null) {
                sb.append("&l=").append(URLEncoder.encode(l, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        HttpClientUtil.Response response = HttpClientUtil.postWithOrigin(url, context, sb, context.getPackageName(),
                DeviceUtil.getDeviceId(context, null), Weather.WEATHER_ORIGIN);
        if (response == null || response.getStatusCode() != 200 || response.getBody() == null || response.getBody().length() == 0) {
            throw new IOException("http code " + (response == null ? 0 : response.getStatusCode()));
        }
        return response.getBody();
    }
}
