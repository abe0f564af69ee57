package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import de.syrero.android.core.util.HttpIOException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class NetUtils {

	/**
	 * Locale.US keeps the English day and month names that HTTP Date headers use, whatever the
	 * device locale. SimpleDateFormat keeps parse state, so this shared instance must not be used
	 * from two threads at once.
	 */
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	public static boolean isNotificationsEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	@NonNull
	public static StringBuilder buildDescription(@NonNull DiagnosisTask msg) {
		StringBuilder desc = new StringBuilder();
		desc.append(msg.result.success);
		if (msg.result.entries != null) {
			for (DiagnosisEntry item : msg.result.entries) {
				if (item instanceof ErrorInfo) {
					ErrorInfo aItem = (ErrorInfo) item;
					desc.append("\n\t");
					desc.append(aItem.key);
					desc.append(", ");
					desc.append(aItem.message);
					if (aItem.detail != null) {
						desc.append(", ");
						desc.append(aItem.detail);
					}
					if (aItem.action != null) {
						desc.append(", action");
					}
					if (aItem.cause != null) {
						desc.append(", ");
						desc.append(TextFormatter.format(aItem.cause));
					}
				} else {
					String text = item.message;
					if (text != null && text.length() > 0) {
						desc.append("\n\t");
						desc.append(item.message);
					}
				}
			}
		}
		return desc;
	}

	/**
	 * Pings the image server.
	 *
	 * @return true if the http request returns 200
	 * @throws IOException when the request fails or returns any other code
	 */
	public static boolean pingImageServer(String imageServer) throws IOException {
		try {
			URL url = new URL(imageServer);
			HttpClientUtil.Response result = HttpClientUtil.headRequest(url, null, true);
			if (result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK) {
				return true;
			}
			// -1 stands for a missing result.
			int status = result != null ? result.getStatusCode() : -1;
			throw new HttpIOException("Code " + status, null, status);
		} catch (Exception e) {
			Log.w("AppCore", "Could not ping image server", e);
			if (e instanceof IOException) throw (IOException) e;
			throw new IOException(e);
		}
	}

	/**
	 * Pings the server over SSL.
	 *
	 * @return true if the http request returns 200
	 * @throws IOException when the request fails or returns any other code
	 */
	public static boolean pingSslServer(String sslServer) throws IOException {
		try {
			URL url = new URL(sslServer);
			HttpClientUtil.Response result = HttpClientUtil.headRequest(url, null, true);
			if (result != null && result.getStatusCode() == HttpURLConnection.HTTP_OK) {
				return true;
			}
			int status = result != null ? result.getStatusCode() : -1;
			throw new HttpIOException("Code " + status, null, status);
		} catch (Exception e) {
			Log.w("AppCore", "Could not ssl ping server", e);
			if (e instanceof IOException) throw (IOException) e;
			throw new IOException(e);
		}
	}

	/**
	 * Pings the server and checks whether the device time is within 15 minutes of the
	 * server's Date header. Network and parse errors do not cause a false result, they are only logged.
	 *
	 * @return false only if the server returns 200 and its time differs by more than 15 minutes
	 */
	public static boolean isServerTimeInSync(String sslServer) {
		try {
			URL url = new URL(sslServer);
			HttpClientUtil.Response result = HttpClientUtil.headRequest(url, null, true);
			// Non-200 answers and a missing Date header count as in sync.
			if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
				List<String> dateHeaders = result.getHeaders().get("Date");
				if (dateHeaders != null) {
					// Only the first Date header is compared.
					String dateHeader = dateHeaders.get(0);
					if (dateHeader != null && Math.abs(
							dateFormat.parse(dateHeader).getTime() - System.currentTimeMillis())
							> 15 * 60 * 1000) {
						return false;
					}
				}
			}
		} catch (IOException e) {
			Log.w("AppCore", "Could not ping server", e);
		} catch (ParseException e) {
			Log.w("AppCore", "Could not parse server date", e);
		}
		return true;
	}
}
