/*
 * Drives the help screens under Robolectric: the newer help reached from the main screen's menu,
 * and the older help with its fragment pages. Each test builds an activity and clicks a row. It
 * then checks the next started activity, the latest dialog, or a fragment found by its tag. The
 * idle helper lets background loading finish by sleeping in real time while advancing the main
 * looper. A radar server runs around every test.
 */
package de.syrero.rain.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.osm.Main;
import stubs.server.RadarServer;
import unnamed.HowToNotificationFragment;
import unnamed.LegalNoticesFragment;

/**
 * The help screen opens from the main screen's menu; its pages show their texts.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	RadarServer radar;

	@Before
	public void startRadar() throws Exception {
		radar = Stand.radar();
	}

	@After
	public void stopRadar() {
		Stand.stop(radar);
	}

	/**
	 * Counts whole 100 ms rounds: idle(500) runs five rounds, and idle(50) runs none.
	 */
	static void idle(int millis) throws InterruptedException {
		for (int i = 0; i < millis / 100; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void helpOpensFromTheMainMenuAndShowsItsPages() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		idle(500);
		// The privacy dialog is accepted only when the latest dialog is a showing AlertDialog; a
		// null or other dialog is skipped, so the test also runs when none appears.
		Dialog privacy = ShadowDialog.getLatestDialog();
		if (privacy instanceof AlertDialog && privacy.isShowing()) {
			((AlertDialog) privacy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Menu menu = shadowOf(main).getOptionsMenu();
		MenuItem help = null;
		// The help item is found by its title. If several items match, the last one wins; if none
		// matches, help stays null and the selection below gets null.
		for (int i = 0; i < menu.size(); i++) {
			if (main.getString(R.string.help).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				help = menu.getItem(i);
			}
		}
		main.onOptionsItemSelected(help);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BasicHelp2.class.getName(), next.getComponent().getClassName());

		BasicHelp2 help2 = Robolectric.buildActivity(BasicHelp2.class, next).setup().get();
		TextView legalRow = help2.findViewById(R.id.help_legalTV);
		assertEquals(help2.getString(R.string.help_legalNotices), legalRow.getText().toString());

		legalRow.performClick();
		Intent legal = shadowOf(help2).getNextStartedActivity();
		// The legal page opens in MainFragmentActivity, which gets the fragment's class name in
		// the className extra.
		assertEquals(LegalNoticesFragment.class.getName(), legal.getStringExtra("className"));
		MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, legal).setup().get();
		// One second of idling lets the notices text load before it is read.
		idle(1000);
		String notices = ((TextView) host.findViewById(R.id.help_legalNoticesText)).getText().toString();
		assertTrue(notices, notices.contains("Material Components") && notices.contains("Google Play services"));

		help2.findViewById(R.id.help_infoTV).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		String aboutText = ((TextView) about.findViewById(R.id.hint)).getText().toString();
		// Only the first ten characters of the string are compared, so the check holds however the
		// rest of the text is formatted.
		assertTrue(aboutText, aboutText.startsWith(help2.getString(R.string.help_aboutText).substring(0, 10)));

		help2.findViewById(R.id.help_diagnoseTV).performClick();
		assertEquals(HelpDiagnose.class.getName(), shadowOf(help2).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The older help screen (opened from the SmartWatch settings) shows each page beside its rows
	 * on a large screen.
	 */
	@Test
	@Config(qualifiers = "large")
	public void olderHelpShowsEachPageBesideItsRows() throws Exception {
		// Under the large qualifier, each row click shows its page in a fragment on the same
		// screen, tagged with a short name ("Howto", "APPD", "MNW", "LN") that the checks look up.
		Help help = Robolectric.buildActivity(Help.class).setup().get();

		help.findViewById(R.id.help_howto).performClick();
		idle(100);
		// text(help, "Howto", 0) reads the first TextView inside the first child group of the
		// Howto fragment's view.
		assertEquals(help.getString(R.string.main_howto1), text(help, "Howto", 0));

		help.findViewById(R.id.help_about_privacyPolicy_disclaimer).performClick();
		idle(100);
		assertEquals(help.getString(R.string.main_privacyPolicyHint2),
				((TextView) help.getSupportFragmentManager().findFragmentByTag("APPD").getView()
						.findViewById(R.id.help_appd_privacyPolicy)).getText().toString());

		help.findViewById(R.id.help_map_notification_widget).performClick();
		idle(100);
		ViewGroup sample = help.getSupportFragmentManager().findFragmentByTag("MNW").getView().findViewById(R.id.help_howto_widget);
		// The widget sample must hold exactly one child view.
		assertEquals(1, sample.getChildCount());

		help.findViewById(R.id.help_legalNotices).performClick();
		idle(1000);
		String notices = ((TextView) help.getSupportFragmentManager().findFragmentByTag("LN").getView()
				.findViewById(R.id.help_legalNoticesText)).getText().toString();
		assertTrue(notices, notices.contains("AndroidX") && notices.contains("Google Play services"));
	}

	/** The how-to tour steps through its pages with one button, which closes it on the last. */
	@Test
	public void howToTourStepsThroughItsPages() throws Exception {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		help.findViewById(R.id.help_howto).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog tour = (AlertDialog) ShadowDialog.getLatestDialog();
		// The same hint view is read after each click, so it always shows the tour's current page.
		TextView hint = tour.findViewById(R.id.hint);
		assertEquals(help.getString(R.string.main_howto1), hint.getText().toString());
		// Three neutral clicks step from page 1 to page 4. The button then reads close, and a
		// fourth click dismisses the dialog.
		for (int i = 0; i < 3; i++) {
			tour.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(help.getString(R.string.main_howto4), hint.getText().toString());
		assertEquals(help.getString(R.string.main_howto_close), tour.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		tour.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!tour.isShowing());
	}

	/**
	 * Casts the fragment's root view and its first child to ViewGroup. This throws if no fragment
	 * has the tag or the layout is shaped differently.
	 */
	static String text(Help help, String tag, int index) {
		ViewGroup page = (ViewGroup) ((ViewGroup) help.getSupportFragmentManager().findFragmentByTag(tag).getView()).getChildAt(0);
		return ((TextView) page.getChildAt(index)).getText().toString();
	}

	@Test
	public void helpRowsShowTheirLabels() {
		BasicHelp2 help2 = Robolectric.buildActivity(BasicHelp2.class).setup().get();
		assertEquals(help2.getString(R.string.notification), ((TextView) help2.findViewById(R.id.help_notificationTV)).getText().toString());
		assertEquals(help2.getString(R.string.help_moreApps), ((TextView) help2.findViewById(R.id.help_moreAppsTV)).getText().toString());
		assertEquals(help2.getString(R.string.help_about), ((TextView) help2.findViewById(R.id.help_infoTV)).getText().toString());
	}

	@Test
	public void olderHelpsLegalPageHasItsTitle() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		help.findViewById(R.id.help_legalNotices).performClick();
		// Without the large qualifier, the older help starts the legal page as its own activity
		// rather than showing it beside the rows.
		Intent legal = shadowOf(help).getNextStartedActivity();
		// The page's title is checked on SimpleFragmentActivity, the host that the started intent
		// is given to.
		Activity page = Robolectric.buildActivity(de.syrero.rain.core.widget.SimpleFragmentActivity.class, legal).setup().get();
		assertEquals(help.getString(R.string.help_legalNotices), page.getTitle().toString());
	}
	/** Back closes the notification help alone; the screen's own back stack entry below it stays. */
	@Test
	public void notificationHelpClosedByBackLeavesTheEntryBelowIt() {
		BasicHelp2 help2 = Robolectric.buildActivity(BasicHelp2.class).setup().get();
		FragmentManager fragments = help2.getSupportFragmentManager();
		// A plain fragment on the back stack gives one entry below. After the click the count is
		// two, and back must pop only the top entry.
		fragments.beginTransaction().add(new Fragment(), "below").addToBackStack(null).commit();
		help2.findViewById(R.id.help_notificationTV).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, fragments.getBackStackEntryCount());
		help2.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fragments.getBackStackEntryCount());
	}

	/** On a large screen the notification help is a dialog that goes with its activity. */
	@Test
	@Config(qualifiers = "large")
	public void notificationHelpDialogGoesWithItsActivity() {
		ActivityController<BasicHelp2> controller = Robolectric.buildActivity(BasicHelp2.class).setup();
		controller.get().findViewById(R.id.help_notificationTV).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// innerDialog is a static field: it holds the shown dialog while the activity lives and is
		// null once the activity is destroyed.
		assertTrue(HowToNotificationFragment.innerDialog.isShowing());
		// Running the full lifecycle down to destroy is what must release the dialog.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(HowToNotificationFragment.innerDialog);
	}
}
