package unnamed;

import android.content.Context;
import android.text.Html;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One weather warning as the warnings server sends it: event "eid", region "rid" (and its name
 * "r"), name "n", icon key "ik", severity "sv" (0..4) and its time in force, "f" to "u" (ms).
 */
public class WarningItem {
    public final String eventId;
    public final String regionId;
    public final String name;
    public final String iconKey;
    public final int severity;
    public final long from;
    public final long until;
    public final String region;

    public WarningItem(JSONObject o) throws JSONException {
        eventId = o.getString("eid");
        regionId = o.getString("rid");
        name = o.getString("n");
        iconKey = o.optString("ik", null);
        severity = o.getInt("sv");
        from = o.getLong("f");
        until = o.getLong("u");
        region = o.optString("r", null);
    }

    public String getTitle(Context context) {
        return name;
    }

    /**
     * The time in force, "14:00 – 18:00", with the times in bold when asked.
     */
    public String getDescriptionHtml(Context context, boolean bold, TimeZone timeZone) {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        format.setTimeZone(timeZone);
        String open = bold ? "<b>" : "";
        String close = bold ? "</b>" : "";
        return open + format.format(new Date(from)) + close + " – " + open + format.format(new Date(until)) + close;
    }

    public String getExtraText(Context context) {
        return region;
    }

    public String getText(Context context) {
        return name + " " + Html.fromHtml(getDescriptionHtml(context, false, TimeZone.getDefault())).toString();
    }

    /**
     * "As of" the time the warnings were issued, or empty when unknown.
     */
    public static String formatSubtitle(Context context, Date time, TimeZone timeZone) {
        if (time == null) {
            return "";
        }
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        format.setTimeZone(timeZone);
        return context.getString(R.string.weather_warnings_asOf, format.format(time));
    }
}
