/*
 * Exercises the OSM main screen's ad slot, shop entries and privacy dialog. In every test the
 * radar server from Stand is running and the preferences hold maps engine 1 and an accepted
 * privacy policy, unless a test removes the policy. Tests commit purchase flags straight into the
 * preferences before building Main, then step the main looper so the screen's delayed work runs.
 * adSlotAfterStart and startFocused share that stepped wait, and startFocused also dismisses
 * dialogs that appear. openShop checks that the shop fragment lists products with a placeholder
 * price.
 */
package de.syrero.rain.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.google.android.gms.analytics.Tracker;

import de.syrero.rain.core.Stand;
import de.syrero.rain.core.R;
import de.syrero.rain.core.util.Util;
import stubs.server.RadarServer;
import unnamed.LocationHelper;
import unnamed.ViewIds;

/**
 * The main screen's ad slot, shop entries and privacy opt-in on this host, where no ad ever loads
 * and the billing service is absent.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	RadarServer radar;

	@Before
	public void startRadar() throws Exception {
		radar = Stand.radar();
		// The OSM engine, with the privacy policy accepted before.
		Util.getPreferences(RuntimeEnvironment.getApplication(), -1).edit()
				.putInt("mapsImpl", 1).putBoolean("privacyPolicy", true).commit();
	}

	@After
	public void stopRadar() {
		Stand.stop(radar);
	}

	static ViewGroup adSlotAfterStart() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Twelve rounds of 250 ms real sleep plus 250 ms of looper time, about 3 s of each. This
		// lets background threads and posted main-thread work both move forward.
		for (int i = 0; i < 12; i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		// main_basic is the container the ad slot tests inspect.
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
		// The flag is committed before the screen is built, so the start already sees the
		// purchase.
		Util.getPreferences(RuntimeEnvironment.getApplication(), -1).edit().putBoolean("iap_remove_ads", true).commit();

		assertEquals(0, adSlotAfterStart().getChildCount());
	}

	/** The main screen with its window focused and no dialog in front. */
	static Main startFocused() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true).get();
		for (int i = 0; i < 12; i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			// Any dialog that shows during the wait is dismissed, so no hint stays in front of the
			// screen for the test's own clicks.
			Dialog hint = ShadowDialog.getLatestDialog();
			if (hint != null && hint.isShowing())
				hint.dismiss();
		}
		return main;
	}

	/** The shop in front, listing its products without a store price. */
	static Fragment openShop(Main main) {
		// Pending main-thread work runs first, so the shop fragment has been added and its view
		// exists.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shop = main.getSupportFragmentManager().findFragmentByTag("shopDialog");
		ListView list = shop.getView().findViewById(R.id.shop_products);
		// The list must not be empty, or the price loop below would check nothing.
		assertTrue(list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Without a billing service no price arrives, so every row keeps the placeholder "-".
			assertEquals("-", ((TextView) row.findViewById(R.id.product_price)).getText().toString());
		}
		return shop;
	}

	@Test
	public void shareRowAndASecondLocationOpenTheShopWhileTheBillingSetupFails() throws Exception {
		Main main = startFocused();
		// the billing connection of the start ends in the code's own setup error record
		assertTrue(Util.getPreferences(main, -1).getString("iap_error_inventory3", "").contains(" init fail IabResult setup"));
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(ViewIds.menu_subscription).isVisible());

		main.onOptionsItemSelected(new RoboMenuItem(10)); // share
		shadowOf(Looper.getMainLooper()).idle();
		// The full-version row in the share dialog must be visible here. The subscription test
		// expects GONE for the same view.
		View full = ShadowDialog.getLatestDialog().findViewById(ViewIds.widgetTheme_full);
		assertEquals(View.VISIBLE, full.getVisibility());
		full.performClick();
		Fragment fromShare = openShop(main);
		// Back closes the shop, so the next openShop must find a newly opened fragment.
		main.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// the main location and one more: a tapped place is not added before an unlock
		Util.getPreferences(main, -1).edit().putStringSet("locations", new HashSet<>(Arrays.asList("1"))).commit();
		main.coreMain.addPoi("Place", new double[] { 8.5, 50.1 });
		// A different fragment instance shows that adding the place opened the shop again. The
		// count of 2 is the main location plus id 1, so the place was not added.
		assertNotSame(fromShare, openShop(main));
		assertEquals(2, LocationHelper.getLocationIds(main).length);
	}

	@Test
	public void aFullSubscriptionSetByTheTestHidesTheShareRowAndLinksToItsManagement() throws Exception {
		Util.getPreferences(RuntimeEnvironment.getApplication(), -1).edit().putBoolean("iap_sub_full_yearly_23", true).commit();
		Main main = startFocused();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(ViewIds.menu_subscription).isVisible());
		main.onOptionsItemSelected(menu.findItem(ViewIds.menu_subscription));
		// The link carries the package name and the product id, which is the flag key without its
		// iap_ prefix.
		assertEquals("http://play.google.com/store/account/subscriptions?package=" + main.getPackageName() + "&sku=sub_full_yearly_23",
				shadowOf(main).getNextStartedActivity().getDataString());

		main.onOptionsItemSelected(new RoboMenuItem(10));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(ViewIds.widgetTheme_full).getVisibility());
	}

	@Test
	public void theStartsPrivacyDialogStoresTheAnalyticsOptInAndNothingIsSentBefore() throws Exception {
		// Removing the flag makes the start show the privacy dialog. The tracker's log tag must
		// stay empty until the dialog is accepted.
		Util.getPreferences(RuntimeEnvironment.getApplication(), -1).edit().remove("privacyPolicy").commit();
		Main main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true).get();
		// One second of looper time lets the dialog be shown before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(ShadowLog.getLogsForTag(Tracker.LOG_TAG).isEmpty());

		((CheckBox) privacy.findViewById(R.id.checkbox)).setChecked(true);
		((android.app.AlertDialog) privacy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Util.getPreferences(main, -1).getBoolean("privacyPolicy", false));
		assertTrue(Util.getPreferences(main, -1).getBoolean("googleAnalytics", false));
		// After the opt-in is stored, this menu action must produce a tracked event. The log is
		// polled for up to 2 s, 20 rounds of 100 ms, while the looper is idled.
		main.onOptionsItemSelected(new RoboMenuItem(7)); // viewing direction
		for (int i = 0; i < 20 && ShadowLog.getLogsForTag(Tracker.LOG_TAG).isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShadowLog.getLogsForTag(Tracker.LOG_TAG).stream().anyMatch(l -> l.msg.contains("Line of Sight")));
	}
}
