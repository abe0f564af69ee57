/*
 * Runs the watch extension: it takes intents from the rest of the app, keeps the latest message
 * for each registered host application, and builds the controls and widgets the host asks for. A
 * notification intent stores a NotificationObject per host in the shared static table and then
 * calls controlStartRequest. The host later calls createControlExtension, which reads that entry
 * and ignores it once it is more than five seconds old. A clear intent empties the table and
 * deletes one source's events, and onViewEvent maps source actions to reopening the control or
 * closing notifications.
 */
package de.syrero.rain.core.smartwatch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.PowerManager;
import android.util.Log;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.DisplayInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.HostApplicationInfo;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationAdapter;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.CloseNotis;
import de.syrero.rain.core.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Smart Watch extension service class.
 */
public class SWService extends ExtensionService implements RainAConstants
{

	/**
	 * Actions handled in onStart; senders supply widgetId, when, notiTitle, notiText, vibFactor
	 * and vibPattern extras.
	 */
	public static final String INTENT_ACTION_NOTIFICATION = "de.syrero.rain.notification";
	public static final String INTENT_ACTION_NOTIFICATION_CLEAR = "de.syrero.rain.notification_clear";

	public static final String INTENT_ACTION_START = "com.sonyericsson.extras.liveware.extension.notificationsample.action.start";
	public static final String INTENT_ACTION_STOP = "com.sonyericsson.extras.liveware.extension.notificationsample.action.stop";

	public static final String LOG_TAG = "RainAlarm";

	/**
	 * Host package that hasSmartWatch2 looks for among the registered hosts.
	 */
	public static final String SW2 = "com.sonymobile.smartconnect.smartwatch2";

	/**
	 * Latest message per host package, shared across service instances because it is static; every
	 * access locks the table itself.
	 */
	private static Hashtable notifications = new Hashtable(1);
	/**
	 * Created at most once per service instance, and only when the screen is off and the
	 * background policy allows it. It is passed to each control and released in onDestroy if still
	 * held. Because it is not reference counted, a single release frees it however often it was
	 * acquired.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Get host app package names from registrations
	 *
	 * @return host app package names
	 */
	static protected String[] getHostAppPackageNames(Context context)
	{
		Cursor cursor = null;
		List<String> list = new ArrayList<String>(1);
		try
		{
			String[] projection = null;
			String selection = "extensionId = ?";
			// Only registrations belonging to this extension's id are returned.
			String[] selectionArgs = new String[] { "" + ExtensionUtils.getExtensionId(context) };
			String sortOrder = null;
			cursor = context.getContentResolver().query(Registration.ApiRegistration.URI, projection, selection,
					selectionArgs, sortOrder);
			// Reads hostAppPackageName from every matching row; a null or empty cursor gives an
			// empty array.
			if (cursor != null && cursor.moveToFirst())
			{
				int column = cursor.getColumnIndex("hostAppPackageName");
				list.add(cursor.getString(column));
				while (cursor.moveToNext())
				{
					list.add(cursor.getString(column));
				}
			}

		} catch (SQLException e)
		{
		} catch (SecurityException e)
		{
		} catch (IllegalArgumentException e)
		{
		} finally
		{
			// Query failures are swallowed above, so callers get whatever names were read before
			// the error, possibly none. The cursor is closed on every path.
			if (null != cursor)
			{
				cursor.close();
			}
		}
		return list.toArray(new String[] {});
	}

	public static boolean hasSmartWatch2(Context context)
	{
		// True as soon as any registered host equals SW2; false when the lookup fails or finds
		// nothing.
		boolean sw2 = false;
		String[] hostApps = getHostAppPackageNames(context);

		for (String hostApp : hostApps)
		{
			if (hostApp.equals(SW2))
			{
				sw2 = true;
				break;
			}
		}

		return sw2;
	}

	public static boolean isRegistered(Context context)
	{
		long extensionId = ExtensionUtils.getExtensionId(context);
		// An extension id of -1 is taken to mean the extension has no registration.
		return extensionId != -1;
	}

