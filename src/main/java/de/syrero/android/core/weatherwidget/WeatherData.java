package de.syrero.android.core.weatherwidget;

import java.util.ArrayList;
import java.util.List;

/**
 * What the widget renderer draws, taken from the widget's weather: the current conditions with
 * their details, the forecast days, the warnings badge and the sources (footer), and whether the
 * current weather or the forecast could not be had.
 */
public final class WeatherData {
    public final Current current;
    public final Details details;
    public final boolean currentFailed;
    public final List<ForecastDay> forecast;
    public final boolean forecastFailed;
    public final Warning warning;
    public final String footer;

    WeatherData(WidgetWeather weather) {
        WidgetWeather.CurrentWeather c = weather.current;
        current = new Current(c.location, c.time, c.temperature, c.icon, c.conditionText, c.windBearing);
        details = new Details(c.station, c.wind, c.humidity, null);
        currentFailed = weather.currentMissing;
        forecast = new ArrayList<>();
        for (WidgetWeather.DayForecast day : weather.days) {
            forecast.add(new ForecastDay(day.label, day.low, day.high, day.icon, day.conditionText, day.sunrise, day.sunset));
        }
        forecastFailed = weather.forecastMissing;
        WidgetWeather.Warnings w = weather.warnings;
        warning = w == null ? null : new Warning(w.count, w.title, w.maxSeverity);
        footer = weather.source;
    }

    /**
     * The renderer's view of the weather; null without weather.
     */
    public static WeatherData of(WidgetWeather weather) {
        return weather == null ? null : new WeatherData(weather);
    }

    public static final class Current {
        public final String title;
        public final String time;
        public final String temperature;
        public final String conditionGlyph;
        public final String conditionText;
        public final double windDirection;

        Current(String title, String time, String temperature, String conditionGlyph, String conditionText, double windDirection) {
            this.title = title;
            this.time = time;
            this.temperature = temperature;
            this.conditionGlyph = conditionGlyph;
            this.conditionText = conditionText;
            this.windDirection = windDirection;
        }
    }

    public static final class Details {
        public final String summary;
        public final String wind;
        public final String humidity;
        public final String rainProbability;

        Details(String summary, String wind, String humidity, String rainProbability) {
            this.summary = summary;
            this.wind = wind;
            this.humidity = humidity;
            this.rainProbability = rainProbability;
        }
    }

    /**
     * A day: its name (title), the low temperature ending in " / " (label), the high
     * (temperature), its symbol and condition (note), sunrise and sunset.
     */
    public static final class ForecastDay {
        public final String title;
        public final String label;
        public final String temperature;
        public final String conditionGlyph;
        public final String note;
        public final String sunrise;
        public final String sunset;

        ForecastDay(String title, String label, String temperature, String conditionGlyph, String note, String sunrise, String sunset) {
            this.title = title;
            this.label = label;
            this.temperature = temperature;
            this.conditionGlyph = conditionGlyph;
            this.note = note;
            this.sunrise = sunrise;
            this.sunset = sunset;
        }
    }

    /**
     * The warnings badge: the number of warnings as its glyph, or, for a single warning, the
     * symbol of its name (iconName); level is the highest severity.
     */
    public static final class Warning {
        public final String glyph;
        public final String iconName;
        public final int level;

        Warning(String glyph, String iconName, int level) {
            this.glyph = glyph;
            this.iconName = iconName;
            this.level = level;
        }
    }

    /**
     * A notice badge, drawn like a warning's.
     */
    public static final class Notice {
        public String glyph;
        public String iconName;
        public int level;
    }
}
