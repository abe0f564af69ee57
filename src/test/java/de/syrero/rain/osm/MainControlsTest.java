/*
 * Drives the OSM main screen through its buttons, menu and keys once the radar animation runs, and
 * checks the map's frame index and zoom, the stored preferences, the dialogs and the ticker text.
 * Each test starts from a running RadarServer, with the OSM engine chosen in the global
 * preferences and the privacy dialog accepted. Afterwards the map is recycled and the test waits
 * for its loader threads to end. Tests wait through await, which advances the main looper in 50 ms
 * steps, polls a condition and draws the decor view between polls. Frame index 0 is the newest
 * frame and 3 the oldest.
 */
package de.syrero.rain.osm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import de.syrero.rain.core.Stand;
import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;
import stubs.server.RadarServer;

/**
 * The main screen's own controls on the OSM engine: play/pause, the step buttons, the zoom buttons
 * with their limits and the copyright ticker, pressed as a user would once the radar is in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainControlsTest {

	/**
	 * The server the screen loads from; its requests collection holds each path asked for, which
	 * the tests match against tile and base map URLs.
	 */
	RadarServer radar;
	/**
	 * Reassigned in the no-touchscreen test, so stop() recycles whichever screen is current.
	 */
	Main main;

	@Before
	public void openMainScreen() throws Exception {
		Stand.freshCache();
		radar = Stand.radar();
		// the OSM engine chosen, as the launcher's failure dialog stores it
		Util.commit(Util.getPreferences(RuntimeEnvironment.getApplication(), -1).edit().putInt("mapsImpl", 1));

		// The activity runs its whole start-up and gets window focus; its first dialog is then
		// awaited, because it appears only after the looper has run.
		main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true).get();
		await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog privacy = ShadowDialog.getLatestDialog();
		((AlertDialog) privacy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Setup ends only once the map exists, is animating and has no loads pending, so every
		// test begins from a running, loaded animation.
		await(() -> main.map != null && main.map.isRunning() && !main.map.isLoading());
	}

	@After
	public void stop() throws InterruptedException {
		// ends the map's loader threads and their manager, which the next screen would wait for
		main.map.recycle();
		// The count of loader threads is read only after recycle() has been called on the map.
		await(() -> AnimatedMapView.numberOfThreads.get() == 0);
		// The count must still be zero after 2.5 s more, so a loader thread that starts late fails
		// here instead of running on into the next test.
		Thread.sleep(2500);
		assertEquals(0, AnimatedMapView.numberOfThreads.get());
		// The server stops only after the map is recycled and its threads have ended.
		Stand.stop(radar);
	}

	/** Waits, letting the looper run and drawing the screen as the host does. */
	void await(BooleanSupplier condition) throws InterruptedException {
		View screen = main.getWindow().getDecorView();
		// Each condition has 60 s; past that the assert fails with "timed out".
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// The looper runs before each check, so posted work such as a frame step has run by
			// the time the condition is tested.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Math.max keeps both sides at least 1, since Bitmap.createBitmap rejects a zero width
			// or height, which the decor view can have before layout.
			screen.draw(new Canvas(Bitmap.createBitmap(Math.max(screen.getWidth(), 1),
					Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888)));
		}
	}

	ImageButton button(int id) {
		return main.findViewById(id);
	}

	@Test
	public void playPauseStopsAndResumesTheAnimation() throws Exception {
		ImageButton play = button(R.id.animationB);
		View stepButtons = main.findViewById(R.id.main_pauseButtons);
		assertTrue(play.isEnabled());
		// While the animation runs, the step buttons are hidden.
		assertEquals(View.GONE, stepButtons.getVisibility());

		play.performClick();
		await(() -> !main.map.isRunning());
		assertEquals(View.VISIBLE, stepButtons.getVisibility());
		// The paused state is also stored in the "animate" preference, read here with true as the
		// default so a missing value fails.
		assertFalse(Util.getPreferences(main, -1).getBoolean("animate", true));
		int index = main.map.index();
		// After 600 ms and a looper run, any pending frame step would have happened, so an
		// unchanged index shows the pause holds.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(index, main.map.index());

		play.performClick();
		// Resuming takes effect at once: isRunning is true right after the click, before the
		// looper has run.
		assertTrue(main.map.isRunning());
		assertEquals(View.GONE, stepButtons.getVisibility());
		assertTrue(Util.getPreferences(main, -1).getBoolean("animate", false));
		await(() -> main.map.index() != index);
	}

	@Test
	public void stepButtonsMoveThroughTheFramesWhilePaused() throws Exception {
		ImageButton ff = button(R.id.main_ffB);
		ImageButton rew = button(R.id.main_rewB);
		TextView time = main.findViewById(R.id.main_time);
		// the step buttons act while the animation is paused
		button(R.id.animationB).performClick();
		await(() -> !main.map.isRunning());

		// a long press on forward jumps to the newest frame, on back to the oldest
		ff.performLongClick();
		// A long press sets the index at once, with no looper run needed; the time label is then
		// awaited.
		assertEquals(0, main.map.index());
		await(() -> time.getText().length() > 0);
		String newest = time.getText().toString();
		rew.performLongClick();
		assertEquals(3, main.map.index());
		// Jumping to the oldest frame changes the time label away from the newest frame's text.
		await(() -> !newest.equals(time.getText().toString()));

		// a press steps one frame forward in time, and back
		ff.performClick();
		// A lower index is a newer frame, so each forward press lowers it by one: 3 to 2 to 1, and
		// back raises it to 2 again.
		assertEquals(2, main.map.index());
		ff.performClick();
		assertEquals(1, main.map.index());
		rew.performClick();
		assertEquals(2, main.map.index());
		// The label of frame 2 is kept; after two forward presses reach index 0, the label must
		// show the newest text again, which differs from frame 2's.
		String shown = time.getText().toString();
		ff.performClick();
		ff.performClick();
		assertEquals(0, main.map.index());
		await(() -> newest.equals(time.getText().toString()));
		assertNotEquals(shown, newest);
	}

	@Test
	public void zoomButtonsZoomTheRadarUpToTheirLimits() throws Exception {
		ImageButton in = button(R.id.zoomIn);
		ImageButton out = button(R.id.zoomOut);
		// getZoom returns a fraction-capable number, so each comparison truncates it to a whole
		// level.
		int start = (int) main.coreMain.getZoom();
		assertTrue(in.isEnabled());

		in.performClick();
		assertEquals(start + 1, (int) main.coreMain.getZoom());
		assertEquals(start + 1, Util.getPreferences(main, -1).getFloat("zoomF", 0), 0);
		// the map loads the radar at the new zoom (its tiles are one level below)
		String tiles = "/rain/g2/z" + start + "/";
		await(() -> radar.requests.stream().anyMatch(p -> p.startsWith(tiles)));

		// The loop stops at 20 presses, so a button that never disables ends the loop and fails
		// the assert below instead of hanging.
		for (int i = 0; i < 20 && in.isEnabled(); i++) {
			in.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(in.isEnabled());
		int max = (int) main.coreMain.getZoom();
		assertTrue(max > start + 1 && max <= main.getMaxZoom());
		// One more press at the limit leaves the zoom where it was.
		in.performClick();
		assertEquals(max, (int) main.coreMain.getZoom());

		// holding zoom out repeats it until the finger is lifted
		await(() -> out.isEnabled());
		// A long press keeps zooming out; the test waits until at least two levels have gone.
		out.performLongClick();
		await(() -> main.coreMain.getZoom() <= max - 2);
		// Lifting the finger: an ACTION_UP event at time 0 and position 0, 0; a further second of
		// looper time must leave the zoom unchanged.
		out.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		int held = (int) main.coreMain.getZoom();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(held, (int) main.coreMain.getZoom());

		for (int i = 0; i < 20 && out.isEnabled(); i++) {
			out.performClick();
			// The map view is awaited as visible again before the next press.
			await(() -> main.map.getVisibility() == View.VISIBLE);
		}
		assertFalse(out.isEnabled());
		int min = (int) main.coreMain.getZoom();
		// The lowest zoom lies below the start and not below Main.ZOOMS[0]; zooming in is possible
		// again from there.
		assertTrue(min < start && min >= Main.ZOOMS[0]);
		assertTrue(in.isEnabled());
	}

	@Test
	public void centreSavedAtTheMapsLowerRightEdgeIsTheMiddleOfTheView() throws Exception {
		View holder = main.getMapView();
		// The scroll that puts the holder's lower-right corner at the map's lower-right corner: a
		// map 1000 wide in a holder 400 wide gives x 600.
		int x = main.map.getWidth() - holder.getWidth();
		int y = main.map.getHeight() - holder.getHeight();
		assertTrue(x > 0 && y > 0);
		main.frame.scrollTo(x, y);
		// The expected centre is the map position of the holder's middle pixel, here x + 200 for a
		// holder 400 wide; getCenter must agree to 1e-9.
		double[] middle = main.map.convertPixelLocation(new int[] { x + holder.getWidth() / 2, y + holder.getHeight() / 2 });
		assertArrayEquals(middle, main.getCenter(), 1e-9);
	}

	@Test
	public void progressBarShowsWhileTheRadarLoads() throws Exception {
		ProgressBar bar = main.findViewById(R.id.progressDeterminate);
		await(() -> bar.getVisibility() == View.GONE); // the start's loads are done
		// Once hidden after the start's loads, the bar stands at its maximum.
		assertEquals(bar.getMax(), bar.getProgress());
		button(R.id.zoomIn).performClick(); // the new zoom's tiles load
		await(() -> bar.getVisibility() == View.VISIBLE);
		await(() -> bar.getVisibility() == View.GONE);
	}

	@Test
	public void refreshWithTheServerStoppedTellsOnceThatTheRadarFailed() throws Exception {
		// paused on the newest frame, whose tiles the map asks for again and again
		button(R.id.animationB).performClick();
		await(() -> !main.map.isRunning());
		// A long press on forward moves to the newest frame, index 0.
		button(R.id.main_ffB).performLongClick();
		// With the server stopped, every later tile load fails.
		radar.stop();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(5)); // Refresh
		String failed = main.getString(R.string.main_loadException);
		// The failure message is awaited through message(), which compares the dialog's text with
		// main_loadException.
		await(() -> failed.equals(message()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Three more seconds of failing loads follow the closed dialog; message() must then be
		// null, so no second failure dialog is showing.
		long end = System.currentTimeMillis() + 3000;
		await(() -> System.currentTimeMillis() > end); // the loads keep failing
		assertNull(message());
	}

	/** The text of the dialog on screen. */
	String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// String.valueOf turns the shadow's CharSequence into a String, so equals compares text; a
		// closed dialog gives null.
		return dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	@Test
	public void aPlaceFoundByTheLocationServiceCentersTheMap() throws Exception {
		// the location service stores its fix so
		Util.commit(Util.getPreferences(main, -1).edit().putFloat("longitude_actual", 2.35f)
				.putFloat("latitude_actual", 48.85f).putLong("xytime_actual", System.currentTimeMillis()));
		await(() -> {
			double[] center = main.getCenter();
			// The centre is accepted within half a degree: for longitude 2.35, anything from 1.85
			// to 2.85.
			return center != null && Math.abs(center[0] - 2.35) < 0.5 && Math.abs(center[1] - 48.85) < 0.5;
		});
	}

	@Test
	public void moveButtonWithoutATouchscreenLetsTheKeysScrollTheMap() throws Exception {
		// the same screen on a device without a touchscreen
		main.map.recycle();
		// The touchscreen feature is turned off before the activity is built, so the new screen
		// starts without it.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true).get();
		await(() -> main.map != null && !main.map.isLoading());

		View move = main.findViewById(R.id.main_move);
		// Pressing move gives the map frame focus, so a DPAD_RIGHT key raises its horizontal
		// scroll.
		move.performClick();
		assertTrue(main.frame.isFocused());
		int x = main.frame.getScrollX();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(main.frame.getScrollX() > x);

		// A press on the frame hands focus back to the move button and leaves the frame
		// unfocusable.
		main.frame.performClick();
		assertTrue(move.isFocused());
		assertFalse(main.frame.isFocusable());
	}

	@Test
	public void copyrightTickerNamesTheMapAndRadarProviders() throws Exception {
		TextView ticker = main.findViewById(R.id.bottom_ticker);
		String map = main.getString(R.string.source_map);
		// The ticker must start with the source_map text and end with the radar provider's name.
		await(() -> ticker.getText().toString().startsWith(map) && ticker.getText().toString().endsWith("NOAA"));
	}
}
