// Stand-in for the radar tile and rain server, whose hosts the code names only as .example
// placeholders. It cuts the base map and the time-stamped rain tiles from the PNG frames in its
// folder, computes the rain result for a location and radius from the newest frame, lists the radar
// providers it holds and takes crash reports. The code reaches it through the system property
// "rain.server" (see de.syrero.rain.core.util.Loader.url).
// Run: java stubs/server/RadarServer.java [port] [frames-dir]   (defaults 8080, stubs/server/frames)
// Tests: RadarServer.start(0, dir), then System.setProperty("rain.server", server.url()).
// Frames: map.png (base map) and <layer>_<age in minutes>.png (layer rain or snow), each the whole
// world as a square Web Mercator image; the alpha of a rain pixel is its intensity (255 = 100).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class RadarServer {
	/** Minutes between two radar scans. */
	static final int INTERVAL = 5;
	static final Pattern MAP = Pattern.compile("/(?:rain/g2/(hd)?mz/|maps/[^/]+/256/)(\\d+)/(\\d+)/(\\d+)(@2x)?\\.png");
	static final Pattern RAIN = Pattern.compile("/(rain|snow)/g2(hd)?/z(\\d+)/(\\d+)_(\\d+)/(\\d+)_(\\d+)(?:_(\\d\\d)(\\d\\d))?\\.png");
	static final Pattern FRAME = Pattern.compile("(rain|snow)_(\\d+)\\.png");
	static final Pattern BOX = Pattern.compile("\"geoTopLeft\"\\s*:\\s*\\[([-\\d.]+),\\s*([-\\d.]+)\\],\\s*\"geoBottomRight\"\\s*:\\s*\\[([-\\d.]+),\\s*([-\\d.]+)\\]");

	final File dir;
	final HttpServer server;
	final Map<File, Object[]> images = new HashMap<>();
	/** Path and query of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** The decoded crash reports received. */
	public final List<String> errors = Collections.synchronizedList(new ArrayList<>());

	RadarServer(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
	}

	public static RadarServer start(int port, File dir) throws IOException {
		RadarServer radar = new RadarServer(port, dir);
		radar.server.start();
		return radar;
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		RadarServer radar = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/server/frames"));
		System.out.println("RadarServer at " + radar.url() + " with frames from " + radar.dir);
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		try {
			Matcher m;
			if ((m = MAP.matcher(path)).matches()) {
				BufferedImage map = image(new File(dir, "map.png"));
				send(exchange, 200, png(tile(map, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
						Integer.parseInt(m.group(4)), m.group(1) != null || m.group(5) != null ? 512 : 256)), null);
			} else if ((m = RAIN.matcher(path)).matches()) {
				rain(exchange, m);
			} else if (path.endsWith("/min2.png")) {
				send(exchange, 200, png(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)), null);
			} else if (path.equals("/RainProxy/RainProxy")) {
				proxy(exchange, query(query));
			} else {
				send(exchange, 404, new byte[0], null);
			}
		} catch (RuntimeException e) {
			send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
	}

	/**
	 * A rain or snow tile. Without a time it is the newest scan; with _HHmm it is that scan of the
	 * last 24 hours. An empty older tile redirects to the shared min2.png, as the real server does.
	 */
	void rain(HttpExchange exchange, Matcher m) throws IOException {
		int z = Integer.parseInt(m.group(3)), x = Integer.parseInt(m.group(6)), y = Integer.parseInt(m.group(7));
		if (Integer.parseInt(m.group(4)) != x / 8 || Integer.parseInt(m.group(5)) != y / 8) {
			send(exchange, 404, new byte[0], null);
			return;
		}
		ZonedDateTime latest = latest();
		ZonedDateTime time = latest;
		if (m.group(8) != null) {
			time = latest.withHour(Integer.parseInt(m.group(8))).withMinute(Integer.parseInt(m.group(9)));
			if (time.isAfter(latest))
				time = time.minusDays(1);
		}
		BufferedImage frame = frame(m.group(1), (int) ((latest.toEpochSecond() - time.toEpochSecond()) / 60));
		BufferedImage tile = tile(frame, z, x, y, m.group(2) != null ? 512 : 256);
		String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(time);
		if (m.group(8) != null && empty(tile)) {
			exchange.getResponseHeaders().add("Location", "/rain/g2/min2.png");
			send(exchange, 302, new byte[0], modified);
		} else {
			send(exchange, 200, png(tile), modified);
		}
	}

	void proxy(HttpExchange exchange, Map<String, String> q) throws IOException {
		String a = q.getOrDefault("a", "");
		if (a.equals("result")) {
			send(exchange, 200, result(Double.parseDouble(q.get("lon")), Double.parseDouble(q.get("lat")),
					Double.parseDouble(q.get("radius")), Integer.parseInt(q.getOrDefault("from", "0")),
					Integer.parseInt(q.getOrDefault("to", "0"))).getBytes(StandardCharsets.UTF_8), null);
		} else if (a.equals("providers")) {
			send(exchange, 200, Files.readAllBytes(new File(dir, "providers.json").toPath()), null);
		} else if (a.equals("error")) {
			Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String report = new String(Base64.getDecoder().decode(form.get("report")), StandardCharsets.UTF_8);
			errors.add(report);
			System.out.println("crash report (version " + form.get("version") + ", sdk " + form.get("sdk") + "):\n" + report);
			send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), null);
		} else if (a.equals("ping")) {
			send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), null);
		} else {
			send(exchange, 404, new byte[0], null);
		}
	}

	/**
	 * The rain within radius km of the location, in the sector from..to (compass degrees; equal
	 * values mean the whole circle), from the newest frame: state 0, or -2 outside every
	 * provider's area; strength is the highest intensity (0..100), area the share of the circle
	 * with rain (%), proximity 100 for rain at the location down to 0 at the edge or without rain.
	 */
	String result(double lon, double lat, double radius, int from, int to) throws IOException {
		if (!covered(lon, lat))
			return "{\"state\":-2,\"strength\":0,\"proximity\":0,\"area\":0}";
		BufferedImage frame = frame("rain", 0);
		int w = frame == null ? 1 : frame.getWidth();
		double lx = (lon + 180) / 360 * w, ly = (180 - mercator(lat)) / 360 * w;
		// km per pixel at this latitude, and the circle's half width in pixels
		double kmPerPixel = 40003.2 / w * Math.cos(Math.toRadians(lat));
		int r = (int) Math.ceil(radius / kmPerPixel) + 1;
		int total = 0, rain = 0, strength = 0;
		double nearest = Double.MAX_VALUE;
		for (int py = (int) ly - r; py <= (int) ly + r; py++) {
			for (int px = (int) lx - r; px <= (int) lx + r; px++) {
				if (py < 0 || py >= w)
					continue;
				boolean own = px == (int) lx && py == (int) ly;
				double plon = (Math.floorMod(px, w) + .5) / w * 360 - 180;
				double plat = inverseMercator(180 - (py + .5) / w * 360);
				double d = own ? 0 : distance(lon, lat, plon, plat);
				if (d > radius || !own && from != to && !inSector(bearing(lon, lat, plon, plat), from, to))
					continue;
				total++;
				int alpha = frame == null ? 0 : frame.getRGB(Math.floorMod(px, w), py) >>> 24;
				if (alpha > 0) {
					rain++;
					strength = Math.max(strength, Math.round(alpha * 100f / 255));
					nearest = Math.min(nearest, d);
				}
			}
		}
		float area = total == 0 ? 0 : 100f * rain / total;
		float proximity = rain == 0 ? 0 : (float) Math.max(0, 100 * (1 - nearest / radius));
		return "{\"state\":0,\"strength\":" + strength + ",\"proximity\":" + proximity + ",\"area\":" + area + "}";
	}

	/** Whether a provider of providers.json covers the location. */
	boolean covered(double lon, double lat) throws IOException {
		Matcher m = BOX.matcher(new String(Files.readAllBytes(new File(dir, "providers.json").toPath()), StandardCharsets.UTF_8));
		while (m.find()) {
			if (lon >= Double.parseDouble(m.group(1)) && lat <= Double.parseDouble(m.group(2))
					&& lon <= Double.parseDouble(m.group(3)) && lat >= Double.parseDouble(m.group(4)))
				return true;
		}
		return false;
	}

	/** The newest scan: the last full interval, one interval back. */
	static ZonedDateTime latest() {
		long minutes = System.currentTimeMillis() / 60000;
		return Instant.ofEpochSecond((minutes - minutes % INTERVAL - INTERVAL) * 60).atZone(ZoneOffset.UTC);
	}

	/**
	 * The frame of the layer for a scan age minutes old: the oldest frame not older than it. The
	 * frames repeat, so any age has one. Null without frames of the layer.
	 */
	BufferedImage frame(String layer, int age) throws IOException {
		TreeMap<Integer, File> frames = new TreeMap<>();
		String[] names = dir.list();
		for (String name : names == null ? new String[0] : names) {
			Matcher m = FRAME.matcher(name);
			if (m.matches() && m.group(1).equals(layer))
				frames.put(Integer.parseInt(m.group(2)), new File(dir, name));
		}
		if (frames.isEmpty())
			return null;
		int cycle = frames.lastKey() + (frames.size() > 1 ? frames.lastKey() - frames.lowerKey(frames.lastKey()) : INTERVAL);
		Map.Entry<Integer, File> frame = frames.floorEntry(age % cycle);
		return image((frame == null ? frames.firstEntry() : frame).getValue());
	}

	/** A decoded image, kept while its file is unchanged. */
	BufferedImage image(File file) throws IOException {
		synchronized (images) {
			Object[] cached = images.get(file);
			if (cached == null || (Long) cached[0] != file.lastModified()) {
				cached = new Object[] { file.lastModified(), ImageIO.read(file) };
				images.put(file, cached);
			}
			return (BufferedImage) cached[1];
		}
	}

	/** Tile x, y of zoom z, size pixels wide, cut from a world image (empty for null). */
	static BufferedImage tile(BufferedImage world, int z, int x, int y, int size) {
		BufferedImage tile = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		if (world == null)
			return tile;
		int w = world.getWidth();
		double tiles = Math.pow(2, z);
		for (int py = 0; py < size; py++) {
			int sy = (int) ((y + (py + .5) / size) / tiles * w);
			for (int px = 0; px < size; px++) {
				int sx = (int) ((x + (px + .5) / size) / tiles * w);
				if (sx < w && sy < w)
					tile.setRGB(px, py, world.getRGB(sx, sy));
			}
		}
		return tile;
	}

	static boolean empty(BufferedImage tile) {
		for (int y = 0; y < tile.getHeight(); y++)
			for (int x = 0; x < tile.getWidth(); x++)
				if (tile.getRGB(x, y) >>> 24 != 0)
					return false;
		return true;
	}

	static double mercator(double lat) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}

	static double inverseMercator(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(y))));
	}

	/** Great circle distance in km. */
	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Initial compass bearing in degrees (0 north, 90 east). */
	static double bearing(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double b = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
				Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
		return (b + 360) % 360;
	}

	/** Whether the bearing lies clockwise from from to to. */
	static boolean inSector(double bearing, int from, int to) {
		return Math.floorMod((int) Math.floor(bearing) - from, 360) <= Math.floorMod(to - from, 360);
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static Map<String, String> query(String query) {
		Map<String, String> result = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	static void send(HttpExchange exchange, int status, byte[] body, String lastModified) throws IOException {
		if (lastModified != null)
			exchange.getResponseHeaders().add("Last-Modified", lastModified);
		if (exchange.getRequestMethod().equals("HEAD"))
			body = new byte[0];
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
