/*
 * With no watch paired, every send ends in WearLoader.NoConnectionAvailableException. The tests
 * detect that by scanning the RainAlarm log for the exception and a stack frame of the expected
 * send method. Each test starts with a cleared cache and WearLoader singleton and a new radar
 * server, which is stopped afterwards. Fetches are checked against the paths the radar server
 * recorded. Queued work is checked through WorkManager's state for the unique work named by the
 * tile URL.
 */
package de.syrero.rain.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.Stand;
import stubs.server.RadarServer;

/**
 * The phone side with no watch connected: a tile the watch asks for is fetched from the radar server
 * and handed to the sender, the watch's messages to the listener queue and cancel that work, the
 * alarm notification's watch action stops the alarm and sends the start; each send fails and is
 * logged.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhoneTest {

	/**
	 * Only the path part of this URL is looked for in radar.requests.
	 */
	static final String TILE = "http://images.radar-tiles.example/rain/g2/z8/17_10/136_84.png";

	Application app = RuntimeEnvironment.getApplication();
	RadarServer radar;

	@Before
	public void start() throws Exception {
		Stand.freshCache();
		// A null singleton makes the code under test build a new WearLoader instead of reusing one
		// left by an earlier test.
		WearLoader.instance = null;
		radar = Stand.radar();
	}

	@After
	public void stop() {
		Stand.stop(radar);
	}

	/** Waits for the sender's no-connection failure in the method, logged by its caller. */
	void awaitSentWithoutWatch(String method) throws InterruptedException {
		// Polls for at most 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Scans the whole log on every pass, so a failure logged before waiting began still
			// counts.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RainAlarm")) {
				if (item.throwable instanceof WearLoader.NoConnectionAvailableException) {
					// A match anywhere in the stack tells which send failed, for example sendImage
					// as opposed to sendStart.
					for (StackTraceElement e : item.throwable.getStackTrace())
						if (e.getMethodName().equals(method))
							return;
				}
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// In paused looper mode, work that background threads post to the main thread runs
			// only when the test idles it here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void serviceFetchesTheTileAndHandsItToTheSender() throws Exception {
		Intent start = new Intent(LoadImageService.ACTION_START).putExtra(LoadImageService.KEY_NODE, "watch");
		Intent load = new Intent(LoadImageService.ACTION_LOAD_IMAGE).putExtra(LoadImageService.KEY_NODE, "watch")
				.putExtra(LoadImageService.KEY_IMAGE_URL, TILE).putExtra(LoadImageService.KEY_IMAGE_REALZOOM, 8)
				.putExtra(LoadImageService.KEY_IMAGE_INDEX, 1);
		// The same controller takes ACTION_START with startId 1 first and the load with startId 2
		// after it, in that order.
		Robolectric.buildService(LoadImageService.class, start).create().startCommand(0, 1).withIntent(load)
				.startCommand(0, 2);
		awaitSentWithoutWatch("sendImage");
		assertTrue(radar.requests.contains("/rain/g2/z8/17_10/136_84.png"));
	}

	WorkInfo.State state(String uniqueWork) throws Exception {
		// get() blocks on the future; get(0) takes the first WorkInfo under that unique name.
		return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get().get(0).getState();
	}

	@Test
	public void listenerHandsTheWatchsRequestsToTheJob() throws Exception {
		// the workers run while the test lets them; later requests stay queued
		AtomicBoolean run = new AtomicBoolean(true);
		// While run is true, each worker gets its own thread. Afterwards the executor drops them,
		// so later work stays queued and can still be cancelled.
		Stand.workManager(app, new Configuration.Builder().setExecutor(worker -> {
			if (run.get())
				new Thread(worker).start();
		}));
		WearService2 listener = Robolectric.buildService(WearService2.class).create().get();
		listener.onMessageReceived(WearService2Test.message("loadImageStart", null));
		// The payload is a JSON array of URL, zoom 8, index 1 and two flags, matching the extras
		// of the service test above.
		listener.onMessageReceived(WearService2Test.message("loadImage", "[\"" + TILE + "\",8,1,false,false]"));
		awaitSentWithoutWatch("sendImage");
		assertTrue(radar.requests.contains("/rain/g2/z8/17_10/136_84.png"));

		run.set(false);
		String other = TILE.replace("136_84", "137_84"), third = TILE.replace("136_84", "138_84");
		listener.onMessageReceived(WearService2Test.message("loadImage", "[\"" + other + "\",8,1,false,false]"));
		listener.onMessageReceived(WearService2Test.message("loadImage", "[\"" + third + "\",8,1,false,false]"));
		// The stop carries one URL, so only that unique work is cancelled and third stays queued.
		listener.onMessageReceived(WearService2Test.message("stopImageLoading", other));
		assertEquals(WorkInfo.State.CANCELLED, state(other));
		assertNotEquals(WorkInfo.State.CANCELLED, state(third));
		// loadImageStop cancels the work still queued.
		listener.onMessageReceived(WearService2Test.message("loadImageStop", null));
		assertEquals(WorkInfo.State.CANCELLED, state(third));
	}

	@Test
	public void watchActionStopsTheAlarmAndSendsTheStart() throws Exception {
		// the watch action of location 2's alarm notification (offered on the watch in Plus builds)
		AlarmService.start(app, new Intent(app, AlarmService.class).putExtra("locationId", "2").putExtra("alarmId", 3)
				.putExtra(AlarmService.KEY_NOTI_TITLE, "Rain"));
		Stand.runAlarms(app);
		// FLAG_NO_CREATE only looks up an existing PendingIntent with action start_2 for
		// StartService, so the test finds the one the notification registered instead of making a
		// new one.
		PendingIntent action = PendingIntent.getService(app, 0, new Intent("start_2", null, app, StartService.class),
				PendingIntent.FLAG_NO_CREATE);
		ServiceController<StartService> service = Robolectric.buildService(StartService.class,
				shadowOf(action).getSavedIntent()).create().startCommand(0, 1);
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), stop.getComponent().getClassName());
		// The string locationId "2" comes back as the int extra widgetId 2.
		assertEquals(2, stop.getIntExtra("widgetId", -1));
		assertTrue(stop.getBooleanExtra(AlarmService.KEY_STOP, false));
		awaitSentWithoutWatch("sendStart");
		long end = System.currentTimeMillis() + 5000;
		// The service stops itself after the failed send, possibly later than the logged failure,
		// so this polls for up to 5 seconds.
		while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
