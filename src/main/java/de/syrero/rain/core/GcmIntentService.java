/*
 * Handles push messages that report rain alarm state for a stored location, and renews
 * registrations when the messaging token changes. onMessageReceived records receive times in
 * preferences and splits the id field into a registration id and a location id. When that id
 * matches neither the device's current nor its previous registration, or the location is unknown,
 * it asks the proxy to drop that registration through gcmRemove and stops. Otherwise it parses the
 * current and previous alarm fields, with -1 for any absent one, into two AlarmResult objects and
 * passes them with the radius to RainAlarmScheduler.updateWeatherState. onNewToken requests a new
 * registration for every stored location id.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.CloudRegistration;
import de.syrero.rain.core.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;

import unnamed.HttpClientUtil;
import unnamed.AlarmResult;
import unnamed.RainAlarmScheduler;
import unnamed.GcmRegistry;
import unnamed.AlarmState;
import unnamed.LocationHelper;
import unnamed.AppConstants;
import unnamed.ErrorHandler;
import unnamed.AlarmScheduler;
import unnamed.GcmStatus;

/**
 * This service receives messages from GCM and runs the alarm check for the addressed location.
 */
public class GcmIntentService extends FirebaseMessagingService implements AppConstants {
	public static final String GCM_WIDGET_ONLY = "widgetOnly";

	/**
	 * Keys of the message data map read by onMessageReceived; these describe the current alarm and
	 * feed the first AlarmResult.
	 */
	public static final String GCM_ID = "id";
	public static final String GCM_RADIUS = "radius";
	public static final String GCM_MESSAGE = "message";
	public static final String GCM_PROXIMITY = "proximity";
	public static final String GCM_STATE = "state";
	public static final String GCM_INTENSITY = "intensity";
	public static final String GCM_AREA = "area";
	public static final String GCM_TIME = "time";

	/**
	 * Keys for the alarm state before the current one, read into the second AlarmResult given to
	 * RainAlarmScheduler.
	 */
	public static final String GCM_PREVIOUS_PROXIMITY = "previousProximity";
	public static final String GCM_PREVIOUS_STATE = "previousState";
	public static final String GCM_PREVIOUS_INTENSITY = "previousIntensity";
	public static final String GCM_PREVIOUS_AREA = "previousArea";
	public static final String GCM_PREVIOUS_TIME = "previousTime";

	@Deprecated
	public static final String GCM_OOO = "ooo";

	/**
	 * Location part of a message id that maps back to a null location id; string concatenation of
	 * a null locationId in gcmRemove produces the same text.
	 */
	private static final String NULL = "null";

