package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the weather warnings of a widget's location into the location's preferences, where the
 * weather screen keeps them too ("unwxCurrent", "unwxCurrentTime"), and draws their badge: the
 * number of warnings in the colour of the highest severity, sizeDp wide.
 */
public class BitmapTask implements Callable<BitmapResult> {
    final Context context;
    final String locationId;
    final double[] location;
    final SharedPreferences prefs;
    final SharedPreferences.Editor editor;
    final String source;
    final String units;
    final float density;
    final int sizeDp;

    public BitmapTask(Context context, String locationId, double[] location, SharedPreferences prefs, SharedPreferences.Editor editor,
                      String source, String units, float density, int sizeDp) {
        this.context = context;
        this.locationId = locationId;
        this.location = location;
        this.prefs = prefs;
        this.editor = editor;
        this.source = source;
        this.units = units;
        this.density = density;
        this.sizeDp = sizeDp;
    }

    @Override
    public BitmapResult call() throws IOException, JSONException {
        String data = ForecastFetchTask.post(context, source, "&lt=", "&ln=", locationId, location, prefs, "&m=g");
        JSONObject json = new JSONObject(data);
        editor.putLong("unwxCurrentTime", json.optLong("t", System.currentTimeMillis())).putString("unwxCurrent", data).apply();
        JSONArray warnings = json.getJSONArray("unwx");
        int severity = 0;
        for (int i = 0; i < warnings.length(); i++) {
            severity = Math.max(severity, warnings.getJSONObject(i).getInt("sv"));
        }
        BitmapResult result = new BitmapResult();
        result.bitmap = IconFactory.createIconBitmap(Integer.toString(warnings.length()), null, sizeDp, density,
                context.getColor(WarningLevel.getColorRes(severity)));
        return result;
    }

    /**
     * "No weather warnings", or the number of warnings.
     */
    public static String getWarningsText(Context context, int count) {
        return count == 0 ? context.getString(R.string.weather_warnings_nope) : context.getString(R.string.weather_warnings_count, count);
    }
}
