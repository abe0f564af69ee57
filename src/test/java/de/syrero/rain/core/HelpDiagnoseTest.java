/*
 * Runs the diagnosis activity under Robolectric against a radar server and a version list written
 * to a temporary file. Each check's result is read from its icon's content description and its
 * text. Before each test, WorkManager is reset and the list is attached to the server; after each
 * test, the server is stopped and the file deleted. Both tests first wait for the checks with
 * waitForChecks. The fix helper clicks an item, waits for the diagnosis to rerun, and then returns
 * the activity the fix started.
 */
package de.syrero.rain.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.syrero.rain.core.util.AlarmDatabase;
import stubs.server.RadarServer;
import stubs.server.VersionServer;
import unnamed.LocationHelper;

/**
 * The diagnosis runs its eight checks against the stand-in servers, and each fix starts what it
 * names.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpDiagnoseTest {

	RadarServer radar;
	File versions;

	@Before
	public void startServers() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Clearing the delegate drops the WorkManager instance left by an earlier test, because
		// initialize throws when one is already set.
		WorkManagerImpl.setDelegate(null);
		WorkManager.initialize(context, new Configuration.Builder().build());
		radar = Stand.radar();
		// this version of the app is too old for the list the stand-in holds
		versions = File.createTempFile("versions", ".json");
		// The list is keyed by the app's own package name, so the update check finds an entry for
		// the app under test.
		Files.writeString(versions.toPath(), "{\"" + context.getPackageName() + "\": [{\"api\": 21, \"version\": 2}]}");
		// The list is served through radar, so stopping radar in the first test also takes the
		// list away, and the update item then passes.
		VersionServer.attach(radar, versions);
	}

	@After
	public void stopServers() {
		Stand.stop(radar);
		versions.delete();
	}

	/**
	 * Drains the main looper once, then polls up to 300 times at 100 ms each, about 30 s, while
	 * the progress holder is visible. On time-out it returns quietly and leaves the asserts to
	 * fail.
	 */
	static void waitForChecks(HelpDiagnose activity) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 300 && activity.findViewById(R.id.progressHolder).getVisibility() == View.VISIBLE; i++) {
			// The real sleep lets background threads progress, and idleFor then moves the looper
			// clock so callbacks they posted run.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The icon's state ("OK" or the advice) and the item's text. */
	static String item(HelpDiagnose activity, int icon, int description) {
		// A passing item hides its text, so the result is just the label and a colon, such as "OK:
		// ".
		TextView text = activity.findViewById(description);
		return ((ImageView) activity.findViewById(icon)).getContentDescription() + ": "
				+ (text.getVisibility() == View.VISIBLE ? text.getText() : "");
	}

	/** Clicks an item and returns what its fix started, after the diagnosis has run again. */
	static Intent fix(HelpDiagnose activity, int holder) throws InterruptedException {
		// The click reruns the diagnosis, so the wait must end before the started activity is
		// read; the result is null when the fix started nothing.
		activity.findViewById(holder).performClick();
		waitForChecks(activity);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void checksReportWhatTheStandInsAnswer() throws Exception {
		ActivityController<HelpDiagnose> controller = Robolectric.buildActivity(HelpDiagnose.class).setup();
		HelpDiagnose activity = controller.get();
		waitForChecks(activity);

		String ok = activity.getString(android.R.string.ok) + ": ";
		String advice = activity.getString(R.string.main_advice) + ": ";
		assertEquals(ok, item(activity, R.id.diagnose_connectivity_icon, R.id.diagnose_connectivity_description));
		assertEquals(ok, item(activity, R.id.diagnose_time_icon, R.id.diagnose_time_description));
		assertEquals(ok, item(activity, R.id.diagnose_coverage_icon, R.id.diagnose_coverage_description));
		assertEquals(ok, item(activity, R.id.diagnose_widget_icon, R.id.diagnose_widget_description));
		assertEquals(advice + activity.getString(R.string.diagnose_update_error),
				item(activity, R.id.diagnose_update_icon, R.id.diagnose_update_description));
		// Only the start is compared, so text the activity adds after the message does not matter.
		assertTrue(item(activity, R.id.diagnose_gcm_icon, R.id.diagnose_gcm_description)
				.startsWith(advice + activity.getString(R.string.diagnose_gcm_regId_error)));
		// Both a tile path and the ping must have reached the server; on failure the whole request
		// list is printed.
		assertTrue(radar.requests.toString(), radar.requests.contains("/rain/g2hd/z6/1_2/10_21.png")
				&& radar.requests.contains("/RainProxy/RainProxy?a=ping"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contactBar).getVisibility());

		// without the servers the connection fails; the version list counts as passed then
		radar.stop();
		// Pausing and resuming reruns the checks, this time without a server.
		controller.pause().resume();
		waitForChecks(activity);
		assertTrue(item(activity, R.id.diagnose_connectivity_icon, R.id.diagnose_connectivity_description)
				.startsWith(advice + activity.getString(R.string.diagnose_connectivity_server_error).replace("%1$s", "")));
		assertEquals(ok, item(activity, R.id.diagnose_update_icon, R.id.diagnose_update_description));
	}

	@Test
	public void eachFixStartsWhatItNames() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Default alarms, the alarm switched off, notifications disabled and the external storage
		// flag set up the conditions the fixes below act on.
		new AlarmDatabase(context, null).createDefaults();
		LocationHelper.getPreferences(context, null).edit().putBoolean("alarm", false).apply();
		shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags
				|= ApplicationInfo.FLAG_EXTERNAL_STORAGE;

		HelpDiagnose activity = Robolectric.buildActivity(HelpDiagnose.class).setup().get();
		waitForChecks(activity);

		// The update item fails because of the list written in startServers, and its fix views the
		// store address from R.string.play_basic.
		Intent store = fix(activity, R.id.diagnose_update);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(activity.getString(R.string.play_basic), store.getDataString());

		// The notification settings action is compared as a plain string literal.
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", fix(activity, R.id.diagnose_gcm).getAction());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fix(activity, R.id.diagnose_widget).getAction());

		// the alarm is switched on again, and its item passes on the next run
		fix(activity, R.id.diagnose_alarm);
		// The fix writes alarm=true back into the preferences that were switched off above.
		assertTrue(LocationHelper.getPreferences(context, null).getBoolean("alarm", false));

		// no location permission: the permission dialog explains and asks for it
		fix(activity, R.id.diagnose_location);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("locationPermission"));
	}
}