	/**
	 * Posts a form body asking the proxy to drop the pair of oldRegId and locationId, and returns
	 * true only for an HTTP 200 reply. A null or empty oldRegId sends nothing and returns false,
	 * and a null response also gives false.
	 */
	public static boolean gcmRemove(final Context c, final String locationId, String oldRegId) {
		if (oldRegId != null && oldRegId.length() != 0) {
			final StringBuilder url = new StringBuilder(256);

			// Builds the same composite form that onMessageReceived splits at its last underscore,
			// e.g. "ab" and "7" become "ab_7".
			oldRegId += '_' + locationId;

			try {
				// m is sent as 0, and backoff comes from AlarmScheduler.getBackoff with a null
				// second argument; the id is URL-encoded so its characters survive the form body.
				url.append("id=").append(URLEncoder.encode(oldRegId, "UTF-8")).append("&m=").append(Integer.toString(
						0)).append("&backoff=").append(AlarmScheduler.getBackoff(c, null));

				final HttpClientUtil.Response response = HttpClientUtil.postSafe(
						"https://app.example/proxy/android", c, url,
						c.getPackageName(), Utils.getUserAgent(c));

				return response != null && response.getStatusCode() == 200;
			} catch (final UnsupportedEncodingException e) {
				// The encoding error is reported and the method falls through to return false.
				ErrorHandler.report(e);
			}
		}
		return false;
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();

		Log.w("RainAlarm", "Deleted messages on server.");

	}

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		if (remoteMessage != null) {
			final Map<String, String> data = remoteMessage.getData();
			if (data != null && data.size() > 0) {
				String currentId = null;
				String messageRegistrationId = null;

				int currentIntensity = -1;
				int currentState = -1;
				double currentProximity = -1;

				final SharedPreferences prefs = LocationHelper.getPreferences(this, null);

				final Calendar now = Calendar.getInstance();

				final SharedPreferences.Editor ed = prefs.edit();

				// The last-received time is written on every data message, while the
				// first-received time is set only when absent; apply writes both in one
				// asynchronous commit.
				ed.putLong("gcm_lastReceived", now.getTimeInMillis());
				if (!prefs.contains("gcm_firstReceived")) {
					ed.putLong("gcm_firstReceived", now.getTimeInMillis());
				}

				ed.apply();

				String id = data.get(GCM_ID);

				// The split is at the last underscore, so the registration id may contain
				// underscores but the location id must not. For example, "ab_c_7" gives registration id
				// "ab_c" and location "7". A null id or one without '_' throws here.
				final int uIndex = id.lastIndexOf('_');

				messageRegistrationId = id.substring(0, uIndex);

				currentId = id.substring(messageRegistrationId.length() + 1);
				if (currentId.equals(NULL)) {
					currentId = null;
				}

				final GcmStatus ci = CloudRegistration.getInstance(this);
				final String registrationId = ci.getRegistrationId();
				final String previousRegistrationId = ci.getPreviousRegistrationId();

				// unknown registration or location: remove it at the proxy
				if ((registrationId == null || messageRegistrationId.length() > 0 && !registrationId.equals(messageRegistrationId))
						&& (previousRegistrationId == null ||
						messageRegistrationId.length() > 0 && !previousRegistrationId.equals(messageRegistrationId))
						|| !LocationHelper.locationIdExists(this, currentId)) {
					// An empty registration part is removed under the device's current id; when
					// that is null, the previous id is used, and with neither nothing is sent.
					final String toUnregister = messageRegistrationId.length() == 0 ? registrationId : messageRegistrationId;
					if (toUnregister != null) {
						gcmRemove(this, currentId, toUnregister);
					} else if (previousRegistrationId != null) {
						gcmRemove(this, currentId, previousRegistrationId);
					}

					return;
				}

				// Even a matching message is ignored when GcmRegistry does not accept the
				// registration for this location.
				if (!GcmRegistry.isRegistrationValid(this, currentId, registrationId)) {
					return;
				}

				// Without a radius field the location's display radius is used.
				final double radius = data.containsKey(GCM_RADIUS) ? Double.parseDouble(data.get(GCM_RADIUS)) :
						LocationUtil.getDisplayRadius(this, currentId);

				// Each alarm field falls back to -1 when absent; a present value that is not a
				// number makes the parse call throw NumberFormatException.
				currentState = data.containsKey(GCM_STATE) ? Integer.parseInt(data.get(GCM_STATE)) : -1;

				currentProximity = data.containsKey(GCM_PROXIMITY) ? Double.parseDouble(data.get(GCM_PROXIMITY)) :
						-1;

				currentIntensity = data.containsKey(GCM_INTENSITY) ?
						Integer.parseInt(data.get(GCM_INTENSITY)) : -1;

				double currentArea = data.containsKey(GCM_AREA) ? Double.parseDouble(data.get(GCM_AREA)) : -1;

				long currentTime = data.containsKey(GCM_TIME) ? Long.parseLong(data.get(GCM_TIME)) : -1;

				int previousState = data.containsKey(GCM_PREVIOUS_STATE) ?
						Integer.parseInt(data.get(GCM_PREVIOUS_STATE)) : -1;
				double previousProximity = data.containsKey(GCM_PREVIOUS_PROXIMITY) ?
						Double.parseDouble(data.get(GCM_PREVIOUS_PROXIMITY)) : -1;

				final int previousIntensity = data.containsKey(GCM_PREVIOUS_INTENSITY) ?
						Integer.parseInt(data.get(GCM_PREVIOUS_INTENSITY))
						: -1;

				double previousArea = data.containsKey(GCM_PREVIOUS_AREA) ?
						Double.parseDouble(data.get(GCM_PREVIOUS_AREA)) : -1;

				long previousTime = data.containsKey(GCM_PREVIOUS_TIME) ?
						Long.parseLong(data.get(GCM_PREVIOUS_TIME)) :
						-1;

				// Boolean.parseBoolean yields true only for "true" in any letter case, so any
				// other value means false.
				final boolean widgetOnly = data.containsKey(GCM_WIDGET_ONLY) ?
						Boolean.parseBoolean(data.get(GCM_WIDGET_ONLY)) : false;

				String message = data.get(GCM_MESSAGE);

				// Proximity and area are narrowed from double to float for AlarmResult.
				final AlarmResult alarmResult = new AlarmResult(currentState, currentIntensity, (float) currentProximity,
						(float) currentArea,
						currentTime,
						widgetOnly);
				if (message != null) {
					alarmResult.setMessage(message);
				}

				// The previous result uses the five-argument constructor, so it carries no widget
				// flag and no message.
				final AlarmResult lastAlarmResult = new AlarmResult(previousState, previousIntensity, (float)
						previousProximity,
						(float) previousArea, previousTime);

				final RainAlarmScheduler ras = new RainAlarmScheduler(this, currentId,
						(float) radius, alarmResult,
						lastAlarmResult);
				ras.updateWeatherState();
			}

			// A notification payload is only logged, and it is checked even when the data map was
			// empty.
			if (remoteMessage.getNotification() != null) {
				Log.d("RainAlarm", "Message Notification Body: " + remoteMessage.getNotification().getBody());
			}
		}
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		// A token change calls AlarmState.requestRegistration once for each stored location id,
		// passing a fixed string as the third argument.
		for (final String locId : LocationHelper.getLocationIds(this)) {
			AlarmState.requestRegistration(this,
					locId, "GcmInstanceIDService");
		}
	}
}
