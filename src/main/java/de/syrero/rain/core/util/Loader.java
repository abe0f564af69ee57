package de.syrero.rain.core.util;

import android.content.Context;
import android.os.Build;

import de.syrero.mutil.B64CodecUTF8;
import de.syrero.rain.core.RainAConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls to the rain server: the rain result for a location, the radar providers and crash
 * reports. The system property "rain.server" (for example http://localhost:8080) points every
 * server host of the code at the stand-ins on this machine: see url(String).
 */
public class Loader {
	static final String RAIN_PROXY = "https://app.service.example/RainProxy/RainProxy";

	/**
	 * With "rain.server" set, replaces the scheme and host of url by its value.
	 */
	public static String url(String url) {
		String server = System.getProperty("rain.server");
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
	}

	/**
	 * The rain within radius km of the location, in the sector from..to (0 and 0 for the whole
	 * circle); null when the server cannot be reached.
	 */
	public static NormalizedRainResult getResult(Context context, float longitude, float latitude,
			float radius, int sectorFrom, int sectorTo) {
		try {
			return new NormalizedRainResult(request(RAIN_PROXY + "?a=result&lon=" + longitude + "&lat="
					+ latitude + "&radius=" + radius + "&from=" + sectorFrom + "&to=" + sectorTo, null));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Stores the server's provider list (name, group, area and copyright of each radar) in place
	 * of the old one. Returns whether that worked.
	 */
	public static boolean getProviders(Context context) {
		try {
			JSONArray objs = new JSONArray(request(RAIN_PROXY + "?a=providers", null));
			ArrayList<String> names = new ArrayList<String>();
			AlarmsDB db = new AlarmsDB(context);

			synchronized (Loader.class) {
				db.open();
				try {
					for (int i = 0; i < objs.length(); i++) {
						JSONObject obj = objs.getJSONObject(i);
						JSONArray geoTopLeft = obj.getJSONArray("geoTopLeft");
						JSONArray geoBottomRight = obj.getJSONArray("geoBottomRight");

						db.insertOrUpdateProvider(obj.getString("name"), obj.getString("groupName"),
								obj.isNull("parentName") ? null : obj.getString("parentName"),
								(float) geoTopLeft.getDouble(1), (float) geoTopLeft.getDouble(0),
								(float) geoBottomRight.getDouble(1), (float) geoBottomRight.getDouble(0),
								obj.getString("copyright"));
						names.add(obj.getString("name"));
					}
					if (names.size() > 0)
						db.deleteOtherProviders(names);
				} finally {
					db.close();
				}
			}

			Util.getProviders(context, true);
			return true;
		} catch (IOException e) {
			return false;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Self-licensing has no server in this build: there is no answer (null), so the stored
	 * licence state decides.
	 */
	public static String[] isSelfLicensed(Context context, boolean fine) {
		return null;
	}

	/**
	 * Posts the error with the app version and device to the crash endpoint. Runs on its own
	 * thread, waiting for it at most 5 s, so it is done before a crashing process ends.
	 */
	public static void sendError(final Context context, final Throwable error) {
		Thread send = new Thread("Loader$sendError") {
			@Override
			public void run() {
				try {
					String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
					request(RAIN_PROXY + "?a=error", "version=" + version + "&sdk="
							+ Build.VERSION.SDK_INT + "&model=" + URLEncoder.encode(Build.MODEL + "", "UTF-8")
							+ "&report=" + URLEncoder.encode(toB64(error), "UTF-8"));
				} catch (Exception e) {
				}
			}
		};
		send.start();
		try {
			send.join(5000);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The stack trace of the error, Base64 encoded.
	 */
	public static String toB64(Throwable error) {
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace));
		return B64CodecUTF8.encodeAsString(trace.toString());
	}

	/**
	 * GET, or POST of a form when post is not null; returns the body of a 200 answer.
	 */
	static String request(String address, String post) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(address)).openConnection();
		try {
			connection.setConnectTimeout(RainAConstants.CONNECT_TIMEOUT);
			connection.setReadTimeout(RainAConstants.READ_TIMEOUT);
			if (post != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(post.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) >= 0)
				body.write(buf, 0, len);
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
