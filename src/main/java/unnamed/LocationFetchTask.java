/*
 * Requests the current weather for one location once, on whatever thread runs it, and stores the
 * raw JSON reply with its time in that location's preferences. The request goes through
 * ForecastFetchTask.post with the weather provider and units added as query parameters. A provider
 * named in the reply is saved back through UnitPrefs for later requests. Network and parse
 * failures are only logged, leaving the stored weather as it was.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the current weather of a widget's location into the location's preferences, where the
 * weather screen keeps it too ("weatherCurrent", "weatherCurrentTime").
 */
public class LocationFetchTask implements Runnable {
    final Context context;
    final String locationId;
    final double[] location;
    final SharedPreferences prefs;
    final SharedPreferences.Editor editor;
    final String source;
    final String units;

    public LocationFetchTask(Context context, String locationId, double[] location, SharedPreferences prefs, SharedPreferences.Editor editor, String source, String units) {
        this.context = context;
        this.locationId = locationId;
        this.location = location;
        this.prefs = prefs;
        this.editor = editor;
        this.source = source;
        this.units = units;
    }

    @Override
    public void run() {
        // The preferences without a location id are passed together with the location's own ones,
        // so UnitPrefs can choose between both for the provider.
        SharedPreferences global = LocationHelper.getPreferences(context, null);
        try {
            String data = ForecastFetchTask.post(context, source, "&lat=", "&lon=", locationId, location, prefs,
                    "&p=" + URLEncoder.encode(UnitPrefs.getWeatherProvider(context, global, prefs), "UTF-8") + "&u=" + units);
            JSONObject json = new JSONObject(data);
            // This runs only after the reply parsed and had a "t", so a reply without a time
            // stores nothing.
            editor.putLong("weatherCurrentTime", json.getLong("t")).putString("weatherCurrent", data).apply();
            String rp = json.optString("rp", null);
            // The reply has no "rp" here, so the stored provider stays unchanged.
            if (rp != null) {
                UnitPrefs.setWeatherProvider(context, global, prefs, rp);
            }
        } catch (IOException | JSONException e) {
            ErrorReporter.getInstance().logError(e);
        }
    }
}
