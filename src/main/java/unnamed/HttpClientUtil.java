/*
 * Sends HTTP requests through HttpURLConnection and turns their outcomes into Response objects or
 * HttpIOException. The GET, HEAD and form POST helpers configure a connection, read the body with
 * readFully and pass any IOException to handleErrorResponse, which records the status and error
 * body before throwing. The POST path appends device and app details to the caller's parameters
 * and retries after a fixed pause. On an unknown host over plain http it swaps the host for an
 * address looked up over HTTPS and kept in the shared dnsCache. checkAppVersion compares the
 * installed version code against a remote JSON table keyed by API level, and isTransientError
 * classifies a failure chain by exception type and message.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import de.syrero.android.core.util.HttpIOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientUtil {

	/**
	 * Shared by all callers; resolveDnsUrl uses it to pick one address at random when a lookup
	 * returns several address records.
	 */
	public static final Random random = new Random();

	/**
	 * Maps a host name to its last looked-up address and absolute expiry in epoch milliseconds.
	 * resolveDnsUrl reads and writes it only while synchronized on the map itself; entries are
	 * overwritten on refresh and never removed.
	 */
	public static final HashMap<String, DnsCacheEntry> dnsCache = new HashMap<>();

	/**
	 *
	 * @param url
	 * @param context
	 * @param close whether to send "Connection: close"
	 * @return the response
	 * @throws HttpIOException for problems.
	 */
	public static Response httpGet(final String url, final Context context, final boolean close) throws HttpIOException {

		HttpURLConnection connection = null;
		InputStream responseInputStream = null;

		try {
			// The proxy is skipped only when DeviceUtil.shouldBypassProxy returns true and the
			// original url string, not the Loader result, starts with https; otherwise default
			// proxy selection applies.
			final boolean dontuseproxy = DeviceUtil.shouldBypassProxy(context);

			final URL u = new URL(de.syrero.rain.core.util.Loader.url(url));
			if (dontuseproxy && url.startsWith("https")) {
				connection = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
			} else {
				connection = (HttpURLConnection) u.openConnection();
			}

			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("GET");
			if (close) {
				connection.setRequestProperty("Connection", "close");
			}
			connection.setUseCaches(false);

			connection.setDoInput(true);
			connection.setDoOutput(false);

			// HttpURLConnection throws here for error statuses such as 404 or 500, so those reach
			// handleErrorResponse in the IOException branch rather than producing a Response.
			responseInputStream = connection.getInputStream();

			final byte[] responseData = readFully(connection, responseInputStream);

			// A code of -1 means no valid HTTP status line was read; the caller then gets null
			// instead of a Response.
			final int responseCode = connection.getResponseCode();
			return responseCode == -1 ? null : new Response(responseCode, new String(responseData, "UTF-8"),
				connection.getHeaderFields());
		} catch (final IOException ex) {
			// handleErrorResponse with handle true always throws HttpIOException, so the return
			// below only satisfies the method's return type.
			handleErrorResponse(connection, ex, true);
			return null;
		} catch (final Throwable ex) {
			// Any other failure, including runtime exceptions, is wrapped with no body and status
			// 0.
			throw new HttpIOException(null, ex, 0);
		} finally {
			// The stream and connection are released on every exit path, including thrown
			// exceptions.
			if (responseInputStream != null) {
				try {
					responseInputStream.close();
				} catch (final IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Collects the status code and error body of a failed request and logs them. When handle is
	 * true it throws HttpIOException carrying body, original exception and status; with handle
	 * false it returns after logging. A null connection, or one whose status cannot be read,
	 * leaves status at -1 and body null.
	 */
	public static void handleErrorResponse(final HttpURLConnection connection, final IOException ex, final boolean handle)
		throws HttpIOException {
		int status = -1;
		String body = null;

		InputStream inputStream = null;

		if (connection != null) {
			try {
				// getResponseCode can itself throw, for example when the connection never opened;
				// the catches below then keep status at -1 and body null.
				status = connection.getResponseCode();

				inputStream = connection.getErrorStream();
				if (inputStream != null) {
					inputStream = new BufferedInputStream(inputStream);

					// The body is accumulated by copying into a new array for each chunk, so every
					// read of up to 8 KB reallocates the whole buffer; a 20 KB body read as 8, 8
					// and 4 KB takes three copies.
					byte[] buffer = new byte[0];

					final byte[] partial = new byte[8 * 1024];
					int l;
					while ((l = inputStream.read(partial)) >= 0) {
						final byte[] newBuffer = new byte[buffer.length + l];
						System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
						System.arraycopy(partial, 0, newBuffer, buffer.length, l);

						buffer = newBuffer;
					}

					// Decoded with the platform default charset, unlike the UTF-8 used for
					// successful bodies.
					body = new String(buffer);

					Log.w("AppCore", "HTTP error " + status + " " + body);
				}
			} catch (final IllegalStateException ignored) {
			} catch (final IOException ignored) {
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (final IOException ignored) {
					}
				}
			}
		}
		// postInternal passes true only on its final attempt, so earlier failed attempts only log.
		if (handle) {
			throw new HttpIOException(body, ex, status);
		}
	}

	/**
	 * Rewrites a plain-http URL so that its host becomes an IPv4 address taken from a
	 * DNS-over-HTTPS JSON endpoint, keeping protocol, port and file. An https URL, a failed lookup
	 * or malformed JSON returns the input unchanged, which postInternal detects with equals.
	 */
	public static URL resolveDnsUrl(final Context context, final URL in, final boolean useFallback) {
		try {
			final String proto = in.getProtocol();
			final String hostname = in.getHost();

			if (proto.equals("https")) {
				return in;
			}

			final long currentTime = System.currentTimeMillis();

			// The lock is held across the network lookup, so concurrent callers for any host wait
			// for each other's request to finish.
			synchronized (dnsCache) {
				final DnsCacheEntry cacheEntry = dnsCache.get(hostname);

				// A missing entry, or one whose absolute expiry has passed, triggers a fresh
				// lookup; otherwise the cached address is reused without network access.
				if (cacheEntry == null || cacheEntry.expiresAt < currentTime) {
					// The host name is appended unencoded to the query string, and Connection:
					// close is requested for this single lookup.
					final Response response = httpGet(de.syrero.rain.core.util.Loader.url("https://dns.google.com/resolve?name=") + hostname, context, true);
					if (response == null || Response.extractBody(response) == null) {
						throw new IOException("invalid response");
					}
					final JSONObject json = new JSONObject(Response.extractBody(response));
					// A response without an Answer array throws JSONException, which is logged and
					// yields the input URL.
					final JSONArray answer = json.getJSONArray("Answer");
					final int length = answer.length();
					if (length == 0) {
						throw new IOException("length == 0");
					}
					final List<JSONObject> records = new ArrayList<JSONObject>();
					for (int j = 0; j < length; j++) {
						final JSONObject record = answer.getJSONObject(j);
						// Only address records (type 1) carry an IP in "data".
						if (record.optInt("type") == 1) {
							records.add(record);
						}
					}
					if (records.isEmpty()) {
						throw new IOException("no address records");
					}
					// With several address records one is chosen uniformly at random; for three
					// records nextInt(3) returns 0, 1 or 2.
					final int i = records.size() > 1 ? random.nextInt(records.size()) : 0;
					final JSONObject entry = records.get(i);
					final String ip = entry.getString("data");
					// TTL is given in seconds and converted to milliseconds, so 300 becomes
					// 300000. A missing TTL gives 0, so the entry expires at once and a call in
					// any later millisecond looks up again.
					final long expiresIn = entry.optLong("TTL", 0) * 1000l;

					dnsCache.put(hostname, new DnsCacheEntry(ip, currentTime + expiresIn));

					// Port and file are kept as given; getPort returns -1 when the URL had no
					// explicit port, which the URL constructor treats as the protocol default.
					return new URL(in.getProtocol(), ip, in.getPort(), in.getFile());
				} else {
					return new URL(in.getProtocol(), cacheEntry.address, in.getPort(), in.getFile());
				}
			}
		} catch (final JSONException ex) {
			ErrorReporter.getInstance().logError(ex);
			return in;
		} catch (final IOException ignored) {
			return in;
		}
	}

	/**
	 *
	 * @param url
	 * @param headers key-value pairs
	 * @param close whether to send "Connection: close" and disconnect afterwards
	 * @return the response
	 * @throws IOException for problems.
	 */
	public static Response headRequest(final URL url, final Map<String, String> headers, final boolean close) throws IOException {

		HttpURLConnection connection = null;

		try {
			// Unlike httpGet and postInternal, this uses the URL as given and default proxy
			// selection, without Loader.
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15*1000);
			connection.setReadTimeout(15*1000);
			connection.setUseCaches(false);
			connection.setRequestMethod("HEAD");
			if (close) {
				connection.setRequestProperty("Connection", "close");
			}
			connection.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Accept", "*/*");

			// Caller headers are applied after the defaults, so a key such as Accept replaces the
			// default value rather than adding a second one.
			if (headers != null) {
				for (final String key : headers.keySet()) {
					connection.setRequestProperty(key, headers.get(key));
				}
			}

			// Redirects are not followed, so a 3xx status and its Location header reach the caller
			// as they are.
			connection.setInstanceFollowRedirects(false);

			connection.connect();

			// The body is never read, so Response.body is null; with close false the connection is
			// not disconnected here.
			return new Response(connection.getResponseCode(), null, connection.getHeaderFields());
		} catch (final IOException ex) {
			handleErrorResponse(connection, ex, true);
			return null;
		} finally {
			if (close && connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Decides whether the installed version code is acceptable for the device's API level, using a
	 * remote JSON document that maps package names to arrays of api and version objects. It
	 * returns false only when an applicable entry demands a higher version code. Network errors,
	 * JSON errors, an unknown package, a non-200 status or the absence of an applicable entry all
	 * return true.
	 */
	public static boolean checkAppVersion(final Context context, final String tag) {
		InputStream inputStream = null;
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection)
				new URL(de.syrero.rain.core.util.Loader.url("https://app.weather-service.example/versions.json")).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("user-agent",
				"Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2" +
					"214.115 Safari/537.36");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Accept", "*/*");

			// With redirects disabled, a 3xx reply is handled like any other non-200 status and
			// yields true.
			connection.setInstanceFollowRedirects(false);
			connection.setDoInput(true);
			connection.setDoOutput(false);

			connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
				final byte[] data = readFully(connection, inputStream);

				final String pkg = context.getPackageName();
				final int appVersion = context.getPackageManager().getPackageInfo(pkg, 0)
					.versionCode;
				final int apiVersion = Build.VERSION.SDK_INT;

				try {
					final JSONObject json = new JSONObject(new String(data, "UTF-8"));

					final JSONArray versions = json.getJSONArray(pkg);
					final List<ApiVersion> versionsSorted = new ArrayList<ApiVersion>();
					for (int i = 0; i < versions.length(); i++) {
						final JSONObject entry = versions.getJSONObject(i);

						final int api = entry.getInt("api");
						final int version = entry.getInt("version");
						// An entry for exactly the device's API level decides at once, before any
						// sorting; for SDK 21 and an entry with api 21 and version 40, version
						// code 39 returns false.
						if (apiVersion == api) {
							return appVersion >= version;
						}
						versionsSorted.add(new ApiVersion(api, version));
					}

					// Sorted by api descending, so the first entry not above the device level is
					// the closest lower one. For SDK 19 with entries for api 16 (version 10) and
					// 21 (version 20), 21 is skipped and 16 applies, so version code 15 returns
					// true.
					Collections.sort(versionsSorted, Collections.reverseOrder());
					for (final ApiVersion v : versionsSorted) {
						if (v.getApi() <= apiVersion) {
							return appVersion >= v.getVersion();
						}
					}
				} catch (final JSONException ex) {
					// Malformed JSON or a missing package key counts as acceptable.
					return true;
				}
			}

			// Reached for non-200 replies and when every entry's api is above the device level.
			return true;
		} catch (final IOException ex) {
			Log.w(tag, "Exception occurred when getting versions", ex);
			return true;
		} catch (final PackageManager.NameNotFoundException ex) {
			Log.w(tag, "Exception occurred when reading versions JSON", ex);
			return true;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (final IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Same as post but turns HttpIOException into null, so a failure looks the same to the caller
	 * as an unreadable status line.
	 */
	public static Response postSafe(final String url, final Context context,
		final StringBuilder params, final String pkg, final String seed) {
		try {
			return post(url, context, params, pkg, seed);
		} catch (final HttpIOException ignored) {
			return null;
		}
	}

	/**
	 * Same as postWithRetries, with HttpIOException turned into null.
	 */
	public static Response postSafeWithRetries(final String url, final Context context,
		final StringBuilder params, final String pkg, final String seed, final int numRetries) {
		try {
			return postWithRetries(url, context, params, pkg, seed, numRetries);
		} catch (final HttpIOException ignored) {
			return null;
		}
	}

	public static Response post(final String url, final Context context,
		final StringBuilder params, final String pkg, final String seed) throws HttpIOException {
		// Two attempts, without an Origin header.
		return postWithRetries(url, context, params, pkg, seed, 2);
	}

	public static Response postWithRetries(final String url, final Context context,
										   final StringBuilder params, final String pkg, final String seed, final int numRetries) throws HttpIOException {
		return postInternal(url, context, params, pkg, seed, null, numRetries);
	}

	public static Response postWithOrigin(final String url, final Context context,
		final StringBuilder params, final String pkg, final String seed, final String origin) throws HttpIOException {
		// Two attempts, with the Origin header sent on each.
		return postInternal(url, context, params, pkg, seed, origin, 2);
	}

	/**
	 * Appends package, version, Android release, model and an optional seed to params, then POSTs
	 * the form body up to numRetries times with 15 seconds between attempts. Returns the first
	 * Response whose status could be read, and throws HttpIOException only from the last attempt.
	 * Null results from interruption, an unsupported encoding, or attempts that all end without a
	 * Response or a thrown error.
	 */
	public static Response postInternal(final String url, final Context context,
		final StringBuilder params, final String pkg,
		final String seed, final String origin, int numRetries) throws HttpIOException {
		// The package field carries this app's own name, while the version below is read from the
		// package info of the pkg argument.
		final String myPkg = context.getPackageName();

		final byte[] requestData;
		String versionName;
		try {
			// A zero or negative count still makes one attempt.
			if (numRetries <= 0) {
				numRetries = 1;
			}

			// Appends to the caller's builder, so passing the same builder to a second call adds
			// these fields a second time.
			params.append("&package=");
			params.append(URLEncoder.encode(myPkg, "UTF-8"));

			params.append("&version=");
			versionName = "unknown";
			try {
				// If pkg is not installed, the version stays unknown in both the form field and
				// the AppVersion header.
				versionName = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
			} catch (final PackageManager.NameNotFoundException ignored) {
			}
			params.append(URLEncoder.encode(versionName, "UTF-8"));

			params.append("&android=");
			params.append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
			params.append("&model=");
			params.append(URLEncoder.encode(Build.MODEL, "UTF-8"));

			if (seed != null) {
				params.append("&seed=");
				params.append(URLEncoder.encode(seed, "UTF-8"));
			}

			// The body is built once and sent unchanged by every attempt.
			requestData = params.toString().getBytes("UTF-8");
		} catch (final UnsupportedEncodingException ex) {
			ErrorHandler.handle(ex);
			return null;
		}

		URL u;
		try {
			u = new URL(de.syrero.rain.core.util.Loader.url(url));
		} catch (final MalformedURLException ex) {
			throw new HttpIOException(null, ex, 0);
		}

		HttpURLConnection connection = null;
		InputStream responseInputStream = null;
		OutputStream responseOutputStream = null;

		for (int i = 0; i < numRetries; i++) {
			if (i > 0) {
				try {
					// The pause applies only before the second and later attempts, so two attempts
					// take at least 15 seconds when the first one fails.
					Thread.sleep(15000L);
				} catch (final InterruptedException ignored) {
					// The interrupt flag is restored so the caller can still see it, and the
					// remaining attempts are abandoned.
					Thread.currentThread().interrupt();
					return null;
				}
			}

			try {
				final boolean dontuseproxy = DeviceUtil.shouldBypassProxy(context);

				// Checked on each attempt, but against the original url string, so a switch to an
				// address-based URL does not change the proxy decision.
				if (dontuseproxy && url.startsWith("https")) {
					connection = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
				} else {
					connection = (HttpURLConnection) u.openConnection();
				}

				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Content-Length is the byte count of the UTF-8 body, not its character count.
				connection.setRequestProperty("Content-Length", Integer.toString(requestData.length));
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("AppVersion", versionName);
				if (origin != null) {
					connection.setRequestProperty("Origin", origin);
				}
				connection.setUseCaches(false);

				connection.setDoInput(true);
				connection.setDoOutput(true);

				responseOutputStream = new BufferedOutputStream(connection.getOutputStream());
				responseOutputStream.write(requestData);
				responseOutputStream.flush();
				// Closing and nulling the stream here sends the body and keeps the finally block
				// from closing it a second time.
				responseOutputStream.close();
				responseOutputStream = null;

				responseInputStream = connection.getInputStream();

				final byte[] responseData = readFully(connection, responseInputStream);

				final int responseCode = connection.getResponseCode();
				// an unknown response code leads to another attempt
				if (responseCode != -1) {
					return new Response(responseCode, new String(responseData, "UTF-8"),
						connection.getHeaderFields());
				}
			} catch (final UnknownHostException uhe) {
				// Only plain-http URLs can be rewritten to an address. The new URL is used from
				// the next attempt on, and no error is raised for this one; on the last attempt
				// the loop then ends and null is returned.
				final URL t = resolveDnsUrl(context, u, true);
				if (!t.equals(u)) {
					u = t;
				} else {
					// For https, or when the lookup fails, the URL is unchanged and the failure is
					// handled like any other IOException.
					handleErrorResponse(connection, uhe, i + 1 >= numRetries);
				}
			} catch (final IOException ex) {
				// Earlier attempts log and continue; the last one throws HttpIOException with the
				// error body and status.
				handleErrorResponse(connection, ex, i + 1 >= numRetries);
			} catch (final Throwable ex) {
				throw new HttpIOException(null, ex, 0);
			} finally {
				// Closes whatever the current attempt left open and disconnects its connection
				// before the next attempt or return.
				if (responseInputStream != null) {
					try {
						responseInputStream.close();
					} catch (final IOException ignored) {
					}
				}
				if (responseOutputStream != null) {
					try {
						responseOutputStream.close();
					} catch (final IOException ignored) {
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		// Reached when every attempt ended without a Response and without throwing, for example a
		// -1 status on each attempt or a DNS rewrite on the last.
		return null;
	}

	/**
	 * Reads a whole response body, choosing its strategy from the declared Content-Length: an
	 * empty array for 0, an exact-size read for a positive length, and reading to end of stream
	 * when the length is unknown (-1).
	 */
	public static byte[] readFully(final HttpURLConnection connection,
		final InputStream inputStream) throws IOException {
		final int contentLength = connection.getContentLength();
		if (contentLength == 0) {
			return new byte[0];
		} else if (contentLength > 0) {
			final byte[] buffer = new byte[contentLength];
			int r, l = 0;
			// read may return fewer bytes than asked for, so it loops until the declared length is
			// filled; for length 10, reads of 6 and 4 bytes end the loop with l at 10.
			do {
				r = inputStream.read(buffer, l, contentLength - l);
				// A stream that ends before the declared length raises EOFException instead of
				// returning a partly filled array.
				if (r < 0) {
					throw new EOFException();
				}
			} while ((l += r) < contentLength);

			return buffer;
		} else {
			// Without a length, each chunk of up to 4 KB grows the array by copying, so the cost
			// rises with body size times the number of chunks.
			byte[] buffer = new byte[0];

			final byte[] partial = new byte[4 * 1024];
			int l;
			while ((l = inputStream.read(partial)) >= 0) {
				final byte[] newBuffer = new byte[buffer.length + l];
				System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
				System.arraycopy(partial, 0, newBuffer, buffer.length, l);

				buffer = newBuffer;
			}

			return buffer;
		}
	}

	/**
	 * @return false if the error looks like a temporary network or connection problem, true otherwise
	 */
	public static boolean isTransientError(Throwable cause) {
		// cause ends at the deepest exception in the chain, while parent moves down through
		// HttpIOException layers and stops at the first exception below them. For an
		// HttpIOException wrapping a SocketException that wraps X, parent becomes the
		// SocketException and cause becomes X; with no HttpIOException in the chain, parent stays
		// the argument.
		Throwable parent = cause;
		while (cause.getCause() != null) {
			cause = cause.getCause();
			if (cause instanceof HttpIOException || parent instanceof HttpIOException) {
				parent = cause;
			}
		}
		// The message tests use only parent's message, so text carried only by the root cause is
		// not matched.
		final String message = parent.getMessage();
		// The type checks accept either exception. A ConnectException counts unless its message
		// mentions connection refused, and each message-based group needs a non-null message
		// containing one of the listed fragments.
		if (cause instanceof UnknownHostException
			|| parent instanceof UnknownHostException
			|| cause instanceof InterruptedIOException
			|| parent instanceof InterruptedIOException
			|| cause instanceof InterruptedException
			|| parent instanceof InterruptedException
			|| cause instanceof InterruptedException
			|| cause instanceof SocketTimeoutException
			|| parent instanceof SocketTimeoutException
			|| cause instanceof NoRouteToHostException
			|| parent instanceof NoRouteToHostException
			|| cause instanceof EOFException
			|| parent instanceof EOFException
			|| (message != null
					&& (message.indexOf("ETIMEDOUT") >= 0
							|| message.indexOf("after 15000ms") >= 0)
				)
			|| ((cause instanceof ConnectException || parent instanceof ConnectException)
				&& (message == null || message.indexOf("Connection refused") < 0)
			)
			|| ((cause instanceof FileNotFoundException || parent instanceof FileNotFoundException)
				&& (message != null
					&& (message.indexOf("images.weather-service.example") >= 0
							|| message.indexOf("images2.weather-service.example") >= 0
							|| message.endsWith(".png")
							|| message.indexOf("504 Gateway Time-out") >= 0
							|| message.indexOf("HTTP error 502 server awselb/2.0") >= 0)
				)
			)
			|| ((cause instanceof ProtocolException || parent instanceof ProtocolException)
				&& (message != null
					&& (message.indexOf("HTTP/1.1 401.3 Unauthorized") >= 0
							|| message.indexOf("unexpected end of stream") >= 0)
				)
			)
			|| ((cause instanceof SocketException || parent instanceof SocketException)
				&& (message != null
					&& (
						message.indexOf("Connection reset") >= 0
							|| message.indexOf("Software caused connection abort") >= 0
							|| message.indexOf("Network is unreachable") >= 0
							|| message.indexOf("Connection timed out") >= 0
					)
				)
			)
			|| ((cause instanceof SSLHandshakeException || parent instanceof SSLHandshakeException
				|| cause instanceof SSLException || parent instanceof SSLException)
				&& (message != null
					&& (message.indexOf("Software caused connection abort") >= 0
							|| message.indexOf("Connection reset by peer") >= 0)
				)
			)
		) {
			// false means the failure matched one of the listed network conditions; anything
			// unmatched, such as a plain HttpIOException with no cause and no matching message,
			// returns true.
			return false;
		}
		return true;
	}

	/**
	 * Class defining a response
	 */
	public static class Response {
		/**
		 * HTTP status; from headRequest it can be a 3xx code because redirects are not followed
		 * there.
		 */
		public int statusCode;
		/**
		 * Null for HEAD responses; otherwise the body decoded as UTF-8.
		 */
		public String body;
		/**
		 * The header map from HttpURLConnection, in which the status line appears under a null
		 * key.
		 */
		public Map<String, List<String>> headers;

		public Response(int statusCode, String body, Map<String, List<String>> headers) {
			this.statusCode = statusCode;
			this.body = body;
			this.headers = headers;
		}

		/**
		 * Requires a non-null response; resolveDnsUrl checks for null before calling it.
		 */
		public static String extractBody(final Response response) {
			return response.body;
		}

		public Map<String, List<String>> getHeaders() {
			return headers;
		}

		public String getBody() {
			return body;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}

	/**
	 * A cached address for one host, with expiresAt in absolute epoch milliseconds compared
	 * against System.currentTimeMillis.
	 */
	public static class DnsCacheEntry {
		public String address;
		public long expiresAt;

		public DnsCacheEntry(String address, long expiresAt) {
			this.address = address;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * Pairs an API level with the minimum version code required for it; ordering uses api alone.
	 */
	public static class ApiVersion implements Comparable<ApiVersion> {

		public final int api;
		public final int version;

		public ApiVersion(int api, int version) {
			this.api = api;
			this.version = version;
		}

		/**
		 * Entries with equal api compare as equal whatever their version, and because
		 * Collections.sort is stable they keep their JSON order after the reverse sort.
		 */
		@Override
		public int compareTo(ApiVersion another) {
			if (getApi() > another.getApi()) {
				return 1;
			} else if (getApi() < another.getApi()) {
				return -1;
			} else {
				return 0;
			}
		}

		public int getApi() {
			return api;
		}

		public int getVersion() {
			return version;
		}

	}
}
