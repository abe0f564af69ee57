package de.syrero.rain.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import de.syrero.rain.core.Stand;
import de.syrero.rain.core.util.CachedLoader;
import shared.rain.core.app.map.RadarMap;
import stubs.server.RadarServer;

/**
 * The watch app with no phone connected: the launcher starts Main from the stored preferences, the
 * map's tile requests fail, and the tiles handed to it as WearService2 hands on data items show.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WatchTest {

	static final float[] BERLIN = { 12.6f, 52.2f };

	Application app = RuntimeEnvironment.getApplication();
	RadarServer radar;

	@Before
	public void start() throws Exception {
		Stand.freshCache();
		WearLoader2.instance = null;
		WearService2.loadHandlers.clear();
		radar = Stand.radar();
	}

	@After
	public void stop() {
		Stand.stop(radar);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Opens the watch app's launcher and the map that it starts. */
	Main open() throws InterruptedException {
		// the location last received from the phone
		WearUtils.getPreferences(app).edit().putFloat("longitude_actual", BERLIN[0])
				.putFloat("latitude_actual", BERLIN[1]).commit();

		Main2 launcher = Robolectric.buildActivity(Main2.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
		assertEquals(Main.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, started[0]).setup().get();
	}

	@Test
	public void launcherOpensMainThatShowsTheFramesItIsHanded() throws Exception {
		Main main = open();
		RadarMap map = main.map;
		// no phone: every tile request fails, which raises the load error once the window has focus
		await(() -> main.dialogs.contains(Main.DIALOG_LOAD_EXCEPTION));

		// the tiles as the phone fetches them, handed on as WearService2 does with each data item
		CachedLoader phone = CachedLoader.getInstance(app);
		HashSet<String> handed = new HashSet<String>();
		for (boolean more = true; more;) {
			more = false;
			ArrayList<String> urls;
			synchronized (map) {
				urls = new ArrayList<String>(map.urls.keySet());
			}
			for (String url : urls) {
				if (!handed.add(url))
					continue;
				more = true;
				int[] slot = map.urls.get(url);
				CachedLoader.CachedData data = phone.getData(new URL(url), (int) main.zoom, slot[0] + 1, false, false);
				for (WearService2.LoadListener listener : new ArrayList<WearService2.LoadListener>(WearService2.loadHandlers))
					listener.onImageLoaded(url, new ByteArrayInputStream(data.data), data.lastModified);
			}
		}
		// the newest frame and three older ones, each over the base map
		assertEquals(9 * 5, handed.size());
		shadowOf(Looper.getMainLooper()).idle();

		TextView time = main.findViewById(de.syrero.rain.usa.R.id.main_time);
		assertEquals(View.VISIBLE, time.getVisibility());
		String newest = time.getText().toString();
		assertTrue(newest.length() > 0);

		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getIntrinsicWidth(), map.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		// each of the nine cells: the base map tile with the rain tile of the frame over it
		assertEquals(2 * 9, shadowOf(canvas).getDescription().split("\nBitmap").length - 1);

		// the animation moves on to the oldest frame and shows its time
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals(newest, time.getText().toString());
	}

	@Test
	@Config(qualifiers = "round")
	public void roundWatchGetsTheRoundMap() throws Exception {
		Main main = open();
		assertTrue(main.getIntent().getBooleanExtra(Main.KEY_ROUND, false));
		assertNull(main.findViewById(de.syrero.rain.usa.R.id.mapSpace));
		assertNotNull(main.map.getParent());
	}

	@Test
	public void zoomInAsksForTheTilesOfTheNextLevel() throws Exception {
		Main main = open();
		main.zoomInB.performClick();
		assertEquals(9, WearUtils.getPreferences(app).getFloat("zoomF", 0), 0);
		// the map now covers the location at zoom 9
		int[] berlin = main.map.toPixels(new double[] { BERLIN[0], BERLIN[1] });
		assertTrue(berlin[0] >= 0 && berlin[0] < main.map.getIntrinsicWidth() && berlin[1] >= 0
				&& berlin[1] < main.map.getIntrinsicHeight());
		for (String url : main.map.urls.keySet())
			assertTrue(url, url.contains("/z9/") || url.contains("/mz/9/"));
	}
}
