/*
 * Runs the program's start paths: MainMaps switching to osm.Main after its failure dialog,
 * osm.Main and the OSM place picker opening at the stored main location, and an upgrade from an
 * older stored version. Dialogs are answered through their buttons as a user would. Progress is
 * awaited with the public idle helper, which MainMapsTest also calls: it sleeps so loader threads
 * can work, advances the main looper by the same time and draws the decor view. Loops that wait on
 * requests, labels or preferences are capped at a number of idle seconds and followed by asserts
 * that fail if the wait ran out.
 */
package de.syrero.rain.usa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.syrero.android.core.location.CheckLocationService;
import de.syrero.rain.core.Stand;
import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.osm.Main;
import de.syrero.rain.osm.config.Map;
import stubs.server.RadarServer;

/**
 * The program's start: the launcher finds no Google Maps, its failure dialog switches to the OSM
 * engine, and osm.Main animates the radar frames of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	RadarServer radar;

	@Before
	public void startRadar() throws Exception {
		radar = Stand.radar();
	}

	@After
	public void stopRadar() {
		Stand.stop(radar);
	}

	/** Lets the loader threads and the main looper run, drawing the screen as the host does. */
	public static void idle(Activity activity, int seconds) throws InterruptedException {
		View screen = activity.getWindow().getDecorView();
		// Four rounds per second: idle(main, 1) sleeps, runs the looper and draws four times, 250
		// ms each.
		for (int i = 0; i < seconds * 4; i++) {
			// Real time passes for the loader threads, then the looper's clock moves on by the
			// same 250 ms.
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			// Math.max keeps both sides at least 1, since Bitmap.createBitmap rejects a zero width
			// or height.
			screen.draw(new Canvas(Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
					Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void launcherSwitchesToOsmWhichAnimatesTheRadar() throws Exception {
		MainMaps launcher = Robolectric.buildActivity(MainMaps.class).setup().windowFocusChanged(true).get();
		idle(launcher, 1);

		AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(failure.isShowing());
		// The neutral button chooses the OSM engine: it stores mapsImpl 1, starts osm.Main and
		// finishes the launcher.
		failure.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		SharedPreferences global = Util.getPreferences(launcher, -1);
		assertEquals(1, global.getInt("mapsImpl", 0));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// The OSM screen is built from the very intent the launcher started.
		Main main = Robolectric.buildActivity(Main.class, next).setup().windowFocusChanged(true).get();
		idle(main, 1);
		// The privacy policy comes first; accepting it lets the map load.
		AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
		privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An older frame is a radar tile whose name ends in an underscore and four digits, such as
		// /rain/g2/z5/1_1/9_12_1430.png; the optional hd also admits /rain/g2hd/ paths.
		Predicate<String> olderFrame = p -> p.matches("/rain/g2(hd)?/z\\d+/.*_\\d{4}\\.png");
		Predicate<String> baseMap = p -> p.startsWith("/rain/g2/") && p.contains("mz/");
		// Idles for up to 30 seconds while the privacy dialog is still the latest or either kind
		// of request is missing.
		for (int i = 0; i < 30 && (ShadowDialog.getLatestDialog() == privacy
				|| !radar.requests.stream().anyMatch(olderFrame) || !radar.requests.stream().anyMatch(baseMap)); i++)
			idle(main, 1);

		assertTrue(radar.requests.toString(), radar.requests.stream().anyMatch(olderFrame));
		assertTrue(radar.requests.toString(), radar.requests.stream().anyMatch(baseMap));

		// the widget hint that follows is closed as a user would
		AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(main, 1);

		TextView time = main.findViewById(R.id.main_time);
		String first = time.getText().toString();
		// the animation steps to another frame's time once the frames are in
		for (int i = 0; i < 20 && first.equals(time.getText().toString()); i++) {
			idle(main, 1);
		}
		assertNotEquals(first, time.getText().toString());
	}

	@Test
	public void mainScreenAndPlacePickerOpenAtTheMainLocation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Stand.device(app);
		// the manual place as the newer settings store it, on the OSM engine
		SharedPreferences prefs = Stand.mainLocation(app);
		Util.commit(prefs.edit().putInt("mapsImpl", 1));
		// With only the manual place stored, both screens open there.
		opensAt(Stand.LON, Stand.LAT);

		// an automatic fix, which the newer location check stores
		Util.commit(prefs.edit().putBoolean("location_main_automatic", true));
		// Location permission, an enabled GPS provider and a current last known position one
		// degree east and north of the stored place.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(Stand.LON + 1);
		fix.setLatitude(Stand.LAT + 1);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The location check runs at once through doWork; both screens must then open at its
		// position, not at the manual place.
		new CheckLocationService(app, Stand.parameters(app, Data.EMPTY, "check")).doWork();
		opensAt(Stand.LON + 1, Stand.LAT + 1);
	}

	@Test
	public void mainScreenOpensAtAManualPlaceStoredAsTextWithBothSourcesOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Stand.device(app);
		// the basic settings' manual choice, then a place picked in the newer settings
		Util.commit(Stand.mainLocation(app).edit().putInt("mapsImpl", 1).putBoolean("gpsLocation", false)
				.putBoolean("networkLocation", false));
		opensAt(Stand.LON, Stand.LAT);
	}

	/** osm.Main centres on the place and the OSM place picker opens there. */
	static void opensAt(double lon, double lat) throws InterruptedException {
		// Each call builds a new Main, which reads the stored location during start-up.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
		idle(main.get(), 1);
		double[] center = main.get().getCenter();
		// Longitude and latitude must match within 0.01 degrees.
		assertEquals(lon, center[0], 0.01);
		assertEquals(lat, center[1], 0.01);
		// The main screen is fully destroyed before the picker is built.
		main.pause().stop().destroy();

		ActivityController<Map> picker = Robolectric.buildActivity(Map.class).setup();
		Intent place = shadowOf(picker.get()).getResultIntent();
		// The picker reports its place as float extras; the default 360 lies outside every
		// longitude and latitude, so a missing extra fails.
		assertEquals(lon, place.getFloatExtra("longitude_new", 360), 0.001);
		assertEquals(lat, place.getFloatExtra("latitude_new", 360), 0.001);
		picker.pause().stop().destroy();
	}

	@Test
	public void upgradeFromAnOlderVersionRunsEveryStepAndClosesItsDialog() throws Exception {
		Stand.device(RuntimeEnvironment.getApplication());
		SharedPreferences global = Util.getPreferences(RuntimeEnvironment.getApplication(), -1);
		// A stored last version of 500 with the privacy policy already accepted makes the launcher
		// run its upgrade steps.
		global.edit().putBoolean("privacyPolicy", true).putInt("lastVersion", 500).commit();

		MainMaps launcher = Robolectric.buildActivity(MainMaps.class).setup().windowFocusChanged(true).get();
		// Idles up to 20 seconds until the upgrade rewrites lastVersion.
		for (int i = 0; i < 20 && global.getInt("lastVersion", -1) == 500; i++)
			idle(launcher, 1);
		assertTrue(global.getBoolean("merch_update", false));
		// The upgrade marks merch_update and stores 1 as the last version.
		assertEquals(1, global.getInt("lastVersion", -1));

		// the "Finding your location…" dialog has ended: the failure dialog queued after it shows
		AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
		// The latest dialog is now the failure dialog, not a ProgressDialog, so the location
		// dialog before it has closed.
		assertTrue(failure != null && failure.isShowing() && !(failure instanceof ProgressDialog));
	}
}