	private void sendNotification(int widget_id, long notiWhen, String notiTitle, String notiText, int vibFactor,
			int vibPattern)
	{
		SharedPreferences pref = Util.getPreferences(this, -1);

		// The sw2_notification setting (on by default) turns off all watch messages; when it is
		// off, nothing is stored or started.
		if (!pref.getBoolean("sw2_notification", true))
		{
			return;
		}

		// -1 is onStart's default when the intent has no when extra. Using the current time keeps
		// the message inside the five-second window checked in createControlExtension.
		if (notiWhen == -1)
		{
			notiWhen = System.currentTimeMillis();
		}

		String[] hostApps = getHostAppPackageNames(this);
		// Reading an entry does not remove it. It stays until a later message for that host
		// replaces it or the clear intent empties the table, so createControlExtension relies on
		// its timestamp instead.
		for (String hostApp : hostApps)
		{
			synchronized (notifications)
			{
				notifications.put(hostApp, new NotificationObject(
						notiWhen, notiTitle, notiText, vibFactor, vibPattern));
			}

			// Asks the host to start the control; the host then calls createControlExtension,
			// which picks up the entry just stored.
			controlStartRequest(hostApp);
		}
	}

	public static void updateWidgets(Context context)
	{
		if (isRegistered(context))
		{
			String[] hostApps = getHostAppPackageNames(context);

			for (String hostApp : hostApps)
			{
				// One broadcast per registered host, addressed only to this app's own package,
				// with ra_sw_manual set to true.
				Intent updateIntent = new Intent("com.sonyericsson.extras.liveware.extension.util.widget.scheduled.refresh");
				updateIntent.putExtra("extension_key", context.getPackageName());
				updateIntent.putExtra("aha_package_name", hostApp);
				updateIntent.putExtra("ra_sw_manual", true);
				updateIntent.setPackage(context.getPackageName());
				context.sendBroadcast(updateIntent);
			}
		}
	}

	/**
	 * Same refresh as above, also carrying current and previous values as extras. The extra keys
	 * differ from the parameter names: accuracy goes under ra_sw_strength, distance under
	 * ra_sw_proximity, intensity under ra_sw_area and previousState under ra_sw_previousStrength.
	 */
	public static void updateWidgets(Context context, int state, int accuracy, float distance, float intensity,
			int previousState, float previousDistance, float previousIntensity)
	{
		if (isRegistered(context))
		{
			String[] hostApps = getHostAppPackageNames(context);

			for (String hostApp : hostApps)
			{
				Intent updateIntent = new Intent("com.sonyericsson.extras.liveware.extension.util.widget.scheduled.refresh");
				updateIntent.putExtra("extension_key", context.getPackageName());
				updateIntent.putExtra("aha_package_name", hostApp);
				updateIntent.putExtra("ra_sw_manual", true);
				updateIntent.putExtra("ra_sw_state", state);
				updateIntent.putExtra("ra_sw_strength", accuracy);
				updateIntent.putExtra("ra_sw_proximity", distance);
				updateIntent.putExtra("ra_sw_area", intensity);
				updateIntent.putExtra("ra_sw_previousStrength", previousState);
				updateIntent.putExtra("ra_sw_previousProximity", previousDistance);
				updateIntent.putExtra("ra_sw_previousArea", previousIntensity);
				updateIntent.setPackage(context.getPackageName());
				context.sendBroadcast(updateIntent);
			}
		}
	}

