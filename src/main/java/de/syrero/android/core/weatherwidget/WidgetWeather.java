/*
 * Builds an immutable snapshot of weather for a widget from cached JSON (current conditions, a
 * day/period/hour forecast tree and severe-weather items) and turns the raw numbers into display
 * strings in the user's units and locale. loadCached reads the cached JSON and its timestamps from
 * per-container preferences, decides freshness, and passes the parts to buildWeather. buildWeather
 * then calls parseCurrent, parseForecast (which recurses through parseHour) and parseWarnings. The
 * static formatting helpers are shared by these parsers and by callers that build accessibility
 * summaries, while createSample produces a fixed preview with the same shape without reading any
 * cache.
 */
package de.syrero.android.core.weatherwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.core.text.BidiFormatter;

import de.syrero.android.core.weather.Weather;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LocationHelper;
import unnamed.BitmapTask;
import unnamed.ForecastHost;
import unnamed.StringRes2;
import unnamed.UnitPrefs;
import unnamed.WarningItem;

public final class WidgetWeather implements ForecastHost {

    /**
     * Always non-null after buildWeather; when the current JSON is missing or unparsable it is a
     * placeholder holding only the location name, null strings and a wind bearing of -1.
     */
    public final CurrentWeather current;
    /**
     * Day entries in input order, with days before today dropped by parseForecast; empty when
     * there is no forecast or it failed to parse.
     */
    public final List<DayForecast> days;
    /**
     * Null when there is no fresh warning JSON, when it fails to parse, or (from loadCached)
     * whenever current weather is treated as missing.
     */
    public final Warnings warnings;
    /**
     * Provider names from the current and forecast JSON joined by joinSources; may be null.
     */
    public final String source;
    /**
     * Comma-joined text of location, temperature, condition, wind, humidity and warnings, built
     * with appendPart so null parts leave no empty separators.
     */
    public final String summary;
    /**
     * True when current conditions could not be parsed or, via loadCached, are older than 30
     * minutes.
     */
    public final boolean currentMissing;
    /**
     * Always false from buildWeather; only loadCached sets it, from the age of the forecast cache.
     */
    public final boolean forecastMissing;

    public WidgetWeather(final CurrentWeather current, final List<DayForecast> days,
                         final Warnings warnings, final String source, final String summary,
                         final boolean currentMissing, final boolean forecastMissing) {
        this.current = current;
        this.days = days;
        this.warnings = warnings;
        this.source = source;
        this.summary = summary;
        this.currentMissing = currentMissing;
        this.forecastMissing = forecastMissing;
    }

    // --- Sample data ---

