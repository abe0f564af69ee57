/*
 * Drives the OSM main screen under Robolectric. start builds the screen with window focus, accepts
 * the privacy dialog, and idles up to 30 rounds while the licence dialog shows. It then fills a
 * RoboMenu through onCreateOptionsMenu and onPrepareOptionsMenu. click selects an item by id and
 * returns the class of the next started activity, or null. stop destroys the screen before
 * stopping the radar server. The tests cover the menu targets, the sensor-only viewing direction
 * item, refresh, the alarm dialog, the prompt when no location provider is on, and sharing through
 * a recording content provider.
 */
package de.syrero.rain.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.view.Menu;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.config.Snooze;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.weather.WeatherAds;
import de.syrero.rain.osm.Main;
import de.syrero.rain.usa.MainStartTest;
import stubs.server.RadarServer;
import unnamed.ViewIds;

/**
 * The main screen's menu, alarm button and share, on the OSM engine (the one that shows a map on
 * this host) with the radar stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	RadarServer radar;
	ActivityController<Main> screen;
	Main main;
	RoboMenu menu;

	@Before
	public void start() throws Exception {
		Stand.freshCache();
		Context app = RuntimeEnvironment.getApplication();
		WorkManagerImpl.setDelegate(null);
		// Setting the default process name to the package name makes WorkManager treat the test
		// process as the app's default process.
		WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
		radar = Stand.radar();

		// the place is the stored one: no location service runs on this host
		Util.getPreferences(app, -1).edit().putBoolean("gpsLocation", false).putBoolean("networkLocation", false).commit();
		// windowFocusChanged(true) gives the activity the focus that a window shown on screen
		// would have.
		screen = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
		main = screen.get();
		MainStartTest.idle(main, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // privacy
		// the map loads while the licence check shows its progress
		for (int i = 0; i < 30 && ShadowDialog.getLatestDialog().isShowing(); i++)
			MainStartTest.idle(main, 1);
		// The menu is built by hand into a RoboMenu, so click can look up items by id.
		menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
	}

	@After
	public void stop() {
		screen.pause().stop().destroy(); // ends the map's loader threads
		Stand.stop(radar);
	}

	String click(int id) {
		// Ids missing from the menu are added with a placeholder title, so onOptionsItemSelected
		// still receives them. The assert requires the activity to handle every click.
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, "top bar"); // the newer layout's top-bar items
		assertTrue(main.onOptionsItemSelected(menu.findItem(id)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		// Raw ids, as the tests use them: 2 settings, 4 help, 5 refresh, 7 viewing direction, 10
		// share; 3 must be absent.
		assertNull(menu.findItem(3)); // instances: Plus only
		assertEquals(MainFragmentActivity.class.getName(), click(2)); // settings
		assertEquals(BasicHelp2.class.getName(), click(4));
		assertEquals(MainFragmentActivity.class.getName(), click(ViewIds.menu_settings));
		assertEquals(BasicHelp2.class.getName(), click(ViewIds.menu_help));
		assertEquals(WeatherAds.class.getName(), click(ViewIds.menu_weather));
		assertEquals(Snooze.class.getName(), click(ViewIds.menu_snooze));
		assertTrue(menu.findItem(ViewIds.menu_shop).isVisible());
		// The shop item starts no activity; it shows a dialog fragment tagged shopDialog instead.
		assertNull(click(ViewIds.menu_shop));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("shopDialog"));
	}

	@Test
	public void viewingDirectionOnlyWithASensor() {
		assertNull(menu.findItem(7));
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// Item 7 appears only after an orientation sensor is added and the menu is rebuilt, so its
		// presence is decided when the menu is created.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(7));

		SharedPreferences preferences = Util.getPreferences(main, -1);
		// Each click toggles viewingDirection: it goes from the default true to false, then back
		// to true.
		click(7);
		assertFalse(preferences.getBoolean("viewingDirection", true));
		click(7);
		assertTrue(preferences.getBoolean("viewingDirection", true));
		// the map follows the sensor again
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void refreshClearsTheCacheAndLoadsFreshFrames() throws Exception {
		// Matches tile paths such as /rain/g2hd/z6/1_2/10_21.png, with or without the hd part.
		Predicate<String> newest = p -> p.matches("/rain/g2(hd)?/z\\d+/\\d+_\\d+/\\d+_\\d+\\.png");
		for (int i = 0; i < 20 && !radar.requests.stream().anyMatch(newest); i++)
			MainStartTest.idle(main, 1); // the map shows the radar
		// Two more rounds let the first load settle before the log is cleared, so any tile request
		// seen later comes from the refresh.
		MainStartTest.idle(main, 2);
		radar.requests.clear();
		click(5);
		// the newest frame is fetched again
		for (int i = 0; i < 20 && !radar.requests.stream().anyMatch(newest); i++)
			MainStartTest.idle(main, 1);
		assertTrue(radar.requests.toString(), radar.requests.stream().anyMatch(newest));
	}

	@Test
	public void alarmButtonSwitchesForTheChosenTime() {
		SharedPreferences preferences = Util.getPreferences(main, -1);
		main.findViewById(R.id.alarmB).performClick();
		AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the switch-off dialog disables alarms for 2 h.
		shadowOf(off).clickOnItem(0); // 2 h
		assertFalse(preferences.getBoolean("alarm", true));
		// Adding 60000 before the integer division absorbs the time since the click. For example,
		// 7200000 minus 50 ms elapsed plus 60000 gives 7259950, which divides by 3600000 to 2.
		long hours = (preferences.getLong("alarmsDisabledTime", 0) - System.currentTimeMillis() + 60000) / 3600000;
		assertEquals(2, hours);

		main.findViewById(R.id.alarmB).performClick();
		AlertDialog on = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 of the switch-on dialog enables alarms for today. The enabled time must fall at
		// 00:00, and the disabled time must be removed.
		shadowOf(on).clickOnItem(2); // today
		assertTrue(preferences.getBoolean("alarm", false));
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(preferences.getLong("alarmsEnabledTime", 0));
		// Hour and minute are never negative, so their sum is 0 only when both are 0.
		assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE));
		assertFalse(preferences.contains("alarmsDisabledTime"));
	}

	@Test
	public void noLocationProviderOffersTheMapPicker() {
		LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Pausing and resuming reruns the provider check, now with GPS and network both off.
		screen.pause().resume(); // guard runs again
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.noLocationProvider), shadowOf(ask).getMessage().toString());
		// The negative button chooses manual placement, which starts the variant's maps class.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // manual
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyVariant.getInstance(main).getMapsClass().getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** The media store of a device that takes a file's path (this host's fake refuses it). */
	static class MediaStore extends ContentProvider {
		/**
		 * Holds the DATA path of each insert in order. The nth insert answers with id n appended
		 * to the URI it was given.
		 */
		final List<String> files = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			files.add(values.getAsString(Images.Media.DATA));
			return ContentUris.withAppendedId(uri, files.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining operations are inert: they return no cursor or type, and delete or update
		 * nothing.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Shares through the menu; returns the file the media store was handed. */
	File shared(MediaStore store, boolean animated) throws Exception {
		// Item 10 is share. The positive answer asks for an animation and the negative one for a
		// single picture.
		click(10);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(animated ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		// the share waits until the map has loaded every frame
		Intent chooser = null;
		// Polls up to 40 rounds for the chooser; if it never appears, the assert below fails on
		// null.
		for (int i = 0; i < 40 && chooser == null; i++) {
			MainStartTest.idle(main, 1);
			chooser = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream URI must carry the id of the latest insert, which ties the shared item to the
		// path the provider recorded.
		assertEquals(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, store.files.size()),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		return new File(store.files.get(store.files.size() - 1));
	}

	@Test
	public void shareSendsAPictureOrAnAnimation() throws Exception {
		MediaStore store = new MediaStore();
		// Registering under the media store authority routes the share's insert to this recording
		// provider.
		ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, store);
		File png = shared(store, false);
		assertTrue(png.getName().endsWith(".png"));
		// A positive width shows the file decodes as an image.
		assertTrue(BitmapFactory.decodeFile(png.getPath()).getWidth() > 0);

		File gif = shared(store, true);
		assertTrue(gif.getName().endsWith(".gif"));
		// getNumImages(true) reads the whole GIF to count its frames; more than one frame means
		// the file is animated.
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
			reader.setInput(in);
			assertTrue(reader.getNumImages(true) > 1);
		}
	}
}
