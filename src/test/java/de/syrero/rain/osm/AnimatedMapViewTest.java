package de.syrero.rain.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.syrero.rain.core.Stand;
import de.syrero.rain.core.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.RadarServer;

/**
 * The OSM engine's map view against the radar stand-in: the tiles it asks for, the time of each
 * frame, stepping and animating, the copyright line.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedMapViewTest {
	static final double[] WASHINGTON = { -77.03, 38.89 };

	RadarServer radar;
	AnimatedMapView map;
	TextView copyright;

	@Before
	public void showMap() throws Exception {
		Stand.freshCache();
		radar = Stand.radar();
		Context context = RuntimeEnvironment.getApplication();
		Handler handler = new Handler(Looper.getMainLooper(), message -> true);
		copyright = new TextView(context);
		// level 6 (tiles of zoom 5), interval 5 min, 4 frames, every 6th scan, clock-time labels
		map = new AnimatedMapView(context, WASHINGTON, handler, 5, 4, 6, 1f, false, 0, 6, false, 30,
				handler, false, copyright, null, false);
		FrameLayout frame = new FrameLayout(context);
		frame.addView(map);
		frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 400, 400);
		int[] pixel = map.getPixelLocation();
		frame.scrollTo(pixel[0] - 200, pixel[1] - 200);
		map.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
	}

	@After
	public void stop() {
		map.recycle();
		Stand.stop(radar);
	}

	/** Waits, drawing the map as the screen does while it animates. */
	void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			map.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void framesComeFromTheServerWithTheirTimesAndStepping() throws Exception {
		// Washington lies in tile 9, 12 of zoom 5: base map first, then the newest scan
		await(() -> radar.requests.contains("/rain/g2/mz/5/9/12.png"));
		await(() -> radar.requests.contains("/rain/g2/z5/1_1/9_12.png"));
		await(() -> map.latest != null);

		// the labels run back from one interval before the newest scan, 30 min apart
		Calendar label = (Calendar) map.latest.clone();
		label.add(Calendar.MINUTE, -5);
		for (int i = 0; i < 4; i++) {
			assertEquals(Util.getPrettyTimeFormat(map.getContext()).format(label.getTime()), map.times[i]);
			label.add(Calendar.MINUTE, -30);
		}

		// stepping forward wraps from the newest frame to the oldest; each older frame is the scan
		// 30 min before the next newer one
		SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.ENGLISH);
		hhmm.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int frame = 4; frame >= 2; frame--) {
			map.ff();
			assertEquals(frame - 1, map.index());
			Calendar scan = (Calendar) map.latest.clone();
			scan.add(Calendar.MINUTE, -30 * (frame - 1));
			String url = "/rain/g2/z5/1_1/9_12_" + hhmm.format(scan.getTime()) + ".png";
			await(() -> radar.requests.contains(url));
		}
		map.ff();
		assertEquals(0, map.index());
		map.rew();
		assertEquals(1, map.index());
		map.first();
		assertEquals(3, map.index());
		map.last();
		assertEquals(0, map.index());

		// the copyright line names the base map and the radar provider of the area in view
		await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return copyright.getText().toString().endsWith("NOAA");
		});
	}

	@Test
	public void animationStepsThroughTheFramesUntilPaused() throws Exception {
		await(() -> !map.isLoading(1));
		map.start(false);
		assertTrue(map.isRunning());
		// from the newest frame the animation goes on to the oldest and then forward in time
		await(() -> map.index() != 0);
		assertEquals(3, map.index());
		await(() -> map.index() == 2);
		map.pause();
		await(() -> !map.isRunning());
		int index = map.index();
		Thread.sleep(600);
		assertEquals(index, map.index());
		assertFalse(map.isRunning());
	}
}
