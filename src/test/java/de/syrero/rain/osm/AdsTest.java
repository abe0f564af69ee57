package de.syrero.rain.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;
import stubs.server.RadarServer;

/**
 * The main screen's ad slot on this host, where no ad ever loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	RadarServer radar;

	@Before
	public void startRadar() throws Exception {
		radar = RadarServer.start(0, new File("stubs/server/frames"));
		System.setProperty("rain.server", radar.url());
		// The OSM engine, with the privacy policy accepted before.
		Util.getPreferences(RuntimeEnvironment.getApplication(), -1).edit()
				.putInt("mapsImpl", 1).putBoolean("privacyPolicy", true).commit();
	}

	@After
	public void stopRadar() {
		System.clearProperty("rain.server");
		radar.stop();
	}

	static ViewGroup adSlotAfterStart() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		for (int i = 0; i < 12; i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		return main.findViewById(R.id.main_basic);
	}

	@Test
	public void noAdLoadsSoTheSlotShowsTheHouseAd() throws Exception {
		ViewGroup slot = adSlotAfterStart();

		assertEquals(View.VISIBLE, slot.getVisibility());
		assertEquals(1, slot.getChildCount());
		assertTrue(slot.getChildAt(0) instanceof WebView);
		assertEquals("https://www.app.example/charity_housead.html",
				shadowOf((WebView) slot.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void aRemoveAdsPurchaseSetByTheTestLeavesTheSlotEmpty() throws Exception {
		Util.getPreferences(RuntimeEnvironment.getApplication(), -1).edit().putBoolean("iap_remove_ads", true).commit();

		assertEquals(0, adSlotAfterStart().getChildCount());
	}
}
