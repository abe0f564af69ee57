// Stand-in for the push registration proxy (".../proxy/android", ".../WeatherProxy/android"), whose
// hosts the code names only as .example placeholders. It keeps in memory the registrations it is
// sent: id "<registration id>_<location id>" with its alarm parameters and position. It answers a
// registration with the rain result for that position, computed by the RadarServer from its frames,
// plus the registration status (0 unknown id, 1 registered, 2 outside every radar's range); a status
// query (method=status) with the status; and it drops a registration (m=0, or the oid that a new id
// replaces). message(id) is what it would push for a registration now: the new result with the one
// pushed before. It adds its paths to a RadarServer, so the one setting "rain.server" reaches both.
// Run: javac -d target/stubs stubs/server/*.java && java -cp target/stubs stubs.server.ProxyServer [port] [frames-dir]
// Tests: ProxyServer proxy = ProxyServer.attach(radar).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyServer {
	static final Pattern NUMBER = Pattern.compile("\"(\\w+)\":(-?[\\d.]+)");

	final RadarServer radar;
	/** The registrations by id: their last form (parameters and position). */
	public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
	/** The result last pushed for each id. */
	final Map<String, Map<String, String>> pushed = new ConcurrentHashMap<>();

	ProxyServer(RadarServer radar) {
		this.radar = radar;
	}

	public static ProxyServer attach(RadarServer radar) {
		ProxyServer proxy = new ProxyServer(radar);
		radar.server.createContext("/proxy/android", proxy::handle);
		radar.server.createContext("/WeatherProxy/android", proxy::handle);
		return proxy;
	}

	public static void main(String[] args) throws IOException {
		RadarServer radar = RadarServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/server/frames"));
		attach(radar);
		System.out.println("RadarServer and ProxyServer at " + radar.url());
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = RadarServer.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		radar.requests.add(exchange.getRequestURI().getPath() + "?" + form);
		String id = form.get("id");
		String answer;
		if (id == null) {
			RadarServer.send(exchange, 400, new byte[0], null);
			return;
		}
		if (form.containsKey("oid")) {
			registrations.remove(form.get("oid"));
		}
		if ("status".equals(form.get("method"))) {
			answer = Integer.toString(status(id));
		} else if ("0".equals(form.get("m"))) {
			registrations.remove(id);
			answer = "0";
		} else if (form.containsKey("lat") && form.containsKey("lon")) {
			registrations.put(id, form);
			answer = result(form);
			int status = answer.contains("\"state\":-2") ? 2 : 1;
			form.put("status", Integer.toString(status));
			answer = answer.substring(0, answer.length() - 1) + ",\"status\":" + status + ",\"time\":" + System.currentTimeMillis() + "}";
		} else {
			Map<String, String> known = registrations.get(id);
			if (known != null) {
				form.put("lat", known.get("lat"));
				form.put("lon", known.get("lon"));
				form.put("status", known.get("status"));
				registrations.put(id, form);
			}
			answer = Integer.toString(status(id));
		}
		RadarServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), null);
	}

	int status(String id) {
		Map<String, String> known = registrations.get(id);
		return known == null ? 0 : Integer.parseInt(known.get("status"));
	}

	/** The rain result (JSON) now at the registration's position, in its radius and sector. */
	String result(Map<String, String> form) throws IOException {
		return radar.result(Double.parseDouble(form.get("lon")), Double.parseDouble(form.get("lat")),
				Double.parseDouble(form.getOrDefault("radius", "75")), Integer.parseInt(form.getOrDefault("sF", "0")),
				Integer.parseInt(form.getOrDefault("sT", "0")));
	}

	/**
	 * The data of the push for a registration now: id, radius, the new state, proximity, intensity,
	 * area and time, and the ones pushed before as previous*. Null for an unknown id.
	 */
	public Map<String, String> message(String id) throws IOException {
		Map<String, String> form = registrations.get(id);
		if (form == null) {
			return null;
		}
		Map<String, String> now = new HashMap<>();
		Matcher m = NUMBER.matcher(result(form));
		while (m.find()) {
			now.put(m.group(1).equals("strength") ? "intensity" : m.group(1), m.group(2));
		}
		now.put("time", Long.toString(System.currentTimeMillis()));
		Map<String, String> data = new HashMap<>(now);
		Map<String, String> before = pushed.put(id, now);
		if (before != null) {
			for (Map.Entry<String, String> e : before.entrySet()) {
				String key = e.getKey();
				data.put("previous" + Character.toUpperCase(key.charAt(0)) + key.substring(1), e.getValue());
			}
		}
		data.put("id", id);
		data.put("radius", form.getOrDefault("radius", "75"));
		return data;
	}
}
