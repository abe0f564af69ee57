/*
 * Describes this extension to the host application: the API versions it needs, the display and
 * widget sizes it accepts, and the ContentValues it registers for itself and for each notification
 * source. The extension-wide values come from getExtensionRegistrationConfiguration.
 * getSourceRegistrationConfigurations builds one source entry per widget id, or a single entry for
 * id -1, through getSourceRegistrationConfiguration. Several answers depend on
 * Util.isPlusAndLicensed, so a licensed install also gets a widget API, a 128x110 widget size and
 * an extra source action.
 */
package de.syrero.rain.core.smartwatch;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration helper class for the connection with the host application.
 */
public class SWRegistrationInformation extends RegistrationInformation
{

	/**
	 * Used for every resource, preference and package-name lookup; the constructor rejects null,
	 * so later methods use it without checks.
	 */
	final Context mContext;

	protected SWRegistrationInformation(final Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context == null");
		}
		mContext = context;
	}

	@Override
	public boolean controlInterceptsBackButton()
	{
		// Returning true asks the host to pass the back button to the control instead of handling
		// it itself.
		return true;
	}

	@Override
	public ContentValues getExtensionRegistrationConfiguration()
	{
		String iconHostApp = ExtensionUtils.getUriString(mContext, Util.getAppIcon(mContext));
		String configurationText = mContext.getString(R.string.settings);

		String extensionName = mContext.getString(Util.getAppName(mContext));
		ContentValues values = new ContentValues();
		// The host opens SWPreferenceActivity as this extension's settings screen and labels it
		// with the app's settings string.
		values.put("configurationActivity", SWPreferenceActivity.class.getName());
		values.put("configurationText", configurationText);
		values.put("extensionIconUri",
				ExtensionUtils.getUriString(mContext, R.drawable.sw_launcher));
		values.put("extensionIconUriBlackWhite",
				ExtensionUtils.getUriString(mContext, R.drawable.sw_launcher_bw));
		values.put("extension_key", mContext.getPackageName());
		values.put("iconLargeUri", iconHostApp);
		values.put("name", extensionName);
		// Reuses the value from getRequiredNotificationApiVersion (0), so the registration and
		// that method cannot disagree.
		values.put("notificationApiVersion", getRequiredNotificationApiVersion());
		values.put("packageName", mContext.getPackageName());
		values.put("extension48PxIconUri",
				ExtensionUtils.getUriString(mContext, R.drawable.sw_launcher48));
		values.put("launchMode", 0);

		return values;
	}

	@Override
	public int getRequiredControlApiVersion()
	{
		return 1;
	}

	@Override
	public int getRequiredNotificationApiVersion()
	{
		return 0;
	}

	@Override
	public int getRequiredSensorApiVersion()
	{
		return 0;
	}

	@Override
	public int getRequiredWidgetApiVersion()
	{
		// The widget API is requested only when licensed, which matches
		// SWService.createWidgetExtension also returning null for unlicensed users.
		return Util.isPlusAndLicensed(mContext) ? 1 : 0;
	}

	/**
	 * Returns the source registration configuration.
	 *
	 * @return a {@code ContentValues}.
	 */
	public ContentValues getSourceRegistrationConfiguration(final int widget_id)
	{
		String iconUri1 = ExtensionUtils.getUriString(mContext, R.drawable.sw_launcher1);
		String iconUri2 = ExtensionUtils.getUriString(mContext, R.drawable.sw_launcher2);
		String iconUri3 = ExtensionUtils.getUriString(mContext, R.drawable.sw_launcher3);
		String icon1 = ExtensionUtils.getUriString(mContext, R.drawable.ic_menu_mapmode);
		String icon2 = ExtensionUtils.getUriString(mContext, R.drawable.ic_menu_close_clear_cancel);
		String extensionName = mContext.getString(Util.getAppName(mContext));

		// Each widget id has its own preferences, so each source entry can have a different
		// enabled state. Id -1 is the set that is also read for the global instances flag.
		SharedPreferences pref = Util.getPreferences(mContext, widget_id);
		long alarmsEnabledTime = pref.getLong("alarmsEnabledTime", Long.MAX_VALUE);
		long alarmsDisabledTime = pref.getLong("alarmsDisabledTime", Long.MAX_VALUE);
		long time = System.currentTimeMillis();

		// && binds tighter than ||, so the source is enabled when the alarm flag is on and
		// alarmsEnabledTime has not passed, or whenever alarmsDisabledTime is already past. With
		// both times left at Long.MAX_VALUE the result is just the alarm flag. With alarm false
		// but alarmsDisabledTime one minute ago, it is still true.
		boolean enabled = pref.getBoolean("alarm", true) && alarmsEnabledTime >= time || alarmsDisabledTime < time;

		ContentValues values = new ContentValues();

		// Licensed users get a map action in slot 1 and close in slot 2; others get only close, in
		// slot 1. SWService.onViewEvent decodes the slots with the same licence test, so the two
		// must change together.
		if (Util.isPlusAndLicensed(mContext))
		{
			values.put("action_1", mContext.getString(R.string.help_map));
			values.put("action_icon_1", icon1);
			values.put("action_2", mContext.getString(R.string.main_howto_close));
			values.put("action_icon_2", icon2);
			values.put("action_3", (String) null);
		} else
		{
			values.put("action_1", mContext.getString(R.string.main_howto_close));
			values.put("action_icon_1", icon2);
			values.put("action_2", (String) null);
			values.put("action_3", (String) null);
		}
		values.put("enabled", enabled);
		values.put("iconUri1", iconUri1);
		values.put("iconUri2", iconUri2);
		values.put("iconUriBlackWhite", iconUri3);
		values.put("updateTime", System.currentTimeMillis());
		values.put("name", extensionName);
		// The widget id as text is the source's key; SWService clears a source's events with the
		// same string form of the id.
		values.put("extension_specific_id", widget_id + "");
		values.put("packageName", mContext.getPackageName());
		values.put("textToSpeech", extensionName);
		values.put("color", Color.rgb(7, 64, 175));

		return values;
	}

	@Override
	public ContentValues[] getSourceRegistrationConfigurations()
	{
		int[] ids;

		// With the instances flag on, one source is registered per app widget id from WidgetUtil,
		// and an empty id list registers no sources. Otherwise a single source with id -1 stands
		// for the whole app.
		if (Util.getPreferences(mContext, -1).getBoolean("instances", false))
		{
			ids = WidgetUtil.getWidgetIdsApp(mContext);
		} else
		{
			ids = new int[] { -1 };
		}

		List<ContentValues> list = new ArrayList<ContentValues>();
		for (int id : ids)
		{
			list.add(getSourceRegistrationConfiguration(id));
		}
		return list.toArray(new ContentValues[list.size()]);
	}

	@Override
	public int getTargetControlApiVersion()
	{
		return 2;
	}

	@Override
	public boolean isDisplaySizeSupported(final Context context, final int width, final int height)
	{
		Resources res = context.getResources();
		// Accepts exactly three width and height pairs read from dimension resources, the same
		// pairs SWService.createControlExtension chooses its control classes by; any other size is
		// rejected.
		return width == res.getDimensionPixelSize(R.dimen.smart_watch_control_width)
				&& height == res.getDimensionPixelSize(R.dimen.smart_watch_control_height) || width == res
				.getDimensionPixelSize(R.dimen.smart_watch_2_control_width)
				&& height == res.getDimensionPixelSize(R.dimen.smart_watch_2_control_height) || width == res
				.getDimensionPixelSize(R.dimen.headset_pro_control_width)
				&& height == res.getDimensionPixelSize(R.dimen.headset_pro_control_height);
	}

	@Override
	public boolean isWidgetSizeSupported(final int width, final int height)
	{
		// Widgets are offered only to licensed users and only at exactly 128 by 110 pixels.
		return Util.isPlusAndLicensed(mContext) && width == 128 && height == 110;
	}

}
