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

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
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
import org.robolectric.shadows.ShadowDialog;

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
		radar = RadarServer.start(0, new File("stubs/server/frames"));
		System.setProperty("rain.server", radar.url());
	}

	@After
	public void stopRadar() {
		System.clearProperty("rain.server");
		radar.stop();
	}

	@Test
	public void failureDialogLeadsToPlayServicesInTheStore() throws Exception {
		MainMaps main = Robolectric.buildActivity(MainMaps.class).setup().windowFocusChanged(true).get();
		MainStartTest.idle(main, 1);
		AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
		failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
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
					return null;
				});
		Context app = RuntimeEnvironment.getApplication();
		OsmOverlay osm = new OsmOverlay(new GoogleMap(delegate), app, 1f, new View(app));
		TileProvider provider = added.get(0).getTileProvider();

		assertSame(TileProvider.NO_TILE, provider.getTile(9, 12, 12)); // past the base map's zooms
		Tile tile = null;
		for (int i = 0; i < 100 && (tile = provider.getTile(9, 12, 5)) == null; i++)
			Thread.sleep(100); // null: still loading, the map asks again
		assertNotNull(tile);
		Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		assertEquals(256, bitmap.getWidth());
		assertTrue(radar.requests.toString(), radar.requests.contains("/rain/g2/mz/5/9/12.png"));
	}
}
