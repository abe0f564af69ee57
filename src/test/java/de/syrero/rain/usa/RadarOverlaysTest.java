package de.syrero.rain.usa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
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

import de.syrero.rain.core.Stand;
import de.syrero.rain.core.util.Util;
import stubs.server.RadarServer;
import unnamed.RainOverlay;
import unnamed.RainOverlay2;

/**
 * The radar layers that MainMaps2 lays over the Google map: each overlay's tile provider fetches
 * the newest rain frame from the radar stand-in; and MainMaps2 itself without Play services, whose
 * check shows Google's error dialog and leaves the map unset.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarOverlaysTest {

	RadarServer radar;
	List<TileOverlayOptions> added = new ArrayList<>();
	List<Object> styled = new ArrayList<>();

	@Before
	public void startRadar() throws Exception {
		radar = Stand.radar();
	}

	@After
	public void stopRadar() {
		Stand.stop(radar);
	}

	/** A map without Play services that records the tile overlays laid on it, its camera at zoom 4. */
	GoogleMap map() {
		CameraPosition camera = new CameraPosition(new LatLng(40, -100), 4, 0, 0);
		return new GoogleMap(delegate(IGoogleMapDelegate.class, camera));
	}

	/** A delegate whose calls do nothing: markers and overlays are delegates too, values are zero. */
	@SuppressWarnings("unchecked")
	<T> T delegate(Class<T> type, CameraPosition camera) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> result = method.getReturnType();
			if (method.getName().equals("addTileOverlay"))
				added.add((TileOverlayOptions) args[0]);
			if (method.getName().equals("setMapType") || method.getName().equals("setMapStyle"))
				styled.add(args[0]);
			if (result == CameraPosition.class)
				return camera;
			if (result == VisibleRegion.class)
				return new VisibleRegion(new LatLng(30, -110), new LatLng(30, -90), new LatLng(50, -110), new LatLng(50, -90),
						new LatLngBounds(new LatLng(30, -110), new LatLng(50, -90)));
			if (result.isInterface())
				return delegate(result, camera);
			if (result == boolean.class)
				return false;
			if (result == float.class)
				return 0f;
			if (result == double.class)
				return 0d;
			if (result == long.class)
				return 0L;
			if (result.isPrimitive() && result != void.class)
				return 0;
			return null;
		});
	}

	/** Asks for tile x/y at zoom 5 (the map asks again while it loads) and decodes it. */
	Bitmap radarTile(TileProvider provider, int x, int y) throws Exception {
		Tile tile = null;
		for (int i = 0; i < 100 && (tile = provider.getTile(x, y, 5)) == null; i++)
			Thread.sleep(100);
		assertNotNull(tile);
		assertTrue(tile.data != null && tile.data.length > 0);
		return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
	}

	@Test
	public void rainOverlayServesTheNewestRadarFrame() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RainOverlay overlay = new RainOverlay(app, new double[] { 40, -100 }, new Handler(Looper.getMainLooper()), 1f, 0, new View(app), 50,
				false, null, map(), false, 0);
		TileProvider provider = added.get(0).getTileProvider();

		assertEquals(256, radarTile(provider, 9, 12).getWidth());
		assertTrue(radar.requests.toString(), radar.requests.contains("/rain/g2/z5/1_1/9_12.png"));
		overlay.recycle();
	}

	@Test
	public void rainOverlay2ServesTheNewestRadarFrame() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		RainOverlay2 overlay = new RainOverlay2(app, new double[] { 40, -100 }, new Handler(Looper.getMainLooper()), 1f, 0, new View(app), 50,
				false, null, map(), false, 0);
		TileProvider provider = added.get(0).getTileProvider();

		assertEquals(256, radarTile(provider, 8, 11).getWidth());
		assertTrue(radar.requests.toString(), radar.requests.contains("/rain/g2/z5/1_1/8_11.png"));
		overlay.recycle();
	}

	@Test
	public void olderFramesAreDatedBackFromTheNewestByTheZoomsInterval() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// four frames ten minutes apart, the step between shown frames growing as the map zooms out
		RainOverlay overlay = new RainOverlay(app, new double[][] { { 40, -100 } }, 0, new Handler(Looper.getMainLooper()), 10, 4, false, 1, 1f,
				0, new View(app), 50, null, false, false, null, map(), 400, 2, false, 0);
		radarTile(added.get(0).getTileProvider(), 9, 12);
		// the stand-in's newest scan, rounded down to the ten minutes
		long minutes = System.currentTimeMillis() / 60000 / 5 * 5 - 5;
		ZonedDateTime newest = Instant.ofEpochSecond((minutes - minutes % 10) * 60).atZone(ZoneOffset.UTC);

		Tile third = null;
		for (int i = 0; i < 100 && (third = added.get(2).getTileProvider().getTile(9, 12, 5)) == null; i++)
			Thread.sleep(100);
		assertNotNull(third);
		// frame 3 lies two steps back: at zoom 5 a step is 9 frames of ten minutes
		String time = DateTimeFormatter.ofPattern("HHmm").format(newest.minusMinutes(2 * 9 * 10));
		assertTrue(radar.requests.toString(), radar.requests.contains("/rain/g2/z5/1_1/9_12_" + time + ".png"));
		overlay.recycle();
	}

	@Test
	public void mainMaps2WithoutPlayServicesShowsItsFailureDialog() throws Exception {
		MainMaps2 main = Robolectric.buildActivity(MainMaps2.class).setup().windowFocusChanged(true).get();
		MainStartTest.idle(main, 1);
		Dialog failure = ShadowDialog.getLatestDialog();
		assertNotNull(failure);
		assertTrue(failure.isShowing());
		assertTrue(shadowOf((AlertDialog) failure).getMessage().toString().contains("Google Play services"));
		// no map comes, and the map's callbacks and fallback timer are never set up
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void mainMaps2SpacesTheFramesByTheAnimationRate() throws Exception {
		MainMaps2 main = Robolectric.buildActivity(MainMaps2.class).setup().get();
		Handler handler = new Handler(Looper.getMainLooper());
		// before its map is ready, the core's call: its 5-minute interval, 4 frames, animationRate 2
		main.createMap(new double[] { -100, 40 }, handler, 5, 4, 2, 1f, true, 0, 5f, false, 50, handler, false);
		assertEquals(10, ((RainOverlay2) main.overlayGm).intervalMinutes);
	}

	@Test
	public void mainMaps2AppliesTheMapTypeChosenInTheSettings() throws Exception {
		MainMaps2 main = Robolectric.buildActivity(MainMaps2.class).setup().get();
		main.map = map(); // as its onMapReady stores the map
		// the settings screen (request 1) stored "grey": a normal map with the grey style
		Util.commit(Util.getPreferences(main, -1).edit().putString("map_type2", "5"));
		main.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, styled.get(0));
		assertTrue(styled.get(1) instanceof MapStyleOptions);

		Util.commit(Util.getPreferences(main, -1).edit().putString("map_type2", "2"));
		main.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, styled.get(2));
		assertNull(styled.get(3)); // the grey style dropped
	}

	@Test
	public void mainMaps2CentersOnALocationFarFromTheCamera() throws Exception {
		MainMaps2 main = Robolectric.buildActivity(MainMaps2.class).setup().get();
		Handler handler = new Handler(Looper.getMainLooper());
		main.createMap(new double[] { -100, 40 }, handler, 5, 4, 2, 1f, true, 0, 5f, false, 50, handler, false);
		CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate.class, null));
		// at zoom 12 the camera, 50 degrees east of the location, is 145650 pixels away from it
		IGoogleMapDelegate map = delegate(IGoogleMapDelegate.class, new CameraPosition(new LatLng(40, -50), 12, 0, 0));
		IProjectionDelegate projection = (IProjectionDelegate) Proxy.newProxyInstance(IProjectionDelegate.class.getClassLoader(),
				new Class<?>[] { IProjectionDelegate.class }, (proxy, method, args) -> method.getName().equals("toScreenLocation")
						? ObjectWrapper.wrap(new Point((int) Math.round(((LatLng) args[0]).longitude * 2913),
								(int) Math.round(-((LatLng) args[0]).latitude * 2913)))
						: new LatLng(40, -100));
		List<String> moves = new ArrayList<>();
		main.map = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
				new Class<?>[] { IGoogleMapDelegate.class }, (proxy, method, args) -> {
					if (method.getName().equals("getProjection"))
						return projection;
					if (method.getName().contains("Camera") && !method.getName().startsWith("get"))
						moves.add(method.getName());
					return method.invoke(map, args);
				}));

		boolean moved = main.center(true);
		main.overlayGm.recycle(); // its loader threads would hold back those of the next overlay
		assertTrue(moved);
		assertEquals(List.of("moveCamera"), moves);
	}
}
