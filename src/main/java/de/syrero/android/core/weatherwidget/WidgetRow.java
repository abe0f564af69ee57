package de.syrero.android.core.weatherwidget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the weather widget's row layouts. Its type picks the drawer: 0 title (location and
 * time), 1 a day or the current conditions, 3 sunrise and sunset, 4 details, 6 the current block,
 * 7 a caption (the sources), 9 the sync problem shown for data that could not be had.
 */
public final class WidgetRow {
    public final int type;
    public final String title;
    public final String subtitle;
    public final String label;
    public final String value;
    public final String glyph;
    public final String note;
    public final WeatherData.Warning warning;
    public final WeatherData.Details details;
    public final boolean wide;

    WidgetRow(int type, String title, String subtitle, String label, String value, String glyph, String note,
              WeatherData.Warning warning, WeatherData.Details details, boolean wide) {
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.label = label;
        this.value = value;
        this.glyph = glyph;
        this.note = note;
        this.warning = warning;
        this.details = details;
        this.wide = wide;
    }

    static WidgetRow of(int type, String title, String subtitle) {
        return new WidgetRow(type, title, subtitle, null, null, null, null, null, null, false);
    }

    /**
     * The rows of a wide widget: the title, the current conditions with their details, today's
     * sunrise and sunset, then the days.
     */
    public static List<WidgetRow> createRows(Context context, WeatherData data, boolean showTitle) {
        List<WidgetRow> rows = new ArrayList<>();
        if (showTitle) {
            rows.add(of(0, data.current.title, data.current.time));
        }
        if (data.currentFailed) {
            rows.add(of(9, null, null));
        } else {
            WeatherData.Current current = data.current;
            rows.add(new WidgetRow(1, current.conditionText, null, null, current.temperature, current.conditionGlyph, null,
                    data.warning, null, true));
            rows.add(new WidgetRow(4, null, null, null, null, null, null, null, data.details, false));
        }
        if (!data.forecastFailed && !data.forecast.isEmpty()) {
            rows.add(of(3, data.forecast.get(0).sunrise, data.forecast.get(0).sunset));
        }
        addDays(rows, data, true);
        return rows;
    }

    /**
     * The rows of a narrow widget: the title, the current block, the days and the sources.
     */
    public static List<WidgetRow> createNarrowRows(Context context, WeatherData data, boolean showTitle) {
        List<WidgetRow> rows = new ArrayList<>();
        if (showTitle) {
            rows.add(of(0, data.current.title, null));
        }
        rows.add(of(data.currentFailed ? 9 : 6, null, null));
        addDays(rows, data, false);
        if (data.footer != null) {
            rows.add(of(7, data.footer, null));
        }
        return rows;
    }

    /**
     * The rows of a tiny widget: the current block and the days.
     */
    public static List<WidgetRow> createTinyRows(Context context, WeatherData data, boolean showTitle) {
        List<WidgetRow> rows = new ArrayList<>();
        rows.add(of(data.currentFailed ? 9 : 6, null, null));
        addDays(rows, data, false);
        return rows;
    }

    static void addDays(List<WidgetRow> rows, WeatherData data, boolean withNote) {
        if (data.forecastFailed) {
            rows.add(of(9, null, null));
            return;
        }
        for (WeatherData.ForecastDay day : data.forecast) {
            rows.add(new WidgetRow(1, day.title, null, day.label, day.temperature, day.conditionGlyph, withNote ? day.note : null,
                    null, null, false));
        }
    }
}