	@Override
	public ControlExtension createControlExtension(final String hostAppPackageName)
	{
		final Resources res = getResources();
		final int controlWidth = res.getDimensionPixelSize(R.dimen.smart_watch_control_width);
		final int controlHeight = res.getDimensionPixelSize(R.dimen.smart_watch_control_height);
		final int controlWidth2 = res.getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
		final int controlHeight2 = res.getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
		final int controlWidthHs = res.getDimensionPixelSize(R.dimen.headset_pro_control_width);
		final int controlHeightHs = res.getDimensionPixelSize(R.dimen.headset_pro_control_height);

		// A host with no registration info gets no control: the method falls through to null.
		HostApplicationInfo hostApplicationInfo = RegistrationAdapter.getHostApplication(this, hostAppPackageName);

		if (hostApplicationInfo != null)
		{
			NotificationObject notification;

			synchronized (notifications)
			{
				notification = (NotificationObject) notifications.get(hostAppPackageName);
			}

			// notifications older than five seconds are ignored
			if (notification != null)
			{
				// A message stored at time t is still used if this runs by t+5000 ms; at t+5001 it
				// is dropped and the default control is built instead.
				if (notification.when < System.currentTimeMillis() - 5000)
				{
					notification = null;
				}
			}

			// The first display whose size matches a known control decides the result and the
			// method returns at once; if no display matches, null is returned.
			for (DeviceInfo device : hostApplicationInfo.getDevices())
			{
				for (DisplayInfo display : device.getDisplays())
				{
					if (display.sizeEquals(controlWidth, controlHeight)
							|| display.sizeEquals(controlWidth2, controlHeight2))
					{
						// A wake lock is made only if the screen is off and backgroundPolicy
						// (default on) is set. Once made, it is reused for later controls in this
						// instance. If the screen was on, the field stays null and the check runs
						// again next time.
						if (wakeLock == null)
						{
							SharedPreferences pref = Util
									.getPreferences(this, -1);
							PowerManager pman = ((PowerManager) getSystemService(POWER_SERVICE));
							if (!Util.isScreenOn(pman) && pref.getBoolean("backgroundPolicy", true))
							{
								wakeLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
										getPackageName());
								wakeLock.setReferenceCounted(false);
							}
						}
						if (notification != null)
						{
							// A fresh message is passed to the control with its text and vibration
							// settings.
							return new SWControl(hostAppPackageName, this, wakeLock, -1, display.getWidth(), display
									.getHeight(), notification.line1, notification.line2, notification.vibFactor,
									notification.vibPattern);
						} else
						{
							// Without a licence, the control shows a fixed message with -1 for
							// both vibration values. Displays wider than 128 pixels also get the
							// full hint text appended.
							if (!Util.isPlusAndLicensed(this))
							{
								String message = getString(R.string.main_sw2free);

								if (display.getWidth() > 128)
								{
									message += " " + getString(R.string.sw_fullHint);
								}

								return new SWControl(hostAppPackageName, this, wakeLock, -1, display.getWidth(), display
										.getHeight(), message, null, -1, -1);
							} else
							{
								// Licensed users with no fresh message get the control's default
								// content.
								return new SWControl(hostAppPackageName, this, wakeLock, -1, display.getWidth(), display
										.getHeight());
							}
						}
					} else if (display.sizeEquals(controlWidthHs, controlHeightHs))
					{
						// The headset control receives only the two text lines, null when there is
						// no fresh message; vibration settings are not passed.
						String line1 = null;
						String line2 = null;

						if (notification != null)
						{
							line1 = notification.line1;
							line2 = notification.line2;
						}

						return new SWHSControl(hostAppPackageName, this, wakeLock, -1, display.getWidth(), display
								.getHeight(), line1, line2);
					}
				}
			}
		}
		return null;
	}

	@Override
	public WidgetExtension createWidgetExtension(final String hostAppPackageName)
	{
		// Unlicensed installs get no widget, in line with getRequiredWidgetApiVersion returning 0
		// for them.
		if (!Util.isPlusAndLicensed(this))
		{
			return null;
		}
		final SWWidget ext = new SWWidget(hostAppPackageName, this);
		return ext;
	}

	public void doAction1(int eventId, String hostAppPackageName)
	{
		// In the licensed layout, action 1 reopens the control for the host that sent the event;
		// the event id is not used.
		controlStartRequest(hostAppPackageName);
	}

	public void doAction2(int eventId)
	{
		// Stays -1 when the event row or its friend_key cannot be read, so events are then deleted
		// for source "-1".
		int source_id = -1;

		Cursor cur = null;
		try
		{
			cur = getContentResolver().query(Notification.Event.URI, null, "_id = " + eventId,
					null, null);
			if (cur != null)
			{
				if (cur.moveToFirst())
				{
					// friend_key holds the source id as text and is parsed to an int.
					source_id = Integer.parseInt(cur.getString(cur
							.getColumnIndex("friend_key")));
				}
			}
		} catch (SQLException e)
		{
			Log.e(LOG_TAG, "Failed to query event", e);
		} catch (SecurityException e)
		{
			Log.e(LOG_TAG, "Failed to query event", e);
		} catch (IllegalArgumentException e)
		{
			Log.e(LOG_TAG, "Failed to query event", e);
		} finally
		{
			if (cur != null)
			{
				cur.close();
			}
		}
		// Deletes the watch events for that source, then starts CloseNotis with the same id.
		NotificationUtil.deleteAllEvents(this, source_id + "");

		new CloseNotis(this, source_id).executeParallel();
	}

	@Override
	protected RegistrationInformation getRegistrationInformation()
	{
		return new SWRegistrationInformation(this);
	}

	@Override
	protected boolean keepRunningWhenConnected()
	{
		return false;
	}

	@Override
	protected void onControlError(String hostAppPackageName, int error)
	{
		super.onControlError(hostAppPackageName, error);
		Log.w(LOG_TAG, "onControlError " + hostAppPackageName + " " + error);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases a lock that is still held; a SecurityException on release is ignored so
		// shutdown continues.
		if (wakeLock != null && wakeLock.isHeld())
		{
			try
			{
				wakeLock.release();
			} catch (SecurityException e)
			{
			}
		}
	}

	@Override
	protected void onRefreshRequest()
	{
		// not supported
	}

	@Override
	public void onRegisterResult(boolean result)
	{
		super.onRegisterResult(result);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		try
		{
			// A NoClassDefFoundError from the library call is logged and the intent is dropped; a
			// null intent is also ignored.
			super.onStart(intent, startId);
			if (intent == null)
			{
				return;
			}
		} catch (NoClassDefFoundError e)
		{
			Log.w(LOG_TAG, e);
			return;
		}
		// Each recognised action ends with stopSelfCheck so the service can stop when idle;
		// unrecognised actions do not call it.
		if (INTENT_ACTION_START.equals(intent.getAction()))
		{
			stopSelfCheck(startId);
		} else if (INTENT_ACTION_STOP.equals(intent.getAction()))
		{
			stopSelfCheck(startId);
		} else if (INTENT_ACTION_NOTIFICATION.equals(intent.getAction()))
		{
			if (isRegistered(this))
			{
				// Missing extras default to -1 or null; a missing when becomes the current time in
				// sendNotification.
				sendNotification(intent.getIntExtra("widgetId", -1),
						intent.getLongExtra("when", -1), intent.getStringExtra("notiTitle"),
						intent.getStringExtra("notiText"), intent.getIntExtra("vibFactor", -1), intent
								.getIntExtra("vibPattern", -1));
			}

			stopSelfCheck(startId);
		} else if (INTENT_ACTION_NOTIFICATION_CLEAR.equals(intent.getAction()))
		{
			if (isRegistered(this))
			{
				// The widget id as text matches the extension_specific_id of the source
				// registration, so only that source's events are deleted. The pending-message
				// table is cleared for every host regardless of the id.
				NotificationUtil.deleteAllEvents(this, "" + intent.getIntExtra("widgetId", -1));
			}

			synchronized (notifications)
			{
				notifications.clear();
			}

			stopSelfCheck(startId);
		}
	}

	@Override
	protected void onViewEvent(Intent intent)
	{
		String action = intent.getStringExtra("action");
		int eventId = intent.getIntExtra("event_id", -1);
		boolean pro = Util.isPlusAndLicensed(this);

		// Slot meaning depends on the licence, mirroring SWRegistrationInformation: licensed
		// action_1 reopens the control and action_2 closes, while unlicensed action_1 closes. Any
		// other action does nothing.
		if ("action_1".equals(action) && pro)
		{
			doAction1(eventId, intent.getStringExtra("aha_package_name"));
		} else if ("action_2".equals(action)
				|| ("action_1".equals(action) && !pro))
		{
			doAction2(eventId);
		}
	}
}
