package de.syrero.rain.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.osm.Main;
import stubs.server.RadarServer;
import unnamed.LegalNoticesFragment;

/**
 * The help screen opens from the main screen's menu; its pages show their texts.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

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
		Dialog privacy = ShadowDialog.getLatestDialog();
		if (privacy instanceof AlertDialog && privacy.isShowing()) {
			((AlertDialog) privacy).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Menu menu = shadowOf(main).getOptionsMenu();
		MenuItem help = null;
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
		assertEquals(LegalNoticesFragment.class.getName(), legal.getStringExtra("className"));
		MainFragmentActivity host = Robolectric.buildActivity(MainFragmentActivity.class, legal).setup().get();
		idle(1000);
		String notices = ((TextView) host.findViewById(R.id.help_legalNoticesText)).getText().toString();
		assertTrue(notices, notices.contains("Material Components") && notices.contains("Google Play services"));
	}
}
