/*
 * Checks MainMaps, the Google Maps engine's screen, and its OSM base layer, each test against its
 * own RadarServer. The failure dialog's positive button must start a view intent for the Play
 * services package and finish the screen. OsmOverlay is given a GoogleMap over a reflective proxy
 * that records only added tile overlays; that overlay's tile provider is then polled until it
 * returns a 256-pixel tile fetched from the server. The map type dialog must store the choice in
 * the preferences and set it on a recording map, with "none" adding one overlay.
 */
package de.syrero.rain.usa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import de.syrero.rain.core.Stand;
import de.syrero.rain.core.util.Util;
import stubs.server.RadarServer;

/**
 * The Google Maps engine without Play services: the failure dialog's store link, and the OSM
 * base layer that MainMaps lays over the map for the map type "none".
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapsTest {

	RadarServer radar;

	@Before
	public void startRadar() throws Exception {
		radar = Stand.radar();
	}

	@After
	public void stopRadar() {
		Stand.stop(radar);
	}

	@Test
	public void failureDialogLeadsToPlayServicesInTheStore() throws Exception {
		MainMaps main = Robolectric.buildActivity(MainMaps.class).setup().windowFocusChanged(true).get();
		// One idle second lets the failure dialog appear before it is read.
		MainStartTest.idle(main, 1);
		AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
		failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store intent names the package in the id query parameter of its data.
		assertEquals("com.google.android.gms", store.getData().getQueryParameter("id"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void osmBaseLayerServesTheStandInsTiles() throws Exception {
		List<TileOverlayOptions> added = new ArrayList<>();
		IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
				new Class<?>[] { IGoogleMapDelegate.class }, (proxy, method, args) -> {
					if (method.getName().equals("addTileOverlay"))
						added.add((TileOverlayOptions) args[0]);
					// Any other delegate call gets null, so only the recorded tile overlay options
					// matter here.
					return null;
				});
		Context app = RuntimeEnvironment.getApplication();
		OsmOverlay osm = new OsmOverlay(new GoogleMap(delegate), app, 1f, new View(app));
		// OsmOverlay adds its tile overlay while it is constructed, so the first recorded options
		// are its own.
		TileProvider provider = added.get(0).getTileProvider();

		assertSame(TileProvider.NO_TILE, provider.getTile(9, 12, 12)); // past the base map's zooms
		Tile tile = null;
		// Polls at most 100 times, 100 ms apart, so the base tile has about 10 s to load.
		for (int i = 0; i < 100 && (tile = provider.getTile(9, 12, 5)) == null; i++)
			Thread.sleep(100); // null: still loading, the map asks again
		assertNotNull(tile);
		// Tile data holds encoded image bytes; decoding them checks that a real 256-pixel tile
		// came back.
		Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		assertEquals(256, bitmap.getWidth());
		// On failure the message lists every path the server was asked for.
		assertTrue(radar.requests.toString(), radar.requests.contains("/rain/g2/mz/5/9/12.png"));
	}

	@Test
	public void mapTypeChoiceIsStoredAndApplied() throws Exception {
		// The privacy policy is stored as accepted, so its dialog does not come up on this screen.
		Util.commit(Util.getPreferences(RuntimeEnvironment.getApplication(), -1).edit().putBoolean("privacyPolicy", true));
		ActivityController<MainMaps> screen = Robolectric.buildActivity(MainMaps.class).setup().windowFocusChanged(true);
		MainMaps main = screen.get();
		MainStartTest.idle(main, 1);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// the map as Play services would hand it in, recording the types and overlays set on it
		RadarOverlaysTest maps = new RadarOverlaysTest();
		CameraUpdateFactory.zza(maps.delegate(ICameraUpdateFactoryDelegate.class, null));
		// onMapReady gets the recording map, so the map types and overlays set later can be read
		// back.
		main.onMapReady(maps.map());

		// Menu item 9 opens the map type dialog; its item 2 chooses satellite, which is both
		// stored and set on the map.
		main.onOptionsItemSelected(new RoboMenuItem(9));
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(types).clickOnItem(2);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, Util.getPreferences(main, -1).getInt("map_type", 0));
		assertEquals(List.of(GoogleMap.MAP_TYPE_SATELLITE), maps.styled);

		// "none" lays the OSM base map over the empty map
		main.onOptionsItemSelected(new RoboMenuItem(9));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		assertEquals(GoogleMap.MAP_TYPE_NONE, Util.getPreferences(main, -1).getInt("map_type", 0));
		assertEquals(GoogleMap.MAP_TYPE_NONE, maps.styled.get(1));
		// Only the "none" choice has added an overlay, so exactly one is recorded.
		assertEquals(1, maps.added.size());
		screen.pause(); // leaving the screen recycles the OSM layer and its loader threads
	}
}
