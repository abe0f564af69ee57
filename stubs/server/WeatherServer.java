// Stand-in for the weather server (".../WeatherQuery/current", ".../WeatherQuery/forecast") and the
// warnings page (".../WeatherProxy/swm"), whose hosts the code names only as .example placeholders.
// It answers from the week of weather in its data file (weather/forecast.txt): the place nearest to
// the query, the rows of the asked days' weekdays in the place's time zone. It computes the days'
// highs and lows, sunrise and sunset at the asked position, day or night symbols, the current
// conditions between two periods, and the warnings in force in the next 24 hours. Values are in °C,
// m/s and mm ("u=si"; other units are refused). It adds its paths to a RadarServer, so the one
// setting "rain.server" reaches it.
// Run: javac -d target/stubs stubs/server/*.java && java -cp target/stubs stubs.server.WeatherServer [port] [data-file]
// Tests: WeatherServer weather = WeatherServer.attach(radar, new File("stubs/server/weather/forecast.txt")).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
	/** The start hours of the periods: morning, afternoon, evening, night (to 6 the next day). */
	static final int[] HOURS = {6, 12, 18, 22};
	/** The symbol (a character of the Weather Icons font) of each condition. */
	static final Map<String, String> GLYPHS = Map.ofEntries(Map.entry("clear_day", "\uf00d"), Map.entry("clear_night", "\uf02e"),
			Map.entry("partly_cloudy_day", "\uf002"), Map.entry("partly_cloudy_night", "\uf086"), Map.entry("cloudy", "\uf013"),
			Map.entry("rain", "\uf019"), Map.entry("snow", "\uf01b"), Map.entry("sleet", "\uf0b5"), Map.entry("hail", "\uf015"),
			Map.entry("thunderstorm", "\uf01e"), Map.entry("wind", "\uf050"), Map.entry("fog", "\uf014"));

	static class Place {
		String id, zone, region, name;
		double lat, lon;
		/** The periods by weekday (1 Monday .. 7 Sunday) and period index. */
		final String[][][] periods = new String[8][4][];
		final List<String[]> warnings = new ArrayList<>();
	}

	final RadarServer radar;
	String source;
	final Map<String, Place> places = new LinkedHashMap<>();

	WeatherServer(RadarServer radar, File data) throws IOException {
		this.radar = radar;
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (line.startsWith("#") || f[0].isEmpty()) {
				continue;
			}
			if (f[0].equals("source")) {
				source = line.substring(7).trim();
			} else if (f[0].equals("place")) {
				Place p = new Place();
				p.id = f[1];
				p.lat = Double.parseDouble(f[2]);
				p.lon = Double.parseDouble(f[3]);
				p.zone = f[4];
				p.region = f[5];
				p.name = String.join(" ", List.of(f).subList(6, f.length));
				places.put(p.id, p);
			} else if (f[0].equals("warning")) {
				places.get(f[1]).warnings.add(f);
			} else {
				int hour = Integer.parseInt(f[2]);
				int index = hour == 6 ? 0 : hour == 12 ? 1 : hour == 18 ? 2 : 3;
				places.get(f[0]).periods[DayOfWeek.valueOf(weekday(f[1])).getValue()][index] = f;
			}
		}
	}

	static String weekday(String abbreviation) {
		for (DayOfWeek d : DayOfWeek.values()) {
			if (d.name().startsWith(abbreviation)) {
				return d.name();
			}
		}
		throw new IllegalArgumentException(abbreviation);
	}

	public static WeatherServer attach(RadarServer radar, File data) throws IOException {
		WeatherServer weather = new WeatherServer(radar, data);
		radar.server.createContext("/WeatherQuery/current", exchange -> weather.handle(exchange, "current"));
		radar.server.createContext("/WeatherQuery/forecast", exchange -> weather.handle(exchange, "forecast"));
		radar.server.createContext("/WeatherProxy/swm", exchange -> weather.handle(exchange, "warnings"));
		return weather;
	}

	public static void main(String[] args) throws IOException {
		RadarServer radar = RadarServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/server/frames"));
		attach(radar, new File(args.length > 1 ? args[1] : "stubs/server/weather/forecast.txt"));
		System.out.println("RadarServer and WeatherServer at " + radar.url());
	}

	void handle(HttpExchange exchange, String kind) throws IOException {
		Map<String, String> form = RadarServer.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		radar.requests.add(exchange.getRequestURI().getPath() + "?" + form);
		String answer;
		try {
			boolean warnings = kind.equals("warnings");
			double lat = Double.parseDouble(form.get(warnings ? "lt" : "lat"));
			double lon = Double.parseDouble(form.get(warnings ? "ln" : "lon"));
			if (!warnings && !form.getOrDefault("u", "si").equals("si")) {
				throw new IllegalArgumentException("units " + form.get("u"));
			}
			long now = System.currentTimeMillis();
			Place place = nearest(lat, lon);
			answer = kind.equals("current") ? current(place, lat, lon, now)
					: kind.equals("forecast") ? forecast(place, lat, lon, now) : warnings(place, now);
		} catch (RuntimeException e) {
			RadarServer.send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		RadarServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), null);
	}

	Place nearest(double lat, double lon) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place p : places.values()) {
			double dx = (p.lon - lon) * Math.cos(Math.toRadians(lat)), dy = p.lat - lat;
			if (dx * dx + dy * dy < bestDistance) {
				bestDistance = dx * dx + dy * dy;
				best = p;
			}
		}
		return best;
	}

	/** The start of a period of a day, in ms. */
	static long start(Place place, LocalDate day, int index) {
		return day.atTime(HOURS[index], 0).atZone(ZoneId.of(place.zone)).toInstant().toEpochMilli();
	}

	/** The end of a period: the next one's start (6 the next morning for the night). */
	static long end(Place place, LocalDate day, int index) {
		return index < 3 ? start(place, day, index + 1) : start(place, day.plusDays(1), 0);
	}

	/**
	 * Sunrise and sunset at a position on a day, in ms, from the sun's declination and the hour
	 * angle of its rim at the horizon (to a few minutes); -1, -1 when the sun does not rise or set.
	 */
	static long[] sun(LocalDate day, double lat, double lon) {
		double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + day.getDayOfYear()) / 365.0);
		double phi = Math.toRadians(lat);
		double cos = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(declination)) / (Math.cos(phi) * Math.cos(declination));
		if (cos < -1 || cos > 1) {
			return new long[]{-1, -1};
		}
		double halfDay = Math.toDegrees(Math.acos(cos)) / 15;
		double noon = 12 - lon / 15;
		long midnight = day.atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli();
		return new long[]{midnight + Math.round((noon - halfDay) * 3600000), midnight + Math.round((noon + halfDay) * 3600000)};
	}

	/** The condition name of a period at a time: clear skies by day or by night. */
	static String condition(String condition, long time, long[] sun) {
		if (!condition.equals("clear") && !condition.equals("partly_cloudy")) {
			return condition;
		}
		return condition + (sun[0] >= 0 && time >= sun[0] && time < sun[1] ? "_day" : "_night");
	}

	static LocalDate today(Place place, long now) {
		return Instant.ofEpochMilli(now).atZone(ZoneId.of(place.zone)).toLocalDate();
	}

	static String[] period(Place place, LocalDate day, int index) {
		return place.periods[day.getDayOfWeek().getValue()][index];
	}

	/**
	 * The conditions now (observed every 10 minutes): those of the period under way, with the
	 * temperature going over to the next period's in proportion to the time passed.
	 */
	String current(Place place, double lat, double lon, long now) {
		LocalDate day = today(place, now);
		if (now < start(place, day, 0)) {
			day = day.minusDays(1);
		}
		int index = 3;
		while (now < start(place, day, index)) {
			index--;
		}
		String[] p = period(place, day, index);
		String[] next = index < 3 ? period(place, day, index + 1) : period(place, day.plusDays(1), 0);
		long from = start(place, day, index), to = end(place, day, index);
		long observed = Math.max(from, now / 600000 * 600000);
		double share = (observed - from) / (double) (to - from);
		double temperature = Double.parseDouble(p[3]) + share * (Double.parseDouble(next[3]) - Double.parseDouble(p[3]));
		String condition = condition(p[4], now, sun(today(place, now), lat, lon));
		return "{\"t\":" + observed + ",\"st\":" + observed + ",\"tz\":\"" + place.zone + "\",\"te\":" + Math.round(temperature * 10) / 10.0
				+ ",\"c\":\"" + GLYPHS.get(condition) + "\",\"ct\":\"ds_" + condition + "\",\"ws\":" + p[5] + ",\"wb\":" + p[6]
				+ ",\"h\":" + p[7] + ",\"s\":\"" + place.name + "\",\"a\":\"" + source + "\",\"rp\":\"fc\"}";
	}

	/**
	 * Seven days from today, each with its high and low, sunrise and sunset and its periods. The
	 * day's symbol is that of its afternoon.
	 */
	String forecast(Place place, double lat, double lon, long now) {
		StringBuilder days = new StringBuilder();
		LocalDate today = today(place, now);
		for (int d = 0; d < 7; d++) {
			LocalDate day = today.plusDays(d);
			long[] sun = sun(day, lat, lon);
			double high = -999, low = 999;
			StringBuilder periods = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				String[] p = period(place, day, i);
				double temperature = Double.parseDouble(p[3]);
				high = Math.max(high, temperature);
				low = Math.min(low, temperature);
				long from = start(place, day, i), to = end(place, day, i);
				String condition = condition(p[4], (from + to) / 2, sun);
				periods.append(i > 0 ? "," : "").append("{\"tf\":").append(from).append(",\"tt\":").append(to)
						.append(",\"tmx\":").append(p[3]).append(",\"tmn\":").append(p[3])
						.append(",\"c\":\"").append(GLYPHS.get(condition)).append("\",\"ct\":\"ds_").append(condition)
						.append("\",\"ws\":").append(p[5]).append(",\"wb\":").append(p[6]).append(",\"h\":").append(p[7])
						.append(",\"pp\":").append(p[8]).append(",\"pa\":").append(p[9]).append('}');
			}
			String condition = condition(period(place, day, 1)[4], start(place, day, 1), sun);
			days.append(d > 0 ? "," : "").append("{\"t\":").append(day.atStartOfDay(ZoneId.of(place.zone)).toInstant().toEpochMilli())
					.append(",\"tmx\":").append(high).append(",\"tmn\":").append(low)
					.append(",\"c\":\"").append(GLYPHS.get(condition)).append("\",\"ct\":\"ds_").append(condition)
					.append("\",\"sr\":").append(sun[0]).append(",\"ss\":").append(sun[1]).append(",\"is\":[").append(periods).append("]}");
		}
		return "{\"t\":" + now / 600000 * 600000 + ",\"tz\":\"" + place.zone + "\",\"a\":\"" + source + "\",\"rp\":\"fc\",\"is\":[" + days + "]}";
	}

	/**
	 * The warnings of the place in force at some time in the next 24 hours.
	 */
	String warnings(Place place, long now) {
		StringBuilder list = new StringBuilder();
		LocalDate today = today(place, now);
		for (String[] w : place.warnings) {
			for (int d = -1; d <= 1; d++) {
				LocalDate day = today.plusDays(d);
				if (!w[4].equals("*") && !day.getDayOfWeek().name().startsWith(w[4])) {
					continue;
				}
				long from = day.atTime(Integer.parseInt(w[5]), 0).atZone(ZoneId.of(place.zone)).toInstant().toEpochMilli();
				long until = day.atTime(Integer.parseInt(w[6]), 0).atZone(ZoneId.of(place.zone)).toInstant().toEpochMilli();
				if (until > now && from < now + 86400000L) {
					list.append(list.length() > 0 ? "," : "").append("{\"eid\":\"").append(w[2]).append('-').append(day)
							.append("\",\"rid\":\"").append(place.region).append("\",\"r\":\"").append(place.name)
							.append("\",\"n\":\"").append(String.join(" ", List.of(w).subList(8, w.length)))
							.append("\",\"ik\":\"").append(w[7]).append("\",\"sv\":").append(w[3])
							.append(",\"f\":").append(from).append(",\"u\":").append(until).append('}');
					break;
				}
			}
		}
		return String.format(Locale.ROOT, "{\"t\":%d,\"rid\":\"%s\",\"unwx\":[%s]}", now / 600000 * 600000, place.region, list);
	}
}
