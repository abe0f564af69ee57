/*
 * Registers this device's locations and alarm settings with a weather proxy server and turns the
 * server's replies into status codes and stored alarm readings. buildParams makes the form-encoded
 * request body from per-location preferences and stored alarms. sendLocation adds coordinates and
 * a backoff value, posts the body and, on a 200 reply, saves the new readings next to the previous
 * ones. sendParams posts the body without coordinates, and fetchStatus asks for the registration
 * status, which parseStatus decodes. getResendDelay uses the distance moved to decide when to
 * resend, and getInstance lazily creates one shared instance.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.syrero.android.core.util.HttpIOException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.TimeZone;

import unnamed.AlarmResult;
import unnamed.AlarmScheduler;
import unnamed.AlarmState;
import unnamed.AppConstants;
import unnamed.DayOfWeek;
import unnamed.DebugLog;
import unnamed.ErrorHandler;
import unnamed.ErrorReporter;
import unnamed.GcmStatus;
import unnamed.GeoMath;
import unnamed.HttpClientUtil;
import unnamed.LocationHelper;

public class CloudRegistration extends GcmStatus implements AppConstants {

	public static CloudRegistration instance;

	public CloudRegistration(Context context) {
		super(context);
	}

	/**
	 * The class lock makes concurrent first calls create only one instance; once it exists, the
	 * context passed to later calls is ignored.
	 */
	public static CloudRegistration getInstance(Context context) {
		synchronized (CloudRegistration.class) {
			if (instance == null) {
				instance = new CloudRegistration(context);
			}
			return instance;
		}
	}

	/**
	 * Accepts only "0", "1" or "2" after trimming, so " 1 " passes while null, "3" and "01" fail.
	 */
	public final boolean isValidStatus(String status) {
		if (status == null)
			return false;

		status = status.trim();

		if (status.equals(Integer.toString(0))
				|| status.equals(Integer.toString(1))
				|| status.equals(Integer.toString(2))) {
			return true;
		}

		return false;
	}

	/**
	 * A body that is a bare digit is parsed directly; otherwise AlarmResult is asked for a status
	 * field. When neither gives a value, noError chooses between returning -1 and logging then
	 * returning 0.
	 */
	public final int parseStatus(String data, boolean noError) throws IOException {

		if (data == null || data.trim().length() == 0) {
			if (noError)
				return -1;

			DebugLog.log("missing registration status");
			return 0;
		}

		data = data.trim();

		if (isValidStatus(data)) {
			return Integer.parseInt(data);
		}

		Integer status = new AlarmResult(data).getStatus();

		if (status != null) {
			return status.intValue();
		}

		if (noError)
			return -1;

		DebugLog.log("missing registration status");
		return 0;

	}

	/**
	 * A null regId returns -1 before any request is made. The id sent is regId and locationId
	 * joined by an underscore, e.g. "abc_home", and an encoding failure returns 0.
	 */
	public int fetchStatus(String locationId, String regId) throws HttpIOException {
		if (regId == null)
			return -1;

		StringBuilder params = new StringBuilder();
		try {
			params.append("method=status").append("&id=")
			.append(URLEncoder.encode(regId + "_" + locationId, "UTF-8"))
			.append("&backoff=").append(AlarmScheduler.getBackoff(context, null));
		} catch (UnsupportedEncodingException e) {
			ErrorHandler.handle(e);
			return 0;
		}

		HttpClientUtil.Response response = HttpClientUtil.postWithRetries(
				"https://app.forecast.example/WeatherProxy/android", context, params,
				context.getPackageName(), Utils.getRequestOptions(context), 0);

		// -2 stands for no response at all
		int code = response == null ? -2 : response.getStatusCode();

		// Every code other than 200 throws, including -2 for no response, and the code travels in
		// the exception.
		if (code != 200)
			throw new HttpIOException("not ok " + code, null, code);

		try {

			// noError is true, so a body with no readable status yields -1 rather than 0.
			return parseStatus(response.getBody(), true);

		} catch (IOException e) {

			throw new HttpIOException("invalid registration status", e, code);

		}
	}

	@Override
	public boolean isIdle() {

		boolean reset = true;

		for (String name : LocationHelper.getLocationIds(context)) {

			if (reset)
				reset = AlarmState.getState(context, name) == 0;

			if (!reset)
				break;
		}

		return reset;
	}

	@Override
	public int getResendDelay(boolean fg, int maxSecs, double[] locationCurrent,
			double[] locationLast, StringBuilder info) {
		// The radius is multiplied by 1000 so it can be compared with distanceInM, and the default
		// radius is used when the maximum is not positive.
		double r = LocationUtil.getMaxRadius(context, null) * 1000F;
		if (r <= 0) r = Utils.getDefaultRadius(context) * 1000F;

		double distanceInM = GeoMath.distanceBetween(locationCurrent, locationLast) * 1000;

		// A zero or negative distance is reported as an error and answered with a delay of 1.
		if (distanceInM <= 0) {
			ErrorReporter.getInstance().report(
					new IllegalStateException("distanceInM <= 0 " + distanceInM));
			info.append("distance <= 0 ").append(distanceInM);
			return 1;
		} else {
			double f;

			if (fg) {
				f = .01;
				info.append("foreground && ");
			} else {
				f = .05;
				info.append("!foreground && ");
			}

			// The threshold is 1% of the radius in the foreground and 5% in the background; a
			// smaller move returns -1.
			double f2 = f * r;
			if (distanceInM < f2) {
				info.append("distance small ").append(distanceInM);
				return -1;
			} else {
				info.append("distance big ").append(distanceInM);
				// the further the device has moved, the shorter the delay
				int result = (int) Math.round(maxSecs - distanceInM * maxSecs / (f2 * 5));
				if (result < 1)
					result = 1;
				else if (result > maxSecs)
					result = maxSecs;
				return result;
			}
		}
	}

	@Override
	public StringBuilder buildParams(String locationId, String regId,
			String pregId, int mode) {

		// Mode 0 sends only id, mode and the optional oid and until; any other mode also sends a
		// summary of all enabled alarms.
		StringBuilder params = new StringBuilder();

		SharedPreferences prefs = LocationHelper.getPreferences(context, null);

		if (locationId != null) {
			prefs = LocationHelper.getPreferences(context, locationId);
		}

		String id = regId + "_" + locationId;

		String oid = null;

		// oid carries the previous registration id joined to locationId, and it is set only when
		// that id differs from regId or regId is null.
		if (pregId != null && (regId == null || !regId.equals(pregId))) {
			oid = new StringBuilder(pregId).append("_").append(locationId)
					.toString();
		}

		if (mode == 0) {
			try {
				params.append("id=").append(URLEncoder.encode(id, "UTF-8"))
						.append("&m=").append(Integer.toString(mode));

				if (oid != null)
					params.append("&oid=").append(
							URLEncoder.encode(oid, "UTF-8"));

				// The default of -1 means nothing is stored, and until is then left out.
				long disableUntil = prefs.getLong("alarmsDisabledTime", -1);

				if (disableUntil != -1)
					params.append("&until=").append(
							Long.toString(disableUntil));
			} catch (UnsupportedEncodingException e) {
				ErrorHandler.handle(e);
				return null;
			}
		} else {

			long disableUntil = -1;

			// With alarms on, until carries alarmsEnabledTime, otherwise alarmsDisabledTime.
			if (prefs.getBoolean("alarm", true))
				disableUntil = prefs.getLong("alarmsEnabledTime", -1);
			else
				disableUntil = prefs.getLong("alarmsDisabledTime", -1);

			// The stored value is multiplied by 5, so the default of 6 sends 30.
			int interval = prefs.getInt("interval", 6) * 5;

			int sectorFrom = prefs.getInt("sectorFrom", 0);
			int sectorTo = prefs.getInt("sectorTo", 0);

			boolean[] dowsSelected = new boolean[7];
			Arrays.fill(dowsSelected, false);
			AlarmDatabase.Alarm[] alarms = new AlarmDatabase(context, locationId).getAlarms();

		int tsFrom = -1;
		int tsTo = -1;

		int iFrom = -1;

		double aFrom = -1;

		int times = 1;

		float radius = 0;

		// Enabled alarms are merged: earliest start, latest end, lowest intensityFrom and
		// areaFrom, largest radius, and the union of their days.
		for (AlarmDatabase.Alarm alarm : alarms) {
			if (alarm.enabled) {
				// An alarm whose start equals its end sets both bounds to 0, and since equal
				// bounds fail this test, later alarms no longer widen the window.
				if (tsFrom == -1 || tsTo == -1 || tsFrom != tsTo) {
					if (alarm.start == alarm.end) {
						tsFrom = 0;
						tsTo = 0;
					} else {
						int as = alarm.start;
						int ae = alarm.end;

						// An end before the start wraps past midnight, so start 1320 and end 120
						// become 1320 to 1560.
						if (ae < as)
							ae = ae + 24 * 60;

						if (tsFrom == -1 || as < tsFrom)
							tsFrom = as;
						if (tsTo == -1 || ae > tsTo)
							tsTo = ae;
					}
				}

				int is = alarm.intensityFrom;
				if (iFrom == -1 || is < iFrom)
					iFrom = is;

				double af = alarm.areaFrom;
				if (aFrom == -1 || af < aFrom)
					aFrom = af;

				float r = alarm.radius;
				if (r > radius)
					radius = r;

				boolean[] dows = DayOfWeek.parseDays(alarm.days);

				for (int i = 0; i < 7; i++) {
					dowsSelected[i] = dowsSelected[i] || dows[i];
				}
			}
		}

		float minR = Utils.getMinRadius(context);
		float maxR = Utils.getMaxRadius(context);

		// The radius is clamped to the minimum and maximum; with no enabled alarm it stays 0 and
		// becomes the minimum.
		if (radius < minR)
			radius = minR;
		else if (radius > maxR)
			radius = maxR;

		// Equal bounds, including -1 and -1 when no alarm is enabled, are sent as 0 to 0; an end
		// past midnight is folded back, so 1560 becomes 120.
		if (tsFrom == tsTo) {
			tsFrom = 0;
			tsTo = 0;
		} else if (tsTo >= 24 * 60)
				tsTo = tsTo - 24 * 60;

			if (iFrom == -1) {
				iFrom = 0;
			}

			if (aFrom == -1) {
				aFrom = 0;
			}

			int dow = DayOfWeek.toMask(dowsSelected);

			try {
				params.append("id=").append(URLEncoder.encode(id, "UTF-8"))
						.append("&m=").append(Integer.toString(mode))
						.append("&times=").append(Integer.toString(times))
						.append("&start=").append(Integer.toString(tsFrom))
						.append("&end=").append(Integer.toString(tsTo))
						.append("&dows=").append(Integer.toString(dow));

				params.append("&interval=").append(
						Integer.toString(interval));

				params.append("&radius=").append(Float.toString(radius));

				params.append("&iF=").append(Integer.toString(iFrom));

				params.append("&iT=").append(
						Integer.toString(100));

				params.append("&aF=")
						.append(Double.toString(aFrom));

				params.append("&aT=").append(
						Double.toString(100.0));

				// The default time zone id is URL-encoded because ids such as "America/New_York"
				// contain a slash.
				params.append(
						"&timezone="
								+ URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8"))
						.append("&i12=" + true);

				if (oid != null)
					params.append("&oid=")
							.append(URLEncoder.encode(oid, "UTF-8"));

				if (disableUntil != -1)
					params.append("&until=").append(
							Long.toString(disableUntil));

				// Sector bounds are sent only when they differ, so the stored defaults of 0 and 0
				// leave them out.
				if (sectorFrom != sectorTo)
					params.append("&sF=").append(Integer.toString(sectorFrom))
							.append("&sT=").append(Integer.toString(sectorTo));

			} catch (UnsupportedEncodingException e) {
				ErrorHandler.handle(e);
				return null;
			}
		}
		return params;
	}

	@Override
	public String getPreviousRegIdKey() {
		return "regId_previous";
	}

	@Override
	public String getRegIdKey() {
		return "regId";
	}

	@Override
	public int sendLocation(String locationId, double lon, double lat,
			StringBuilder params, boolean verify) throws HttpIOException {

		// gcm_lastSending goes to the preferences fetched with a null id and is written before the
		// request, so failed attempts are recorded too.
		SharedPreferences prefs = LocationHelper.getPreferences(context, null);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putLong("gcm_lastSending", System.currentTimeMillis());
		prefsEdit.apply();

		if (locationId != null) {
			prefs = LocationHelper.getPreferences(context, locationId);
		}

		String pStr = params.toString();

		// A copy is extended so the caller's builder is left unchanged, and pStr, without verify,
		// lat, lon or backoff, is what onLocationSent receives.
		params = new StringBuilder(pStr);

		if (verify) {
			params.append("&verify=1");
		}

		params.append("&lat=").append(Double.toString(lat)).append("&lon=")
				.append(Double.toString(lon)).append("&backoff=")
				.append(AlarmScheduler.getBackoff(context, null));

		HttpClientUtil.Response response = HttpClientUtil.postWithRetries(
				"https://app.forecast.example/WeatherProxy/android", context, params, context.getPackageName(),
				Utils.getRequestOptions(context), 0);

		int code = response == null ? -2 : response.getStatusCode();

		if (code == 200) {
			// With a null locationId the earlier editor of the null-id preferences is reused;
			// otherwise an editor for the location's preferences is opened.
			if (locationId != null) {
				prefsEdit = prefs.edit();
			}

			try {
				final String resp = response.getBody();
				if (verify) {
					// With verify, a decoded status is stored through setRegistrationStatus unless
					// it is -1.
					int status = parseStatus(resp, true);

					if (status != -1)
						setRegistrationStatus(status);
				}

				// A bare status body holds no alarm data; otherwise each reading's old value is
				// copied to its "Before" key before the new value is written.
				if (!isValidStatus(resp)) {
					AlarmResult result = new AlarmResult(resp);

					prefsEdit.putInt("stateBefore",
							prefs.getInt("state", 0));

					prefsEdit.putInt("state", result.getState());

					prefsEdit.putInt("strengthBefore",
							prefs.getInt("strength", 0));

					prefsEdit.putInt("strength", result.getStrength());

					prefsEdit.putFloat("proximityBeforeNew",
							prefs.getFloat("proximityNew", 0));

					prefsEdit.putFloat("proximityNew", result.getProximity());

					prefsEdit.putFloat("areaBeforeNew",
							prefs.getFloat("areaNew", 0));

					prefsEdit.putFloat("areaNew", result.getArea());
					prefsEdit.putLong("timeBefore", prefs.getLong("time", 0));

					prefsEdit.putLong("time", System.currentTimeMillis());

					prefsEdit.putString("serverMessage", result.getMessage());

					prefsEdit.apply();
				}
			} catch (IOException e) {
				throw new HttpIOException("invalid location response", e, code);
			}
			// This runs for every 200 response whose body was read successfully.
			onLocationSent(locationId, pStr, lon, lat);
		}
		// Codes other than 200, and -2 for no response, are returned here rather than thrown as in
		// fetchStatus.
		return code;
	}

	@Override
	public boolean sendParams(String locationId, StringBuilder params) {
		String pStr = params.toString();

		StringBuilder p = new StringBuilder(pStr).append("&backoff=")
				.append(AlarmScheduler.getBackoff(context, null));

		HttpClientUtil.Response response = HttpClientUtil.postSafeWithRetries(
				"https://app.forecast.example/WeatherProxy/android", context, p, context.getPackageName(),
				Utils.getRequestOptions(context), 0);

		// Only a 200 reply counts as success, and only then is onParamsSent called with the body
		// as it was before the backoff was added.
		boolean success = response != null && response.getStatusCode() == 200;

		if (success) {
			onParamsSent(locationId, pStr);
		}
		return success;
	}
}