    public static WidgetWeather createSample(final Context context, final String locationName) {
        // The preview is anchored at the top of the current hour in the default time zone, so
        // every derived time below lands on whole hours.
        final Calendar base = Calendar.getInstance(TimeZone.getDefault());
        base.set(Calendar.MINUTE, 0);
        base.set(Calendar.SECOND, 0);
        base.set(Calendar.MILLISECOND, 0);
        final DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(context);

        final String obsTime = timeFmt.format(base.getTime());
        final String curIcon = new String(Character.toChars(0xF00D));
        final CurrentWeather current = new CurrentWeather(locationName, obsTime, "21°", curIcon,
                context.getString(StringRes2.ds_clear_day), "Central",
                String.format(context.getString(StringRes2.weather_wind), "NW", "3.2",
                        "m/s"), 315, String.format(context.getString(StringRes2.weather_humidity), "54"));

        final List<DayForecast> days = new ArrayList<>();
        // Three sample days: today, tomorrow, and a third labelled with its long weekday name.
        for (int d = 0; d < 3; d++) {
            final Calendar day = (Calendar) base.clone();
            day.add(Calendar.DAY_OF_YEAR, d);
            final String dayLabel = d == 0 ? context.getString(StringRes2.weather_today) :
                    d == 1 ? context.getString(StringRes2.weather_tomorrow) :
                            day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                                    Locale.getDefault());
            final List<HourForecast> hours = new ArrayList<>();
            // Two periods per day, each starting p*6 hours after the base hour and holding three
            // sub-entries at +0, +2 and +4 hours.
            for (int p = 0; p < 2; p++) {
                final List<HourForecast> sub = new ArrayList<>();
                for (int h = 0; h < 3; h++) {
                    final Calendar hr = (Calendar) day.clone();
                    hr.add(Calendar.HOUR_OF_DAY, p * 6 + h * 2);
                    // Sub-entry temperature is 20+h-d, so day 2, first entry gives "18°"; only the
                    // third sub-entry (h == 2) carries a precipitation probability.
                    sub.add(new HourForecast(hr.getTimeInMillis(), timeFmt.format(hr.getTime()),
                            (20 + h - d) + "°", null,
                            h == 0 ? new String(Character.toChars(0xF002)) :
                                    new String(Character.toChars(0xF00D)),
                            h == 0 ? context.getString(StringRes2.ds_partly_cloudy_day) :
                                    context.getString(StringRes2.ds_clear_day),
                            new Details(null,
                                    String.format(context.getString(StringRes2.weather_wind), "NW",
                                            "3.2", "m/s"),
                                    String.format(context.getString(StringRes2.weather_humidity),
                                            "54"), h == 2 ? String.format(
                                    context.getString(StringRes2.weather_pop), "20") : null),
                            Collections.emptyList()));
                }
                final Calendar pc = (Calendar) day.clone();
                pc.add(Calendar.HOUR_OF_DAY, p * 6);
                final long pt = pc.getTimeInMillis();
                final String pn = p == 0 ? context.getString(StringRes2.weather_morning) :
                        context.getString(StringRes2.weather_noon);
                // The low value keeps the trailing "° / " that formatMinTemp produces, so the
                // preview renders like parsed data.
                hours.add(new HourForecast(pt, pn, "24°", "16° / ",
                        new String(Character.toChars(0xF00D)),
                        context.getString(StringRes2.ds_clear_day), new Details(String.format(
                        context.getString(StringRes2.weather_from), timeFmt.format(pc.getTime())),
                        String.format(context.getString(StringRes2.weather_wind), "NW", "3.2", "m/s"),
                        String.format(context.getString(StringRes2.weather_humidity), "54"), null),
                        Collections.unmodifiableList(sub)));
            }
            // Sunset is shown at 20:00 of the sample day, while sunrise is a fixed literal string.
            final Calendar sunset = (Calendar) day.clone();
            sunset.set(Calendar.HOUR_OF_DAY, 20);
            days.add(new DayForecast(day.getTimeInMillis(), dayLabel, "24°", "16° / ",
                    new String(Character.toChars(0xF00D)), context.getString(StringRes2.ds_clear_day),
                    "06:12", timeFmt.format(sunset.getTime()), Collections.unmodifiableList(hours)));
        }
        // Warning text for a count of 0; the Warnings built below has the same shape parseWarnings
        // returns for an empty list: count "0", no title, and one placeholder Warning with id "0".
        final String warningText = BitmapTask.getWarningsText(context, 0);
        WidgetWeather forecast = new WidgetWeather(current, Collections.unmodifiableList(days),
                new Warnings("0", null, 0, Collections.singletonList(
                        new Warning("0", null, 0, warningText)), warningText),
                "Rain Alarm", current.temperature + ", " + context.getString(
                        StringRes2.ds_clear_day), false, false);
        return forecast;
    }

    // --- Inner classes ---

    public static final class CurrentWeather {
        public final String location;
        public final String time;
        public final String temperature;
        public final String icon;
        public final String conditionText;
        public final String station;
        public final String wind;
        /**
         * Bearing in degrees as read from the JSON; -1 marks the placeholder used when current
         * weather is missing.
         */
        public final double windBearing;
        /**
         * Already formatted through the humidity string resource, with "-" in place of the number
         * when the value was absent.
         */
        public final String humidity;

        public CurrentWeather(String l, String t, String tp, String i, String c, String s, String w,
                              double wb, String h) {
            this.location = l;
            this.time = t;
            this.temperature = tp;
            this.icon = i;
            this.conditionText = c;
            this.station = s;
            this.wind = w;
            this.windBearing = wb;
            this.humidity = h;
        }
    }

    public static final class DayForecast {
        public final long time;
        public final String label;
        public final String high;
        /**
         * Carries the "° / " suffix from formatMinTemp so it can be placed directly before the
         * high value; formatDaySummary strips it again.
         */
        public final String low;
        public final String icon;
        public final String conditionText;
        /**
         * Formatted clock times, or "-" when the JSON has no sunrise or sunset timestamp.
         */
        public final String sunrise;
        public final String sunset;
        /**
         * Period entries whose end time has not yet passed; each entry may in turn hold finer
         * entries in its own hours list.
         */
        public final List<HourForecast> hours;

        public DayForecast(long time, String label, String high, String low, String icon,
                           String conditionText, String sunrise, String sunset,
                           List<HourForecast> hours) {
            this.time = time;
            this.label = label;
            this.high = high;
            this.low = low;
            this.icon = icon;
            this.conditionText = conditionText;
            this.sunrise = sunrise;
            this.sunset = sunset;
            this.hours = hours;
        }
    }

    public static final class HourForecast {
        public final long time;
        /**
         * Period name (morning, noon, ...) for top-level entries, or the formatted start time for
         * nested entries.
         */
        public final String clock;
        public final String temperature;
        /**
         * Null when the maximum and minimum are equal; otherwise it ends with "° / ".
         */
        public final String lowTemperature;
        public final String icon;
        public final String conditionText;
        public final Details details;
        /**
         * Nested finer-grained entries; empty for leaves, so the tree depth follows the nesting of
         * "is" arrays in the JSON.
         */
        public final List<HourForecast> hours;

        public HourForecast(long time, String clock, String temperature, String lowTemperature,
                            String icon, String conditionText, Details details,
                            List<HourForecast> hours) {
            this.time = time;
            this.clock = clock;
            this.temperature = temperature;
            this.lowTemperature = lowTemperature;
            this.icon = icon;
            this.conditionText = conditionText;
            this.details = details;
            this.hours = hours;
        }
    }

    public static final class Details {
        /**
         * The localized "from <time>" text for periods; null for nested entries.
         */
        public final String from;
        public final String wind;
        public final String humidity;
        /**
         * Null when the JSON has no probability ("pp"); see formatPrecipitation for the format.
         */
        public final String precipitation;

        public Details(String from, String wind, String humidity, String precipitation) {
            this.from = from;
            this.wind = wind;
            this.humidity = humidity;
            this.precipitation = precipitation;
        }
    }

    public static final class Warnings {
        /**
         * "0" when there are no warnings, null when there is exactly one, otherwise the number of
         * warnings as a string.
         */
        public final String count;
        /**
         * Set only when there is exactly one warning, to that warning's name.
         */
        public final String title;
        public final int maxSeverity;
        public final List<Warning> warnings;
        /**
         * Single warning: its text; otherwise the count text followed by each warning's text,
         * comma-separated.
         */
        public final String summary;

        public Warnings(String count, String title, int maxSeverity, List<Warning> warnings,
                        String summary) {
            this.count = count;
            this.title = title;
            this.maxSeverity = maxSeverity;
            this.warnings = warnings;
            this.summary = summary;
        }
    }

    public static final class Warning {
        /**
         * "0" only on the placeholder entry for an empty list; null for real warnings.
         */
        public final String id;
        public final String name;
        public final int severity;
        public final String description;

        public Warning(String id, String name, int severity, String description) {
            this.id = id;
            this.name = name;
            this.severity = severity;
            this.description = description;
        }
    }

    // --- Loading from cache ---

    public static WidgetWeather loadCached(final Context context, final String containerId,
                                           final long now) {
        // Cache entries are stored per container, while buildWeather reads unit settings from the
        // shared preferences (container null).
        final SharedPreferences prefs = LocationHelper.getPreferences(context, containerId);
        final JSONObject cachedCurrent = loadJson(prefs, "weatherCurrent");
        final long currentTime = prefs.getLong("weatherCurrentTime", 0);
        // current weather and warnings count as fresh for 30 minutes, the forecast for 90 minutes
        final boolean weatherCurrentExpired =
                cachedCurrent == null || now - currentTime > 1800000L;
        final JSONObject cachedForecast = loadJson(prefs, "weatherForecast");
        // Only when both parts are absent or unparsable is there nothing to show; one fresh or
        // stale part is enough to build a result.
        if (cachedCurrent == null && cachedForecast == null) {
            return null;
        }
        final long forecastTime = prefs.getLong("weatherForecastTime", 0);
        final boolean forecastExpired =
                cachedForecast == null || now - forecastTime > 5400000L;
        final long unwxTime = prefs.getLong("unwxCurrentTime", 0);
        // Warnings are only used while current weather is fresh and the warning JSON itself is at
        // most 30 minutes old; otherwise null is passed and parseWarnings returns null.
        final JSONObject cachedUnwx =
                !weatherCurrentExpired && now - unwxTime <= 1800000L
                        ? loadJson(prefs, "unwxCurrent")
                        : null;
        try {
            final WidgetWeather base = buildWeather(context,
                    LocationHelper.getName(context, containerId), cachedCurrent, cachedForecast,
                    cachedUnwx, now);
            // Combines expiry with parse failure; because expiry is true whenever cachedCurrent is
            // null, the optString call below never sees a null object.
            final boolean currentMissing = weatherCurrentExpired || base.currentMissing;
            final String currentSource =
                    currentMissing ? null : cachedCurrent.optString("a", null);
            // Likewise forecastExpired is true whenever cachedForecast is null, so dereferencing
            // it here is guarded.
            final String forecastSource =
                    forecastExpired ? null : cachedForecast.optString("a", null);
            // Rebuilds the result so stale parts drop their source and warnings and the summary
            // becomes a fixed string; unlike buildWeather, expired forecast days are still kept in
            // days.
            return new WidgetWeather(base.current, base.days, currentMissing ? null : base.warnings,
                    joinSources(context, currentSource, forecastSource),
                    currentMissing ? context.getString(StringRes2.strength_1) : base.summary,
                    currentMissing, forecastExpired);
        } catch (Exception e) {
            return null;
        }
    }

    // --- Parsing ---

    public static WidgetWeather buildWeather(final Context context, final String locationName,
                                             final JSONObject cachedCurrent,
                                             final JSONObject cachedForecast,
                                             final JSONObject cachedUnwx, final long now)
            throws JSONException {
        final SharedPreferences prefs = LocationHelper.getPreferences(context, null);
        // Unit settings are stored as strings, so they are parsed back to ints; the default comes
        // from the unit helpers as a string to take the same path.
        final int unitsWind = Integer.parseInt(
                prefs.getString("unitsWind", Integer.toString(UnitPrefs.getWindUnit(context))));
        final int unitsPrec =
                Integer.parseInt(prefs.getString("unitsPrecipitation",
                        Integer.toString(UnitPrefs.getDefaultPrecipitationUnit(prefs))));
        final String unitWind = Weather.getWindUnit(unitsWind);
        final String unitPrec = Weather.getPrecipitationUnit(unitsPrec);

        CurrentWeather currentParsed = null;
        if (cachedCurrent != null) {
            try {
                // Any exception while parsing current conditions is treated as missing data rather
                // than failing the whole build.
                currentParsed = parseCurrent(context, locationName, cachedCurrent, unitWind);
            } catch (Exception e) {
            /* missing */ }
        }
        final boolean currentMissing = currentParsed == null;
        CurrentWeather current =
                currentMissing ? new CurrentWeather(locationName, null, null, null, null, null,
                        null, -1, null) : currentParsed;

        List<DayForecast> days = Collections.emptyList();
        if (cachedForecast != null) {
            try {
                // Only JSONException is caught here, and that includes the one periodName throws
                // for an unexpected period hour; a single bad period then empties the whole
                // forecast.
                days = parseForecast(context, cachedForecast, now, unitWind, unitPrec);
            } catch (JSONException e) {
            /* missing */ }
        }

        Warnings warnings = parseWarnings(context, cachedUnwx);

        // The current source is taken only when current parsed; the forecast source is taken
        // whenever forecast JSON exists, even if its days failed to parse.
        String source = joinSources(context, currentMissing ? null :
                cachedCurrent.optString("a", null), cachedForecast != null ?
                cachedForecast.optString("a", null) : null);
        final StringBuilder summary = new StringBuilder();
        appendPart(summary, locationName);
        appendPart(summary, current.temperature);
        appendPart(summary, current.conditionText);
        // labeled returns null for an absent value, so the placeholder's null wind and humidity
        // add nothing to the summary.
        appendPart(summary, labeled(context, StringRes2.ds_wind, current.wind));
        appendPart(summary, labeled(context, StringRes2.weather_humidityDesc, current.humidity));
        if (warnings != null) {
            appendPart(summary, warnings.summary);
        }

        return new WidgetWeather(current, Collections.unmodifiableList(days), warnings, source,
                summary.toString(), currentMissing, false);
    }

    public static CurrentWeather parseCurrent(final Context context,
                                              final String locationName,
                                              final JSONObject current,
                                              final String unitWind)
            throws JSONException {
        // All times are formatted in the zone named in the JSON, not the device zone, when that
        // zone is known.
        final TimeZone tz = parseTimeZone(current);
        final DateFormat time = android.text.format.DateFormat.getTimeFormat(
                context);
        time.setTimeZone(tz);
        // The converted temperature is rounded to a whole degree; for example 21.6 becomes "22°".
        final String temperature = Math.round((float) UnitPrefs.convertTemperature(context,
                current.getDouble("te"))) + "°";
        final String conditionText = context.getString(
                Weather.getCodeText(current.getString("ct")));
        // Prefers the station time "st" and falls back to the required "t"; a missing "t" throws
        // even when "st" is present, because the default is evaluated first.
        final long observedTime = current.optLong("st", current.getLong("t"));
        final double windBearing = current.getDouble("wb");
        // Current wind speed is rounded to a whole number before formatting, so "#.#" never shows
        // a decimal here, unlike in parseHour.
        final String windText = formatWind(context, windBearing,
                Math.round(UnitPrefs.convertWindSpeed(context, current.getDouble("ws"))), unitWind,
                new DecimalFormat("#.#"));
        // Humidity is optional; -1 makes formatHumidity print "-".
        final String humidity = formatHumidity(context, current.optDouble("h", -1));
        return new CurrentWeather(locationName, time.format(new Date(observedTime)),
                temperature, current.getString("c"), conditionText, current.optString("s", null),
                windText, windBearing, humidity);
    }

    public static List<DayForecast> parseForecast(final Context context,
                                                  final JSONObject forecast, final long now,
                                                  final String unitWind, final String unitPrec)
            throws JSONException {
        final TimeZone tz = parseTimeZone(forecast);
        final DateFormat time = android.text.format.DateFormat.getTimeFormat(
                context);
        time.setTimeZone(tz);
        // Reference date for today in the forecast's zone, used to skip past days and to choose
        // labels.
        final Calendar today = Calendar.getInstance(tz);
        today.setTimeInMillis(now);
        final JSONArray is = forecast.getJSONArray("is");
        final List<DayForecast> data = new ArrayList<>();
        final DecimalFormat df = new DecimalFormat("#.#");
        // The two-decimal format is only used for precipitation amounts below 0.1 (see
        // formatPrecipitation).
        final DecimalFormat dfm = new DecimalFormat("#.##");
        for (int i = 0; i < is.length(); i++) {
            final JSONObject d = is.getJSONObject(i);
            final Calendar dc = Calendar.getInstance(tz);
            dc.setTimeInMillis(d.getLong("t"));
            // Calendar-day difference in the forecast zone: 0 today, 1 tomorrow, negative for past
            // days, which are skipped.
            final int days = daysBetween(dc, today);
            if (days < 0) {
                continue;
            }
            final List<HourForecast> h = new ArrayList<>();
            final JSONArray hh = d.optJSONArray("is");
            if (hh != null) {
                for (int j = 0; j < hh.length(); j++) {
                    final JSONObject fd = hh.getJSONObject(j);
                    final long tt = fd.getLong("tt");
                    // Periods whose end time "tt" is already in the past are dropped, so a day can
                    // end up with an empty period list and still be shown.
                    if (tt >= now) {
                        final long tf = fd.getLong("tf");
                        final Calendar tfc = Calendar.getInstance(tz);
                        tfc.setTimeInMillis(tf);
                        // The period name comes from the start hour in the forecast zone;
                        // periodName throws for hours it does not recognize.
                        final String pn = periodName(context, tfc.get(Calendar.HOUR_OF_DAY));
                        // The start time is Bidi-wrapped before being inserted into the localized
                        // "from" template so it keeps its order in right-to-left text.
                        h.add(parseHour(context, fd, pn,
                                String.format(context.getString(StringRes2.weather_from),
                                        BidiFormatter.getInstance().unicodeWrap(
                                                time.format(new Date(tf)))), time, unitWind,
                                unitPrec, df, dfm));
                    }
                }
            }
            final String label = dayLabel(context, dc, days);
            final String high = formatMaxTemp(context, d);
            final String low = formatMinTemp(context, d);

            // Sunrise and sunset are optional; -1 marks their absence and becomes "-".
            final long sr = d.optLong("sr", -1);
            final long ss = d.optLong("ss", -1);

            final String sunrise = sr == -1 ? "-" : time.format(new Date(sr));
            final String sunset = ss == -1 ? "-" : time.format(new Date(ss));

            data.add(new DayForecast(d.getLong("t"), label, high, low, d.getString("c"),
                    context.getString(Weather.getCodeText(d.getString("ct"))), sunrise, sunset,
                    Collections.unmodifiableList(h)));
        }
        return data;
    }

    public static HourForecast parseHour(final Context context,
                                         final JSONObject hour, final String name,
                                         final String description,
                                         final DateFormat time,
                                         final String unitWind, final String unitPrec,
                                         final DecimalFormat df,
                                         final DecimalFormat dfm)
            throws JSONException {
        // Each entry needs "tmx", "tmn", "wb", "ws", "h", "c", "ct" and "tf"; any absent key
        // throws and, through the caller, aborts the forecast parse.
        double tmx = hour.getDouble("tmx");
        double tmn = hour.getDouble("tmn");
        final String mx = Math.round(UnitPrefs.convertTemperature(context, tmx)) + "°";
        // Equal extremes give a single value: tmx 12, tmn 12 produce "12°" with a null low, while
        // tmn 8 gives "8° / ".
        final String mn = tmx == tmn ? null : Math.round(
                UnitPrefs.convertTemperature(context, tmn)) + "° / ";
        // Unlike the current conditions, the converted speed is not pre-rounded, so "#.#" can show
        // one decimal such as "3.2".
        final String wind = formatWind(context, hour.getDouble("wb"),
                UnitPrefs.convertWindSpeed(context, hour.getDouble("ws")), unitWind,
                df);
        final String humidity = formatHumidity(context,
                hour.getDouble("h"));
        final String precipitation =
                formatPrecipitation(context, hour, unitPrec, df, dfm);
        final List<HourForecast> subHours = new ArrayList<>();
        // Recurses into a nested "is" array; children are named by their own start time and get no
        // "from" description.
        final JSONArray is = hour.optJSONArray("is");
        if (is != null) {
            for (int i = 0; i < is.length(); i++) {
                final JSONObject fd = is.getJSONObject(i);
                final long tf = fd.getLong("tf");
                subHours.add(
                        parseHour(context, fd, time.format(new Date(tf)), null, time, unitWind,
                                unitPrec, df, dfm));
            }
        }
        return new HourForecast(hour.getLong("tf"), name, mx, mn, hour.getString("c"),
                context.getString(Weather.getCodeText(hour.getString("ct"))),
                new Details(description, wind, humidity, precipitation),
                Collections.unmodifiableList(subHours));
    }

    public static Warnings parseWarnings(final Context context,
                                         final JSONObject unwx) {
        // A missing or non-positive "t" means there is no warning data at all, which differs from
        // a valid empty list.
        if (unwx == null || unwx.optLong("t", -1) <= 0) {
            return null;
        }
        try {
            final JSONArray ww = unwx.getJSONArray("unwx");
            String id = null;
            String name = null;
            final ArrayList<WarningItem> warnings = new ArrayList<>();
            int maxSeverity = 0;
            for (int i = 0; i < ww.length(); i++) {
                // WarningItem parses one warning object; one bad entry makes the catch below drop
                // every warning.
                final WarningItem w = new WarningItem(
                        ww.getJSONObject(i));
                warnings.add(w);
                maxSeverity = Math.max(maxSeverity, w.severity);
            }
            // Empty list: count "0". One warning: its name as title and a null count. Several: the
            // count as a string with no title.
            if (warnings.isEmpty()) {
                id = "0";
            } else if (warnings.size() == 1) {
                name = warnings.get(0).name;
            } else {
                id = Integer.toString(warnings.size());
            }
            final String summary;
            if (warnings.size() == 1) {
                summary = warnings.get(0).getText(context);
            } else {
                final StringBuilder summaryBuilder = new StringBuilder();
                // With zero warnings this puts only the count text into the summary; with several
                // it puts the count text first and then each warning.
                appendPart(summaryBuilder, BitmapTask.getWarningsText(context, warnings.size()));
                for (final WarningItem warning : warnings) {
                    appendPart(summaryBuilder, warning.getText(context));
                }
                summary = summaryBuilder.toString();
            }
            final List<Warning> warningItems = new ArrayList<>();
            // An empty list still yields one placeholder entry (id "0", severity 0) whose
            // description is the "no warnings" summary, so consumers always have something to
            // show.
            if (warnings.isEmpty()) {
                warningItems.add(new Warning("0", null, 0, summary));
            } else {
                for (final WarningItem warning : warnings) {
                    warningItems.add(
                            new Warning(null, warning.name, warning.severity, warning.getText(context)));
                }
            }
            return new Warnings(id, name, maxSeverity, Collections.unmodifiableList(warningItems),
                    summary);
        } catch (Exception e) {
            return null;
        }
    }

    // --- Formatting helpers ---

    public static TimeZone parseTimeZone(final JSONObject d) {
        // A zone is optional in the JSON; without one the device zone is used.
        final String tzName = d.optString("tz", null);
        if (tzName == null) {
            return TimeZone.getDefault();
        }
        final TimeZone tz = TimeZone.getTimeZone(tzName);
        // TimeZone.getTimeZone falls back to GMT for unknown IDs, so a GMT result for any name
        // other than literally "GMT" means the name was not recognized and the device zone is used
        // instead.
        if (tz.getID().equals("GMT") && !tzName.equals("GMT")) {
            return TimeZone.getDefault();
        }
        return tz;
    }

    public static String formatMinTemp(final Context context,
                                       final JSONObject forecast)
            throws JSONException {
        final double tmn = UnitPrefs.convertTemperature(context,
                forecast.getDouble("tmn"));
        // The trailing "° / " lets the low be placed directly before the high, as in "16° / 24°".
        return Math.round(tmn) + "° / ";
    }

    public static String formatMaxTemp(final Context context,
                                       final JSONObject forecast)
            throws JSONException {
        final double tmx = UnitPrefs.convertTemperature(context,
                forecast.getDouble("tmx"));
        return Math.round(tmx) + "°";
    }

    public static String formatPrecipitation(final Context context,
                                             final JSONObject hour,
                                             final String unitPrec,
                                             final DecimalFormat format,
                                             final DecimalFormat formatSmall) {
        // Both the probability "pp" and the amount "pa" are optional; -1 marks absence.
        final double pp = hour.optDouble("pp", -1);
        final double pa = hour.optDouble("pa", -1);
        if (pp < 0) {
            return null;
        }
        // probability rounded to steps of 5
        final double ppr = Math.round(pp / 5.0) * 5L;
        final String ppf = Long.toString(Math.round(ppr));
        // When the rounded probability is 0 or no amount is given, only the probability text is
        // returned, with no amount.
        if (ppr <= 0 || pa < 0) {
            return String.format(context.getString(StringRes2.weather_pop), ppf);
        }
        double pav = UnitPrefs.convertPrecipitation(context, pa);
        final DecimalFormat format2;
        // Amounts are shown with at least 0.01: 0.004 becomes "0.01", 0.05 uses "#.##" and gives
        // "0.05", 0.7 gives "0.7", 1.2 stays "1.2", and above 1.5 the value is rounded whole, so
        // 2.3 shows "2".
        if (pav < 0.01) {
            pav = 0.01;
            format2 = formatSmall;
        } else if (pav < 0.1) {
            format2 = formatSmall;
        } else {
            if (pav > 1.5) {
                pav = Math.round(pav);
            }
            format2 = format;
        }

        final BidiFormatter bidi = BidiFormatter.getInstance();
        // Each inserted value is Bidi-wrapped so numbers and units keep their order inside
        // right-to-left templates.
        return String.format(context.getString(StringRes2.weather_popAmount),
                bidi.unicodeWrap(ppf), bidi.unicodeWrap(format2.format(pav)),
                bidi.unicodeWrap(unitPrec));
    }

    public static String formatHumidity(final Context context,
                                        final double humidity) {
        // -1 is the sentinel for unknown humidity and prints "-"; other values are rounded, so
        // 54.4 prints "54".
        return String.format(context.getString(StringRes2.weather_humidity),
                humidity != -1 ? Long.toString(Math.round(humidity)) : "-");
    }

    public static String formatWind(final Context context,
                                    final double windBearing,
                                    final double windSpeed,
                                    final String unitWind,
                                    final DecimalFormat format) {
        // The bearing is turned into a direction text by Weather.getDirection; speed and unit are
        // inserted separately, each Bidi-wrapped.
        return String.format(context.getString(StringRes2.weather_wind),
                BidiFormatter.getInstance().unicodeWrap(Weather.getDirection(context, windBearing)),
                BidiFormatter.getInstance().unicodeWrap(
                        format.format(windSpeed)), BidiFormatter.getInstance().unicodeWrap(unitWind));
    }

    /**
     * Skips null or empty parts and puts ", " only between parts that were actually added, so "a",
     * null, "b" gives "a, b".
     */
    public static void appendPart(final StringBuilder builder, final String part) {
        if (part == null || part.length() == 0) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(", ");
        }
        builder.append(part);
    }

    public static String formatDaySummary(final Context context, final DayForecast day) {
        final StringBuilder builder = new StringBuilder();
        appendPart(builder, day.label);
        appendPart(builder, day.conditionText);
        // The stored low ends in "° / "; trimming and removing the trailing slash turns "16° / "
        // back into "16°".
        String left = day.low == null ? null : day.low.trim();
        if (left != null && left.endsWith("/")) {
            left = left.substring(0, left.length() - 1).trim();
        }
        final String range;
        if (left == null) {
            range = day.high;
        } else if (day.high == null) {
            range = left;
        } else {
            final BidiFormatter bidi = BidiFormatter.getInstance();
            // With both values present the range reads low then high, for example "16° / 24°",
            // with each side Bidi-wrapped.
            range = bidi.unicodeWrap(left) + " / " + bidi.unicodeWrap(day.high);
        }
        // labeled returns null when the range is null or empty, so a day without temperatures adds
        // no label.
        appendPart(builder, labeled(context, StringRes2.weather_temperature, range));

        return builder.toString();
    }

    public static String labeled(final Context context, final int labelRes, final String value) {
        // Returning null for an empty value lets callers pass the result straight to appendPart,
        // which then skips it.
        if (value == null || value.length() == 0) {
            return null;
        }
        return context.getString(labelRes) + ": " + value;
    }

    public static String joinSources(final Context context, final String current,
                                     final String forecast) {
        // An empty or null current source yields the forecast source unchanged, which may itself
        // be null.
        if (current == null || current.length() == 0) {
            return forecast;
        }
        // Identical sources appear once: "A" and "A" give "A", while "A" and "B" give "A", then
        // the separator resource, then "B".
        if (forecast == null || forecast.length() == 0 || forecast.equals(current)) {
            return current;
        }
        return new StringBuilder(current)
                .append(context.getString(StringRes2.source_separator)).append(forecast).toString();
    }

    /**
     * Each instant is turned into a calendar date in its own calendar's zone, and the result is
     * the number of dates from b to a; for example a on Tuesday and b on Monday gives 1.
     */
    private static int daysBetween(final Calendar a, final Calendar b) {
        LocalDate d1 = Instant.ofEpochMilli(a.getTimeInMillis()).atZone(a.getTimeZone().toZoneId()).toLocalDate();
        LocalDate d2 = Instant.ofEpochMilli(b.getTimeInMillis()).atZone(b.getTimeZone().toZoneId()).toLocalDate();
        return (int) ChronoUnit.DAYS.between(d2, d1);
    }

    /**
     * 0 gives today and 1 gives tomorrow; 2 to 8 give the long weekday name with its first letter
     * upper-cased for locales that write it in lower case; larger values give a numeric date with
     * an abbreviated weekday.
     */
    public static String dayLabel(final Context context, final Calendar date, final int days) {
        if (days == 0) {
            return context.getString(StringRes2.weather_today);
        } else if (days == 1) {
            return context.getString(StringRes2.weather_tomorrow);
        } else if (days <= 8) {
            final String s = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                    Locale.getDefault());
            if (s != null && s.length() > 0 && Character.isLowerCase(s.charAt(0))) {
                return s.substring(0, 1).toUpperCase() + s.substring(1);
            }
            return s;
        }
        return DateUtils.formatDateTime(context, date.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY |
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    /**
     * Accepts the four period start hours 6, 12, 18 and 22 exactly or one hour off either way, so
     * 5 or 7 give morning and 21 or 23 give night; any other hour, such as 0, throws.
     */
    public static String periodName(final Context context, final int hour) throws JSONException {
        if (hour == 6) {
            return context.getString(StringRes2.weather_morning);
        } else if (hour == 12) {
            return context.getString(StringRes2.weather_noon);
        } else if (hour == 18) {
            return context.getString(StringRes2.weather_evening);
        } else if (hour == 22) {
            return context.getString(StringRes2.weather_night);
        } else if (hour + 1 == 6 || hour - 1 == 6) {
            return context.getString(StringRes2.weather_morning);
        } else if (hour + 1 == 12 || hour - 1 == 12) {
            return context.getString(StringRes2.weather_noon);
        } else if (hour + 1 == 18 || hour - 1 == 18) {
            return context.getString(StringRes2.weather_evening);
        } else if (hour + 1 == 22 || hour - 1 == 22) {
            return context.getString(StringRes2.weather_night);
        }
        // A JSONException is thrown so that buildWeather's handler treats the forecast as
        // unparsable.
        throw new JSONException("unknown forecast period hour " + hour);
    }

    /**
     * An absent key and unparsable stored text both return null, so callers treat a corrupt cache
     * entry like a missing one.
     */
    public static JSONObject loadJson(SharedPreferences prefs, String key) {
        String data = prefs.getString(key, null);
        if (data == null) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            return null;
        }
    }
}
