/*
 * Writes a single provider entry to providers.json and draws one rain frame with a filled disc at
 * LON and LAT. A radar server then serves that folder through Stand.radar(frames). The tests call
 * Loader at points inside, beside and outside the disc and the provider bounds, and one test calls
 * it with the server stopped. The provider and crash-report tests check what Util or the server's
 * error list receives.
 */
package de.syrero.rain.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.rain.core.Stand;
import stubs.server.RadarServer;

/**
 * The rain server calls: the rain result, the provider list and crash reports, against the
 * stand-in holding frames that the test draws.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
	static final float LON = -77.03f, LAT = 38.89f;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	RadarServer radar;
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		// The rule's temporary folder serves as the frame directory, so each test gets fresh
		// files.
		File frames = folder.getRoot();
		Files.write(new File(frames, "providers.json").toPath(), ("[{\"name\": \"test\", \"groupName\": \"Test\", "
				+ "\"parentName\": null, \"geoTopLeft\": [-85.0, 45.0], \"geoBottomRight\": [-70.0, 30.0], "
				+ "\"copyright\": \"Test Radar\"}]").getBytes(StandardCharsets.UTF_8));
		// one rain disc of intensity 80 and about 60 km radius over Washington, on a 2048 px world
		int w = 2048;
		BufferedImage rain = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = rain.createGraphics();
		g.setColor(new Color(40, 90, 220, 204));
		// Maps longitude linearly onto 2048 px: (−77.03 + 180) / 360 × 2048 ≈ 586.
		double x = (LON + 180) / 360 * w;
		// Mercator projection: ln(tan(45° + 38.89°/2)) ≈ 0.735 rad, or 42.1°, so y = (180 − 42.1)
		// / 360 × 2048 ≈ 785.
		double y = (180 - Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(LAT) / 2)))) / 360 * w;
		int r = 4;
		// Draws a 9 px wide disc centred on (x, y).
		g.fillOval((int) x - r, (int) y - r, 2 * r + 1, 2 * r + 1);
		g.dispose();
		ImageIO.write(rain, "png", new File(frames, "rain_0.png"));
		radar = Stand.radar(frames);
	}

	@After
	public void stopServer() {
		Stand.stop(radar);
	}

	@Test
	public void resultIsTheRainAroundTheLocation() {
		NormalizedRainResult here = Loader.getResult(context, LON, LAT, 50, 0, 0);
		assertEquals(NormalizedRainResult.STATE_OK, here.getState());
		assertEquals(80, here.getStrength());
		assertEquals(100, here.getProximity(), 0.01);
		assertTrue(here.getArea() > 50);

		// −81 is about 4° west of the rain, beyond the 75 km radius, yet still inside the
		// provider's −85 to −70 span, so the state is OK with all values zero.
		NormalizedRainResult far = Loader.getResult(context, -81f, LAT, 75, 0, 0);
		assertEquals(NormalizedRainResult.STATE_OK, far.getState());
		assertEquals(0, far.getStrength());
		assertEquals(0, far.getProximity(), 0);
		assertEquals(0, far.getArea(), 0);

		// 100 km west of the rain: it lies in the eastern sector only, nearer than the edge
		float west = LON - 100 / 86.6f;
		// The 45–135 sector faces east, toward the rain; the 225–315 sector faces west, away from
		// it.
		NormalizedRainResult east = Loader.getResult(context, west, LAT, 150, 45, 135);
		assertEquals(80, east.getStrength());
		assertTrue(east.getProximity() > 50 && east.getProximity() < 90);
		assertEquals(0, Loader.getResult(context, west, LAT, 150, 225, 315).getStrength());

		// Longitude 10 and latitude 50 lie outside the provider's box, so the location is out of
		// reach.
		assertEquals(NormalizedRainResult.STATE_OUT_OF_REACH, Loader.getResult(context, 10, 50, 50, 0, 0).getState());
	}

	@Test
	public void noResultWithoutServer() {
		radar.stop();
		// With the server stopped, getResult returns null rather than a result with an error
		// state.
		assertNull(Loader.getResult(context, LON, LAT, 50, 0, 0));
	}

	@Test
	public void providersReplaceTheStoredOnes() {
		assertTrue(Loader.getProviders(context));
		assertEquals(Arrays.asList("Test Radar"), Util.getProviderCopyrights(context, -80, 40, -75, 37));
	}

	@Test
	public void errorReachesTheCrashEndpoint() {
		Loader.sendError(context, new IllegalStateException("disk full"));
		assertEquals(1, radar.errors.size());
		// The server receives the exception's text starting with its class name and message.
		assertTrue(radar.errors.get(0).startsWith("java.lang.IllegalStateException: disk full"));
	}
}
