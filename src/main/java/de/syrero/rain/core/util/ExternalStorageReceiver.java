/*
 * Keeps this broadcast receiver's enabled state in line with where the app is installed, and uses
 * its broadcasts to trigger a catch-up run. check disables the component when the app is not on
 * external storage, while disable and enable act only when it is; isEnabled reports the current
 * setting. All four methods and onReceive lock on the class object, so reading the state and
 * changing it are not interleaved with another caller. onReceive either fires an alternative
 * broadcast or, off external storage, disables the receiver through check.
 */
package de.syrero.rain.core.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import de.syrero.rain.core.RainAConstants;

public class ExternalStorageReceiver extends BroadcastReceiver implements
		RainAConstants {

	/**
	 * Both ENABLED and DEFAULT count as active, so a receiver that was never toggled explicitly
	 * still gets disabled; DONT_KILL_APP keeps the running process alive across the change.
	 */
	public static void check(Context context) {
		if (!Util.isOnExternalStorage(context)) {
			synchronized (ExternalStorageReceiver.class) {
				ComponentName cn = new ComponentName(context,
						ExternalStorageReceiver.class);
				PackageManager pm = context.getPackageManager();
				int state = pm.getComponentEnabledSetting(cn);
				if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						|| state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
					pm.setComponentEnabledSetting(cn,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
			}
		}
	}

	public static void disable(Context context) {
		if (Util.isOnExternalStorage(context)) {
			synchronized (ExternalStorageReceiver.class) {
				ComponentName cn = new ComponentName(context,
						ExternalStorageReceiver.class);
				PackageManager pm = context.getPackageManager();
				int state = pm.getComponentEnabledSetting(cn);
				if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						|| state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
					pm.setComponentEnabledSetting(cn,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
				}
			}
		}
	}

	public static void enable(Context context) {
		if (Util.isOnExternalStorage(context)) {
			synchronized (ExternalStorageReceiver.class) {
				ComponentName cn = new ComponentName(context,
						ExternalStorageReceiver.class);
				PackageManager pm = context.getPackageManager();
				// Only an explicit DISABLED setting is changed, since isEnabled already treats
				// DEFAULT as active.
				if (pm.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
					pm.setComponentEnabledSetting(cn,
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
							PackageManager.DONT_KILL_APP);
				}
			}
		}
	}

	public static boolean isEnabled(Context context) {
		synchronized (ExternalStorageReceiver.class) {
			ComponentName cn = new ComponentName(context,
					ExternalStorageReceiver.class);
			PackageManager pm = context.getPackageManager();
			int state = pm.getComponentEnabledSetting(cn);
			if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					|| state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
				return true;
			}
			return false;
		}
	}

	/*
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (ExternalStorageReceiver.class) {

			if (Util.isOnExternalStorage(context)) {
				SharedPreferences preferences = Util.getPreferences(context, -1);
				// A stored 0 suppresses the broadcast entirely. For example, a next value 400000
				// ms in the past passes the 300000 ms threshold and broadcasts, while one 100000
				// ms in the past does not.
				long next = preferences.getLong("next", -1L);

				// broadcast when no next run is known or it is at least five minutes overdue
				if (next != 0 && (next == -1 //
						|| System.currentTimeMillis() - next >= 300000L)) {
					Util.alternativeBroadcast(context, -1,
							"ExternalStorageReceiver");
				}
			} else {
				check(context);
			}

		}
	}
}
