package unnamed;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.syrero.rain.core.util.AnalyticsUtil;

import java.util.TreeSet;

/**
 * Events and properties of the newer screens, sent through AnalyticsUtil's tracker. Like it, this
 * sends nothing until the user has opted in ("googleAnalytics" in the global preferences).
 */
public class Analytics {
	public static final String PREFERENCES_OPT_IN = "googleAnalytics";

	private final Context context;

	private Analytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Analytics getInstance(Context context) {
		return new Analytics(context);
	}

	public static Analytics get(Context context) {
		return getInstance(context);
	}

	public static Analytics forContext(Context context) {
		return getInstance(context);
	}

	public boolean isOptedIn() {
		return LocationHelper.getPreferences(context, null).getBoolean(PREFERENCES_OPT_IN, false);
	}

	/**
	 * The event name is the category; the parameters, sorted as "key=value" pairs, the action.
	 */
	public void logEvent(String name, Bundle params) {
		StringBuilder action = new StringBuilder();
		if (params != null) {
			for (String key : new TreeSet<>(params.keySet())) {
				action.append(action.length() > 0 ? ", " : "").append(key).append('=').append(params.get(key));
			}
		}
		AnalyticsUtil.trackEvent(name, action.toString(), isOptedIn(), context);
	}

	public void track(String name, Bundle params) {
		logEvent(name, params);
	}

	public void setProperty(String name, String value) {
		AnalyticsUtil.trackEvent("property", name + "=" + value, isOptedIn(), context);
	}

	public void send(String name, String value) {
		setProperty(name, value);
	}

	public void setCollectionEnabled(boolean enabled) {
		GoogleAnalytics.getInstance(context).setAppOptOut(!enabled);
	}
}
