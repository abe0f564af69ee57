/*
 * Robolectric tests that start the settings pages and the weather screen through their activities,
 * as the app does, and check that each locked page shows a disabled entry and a buy row that opens
 * the shop dialog, whose rows show "-" for the price. settings() builds the activity and returns
 * its fragment manager. lockedPageOpensTheShop() then walks one sub-page and returns to the root
 * page, so several calls can share one manager. idle() runs after every click or start, so posted
 * fragment transactions take effect before the checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.weather.WeatherAds;
import de.syrero.rain.core.weather.WeatherStand;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The shop's entries on the settings pages and the weather screen, where the billing service is
 * absent.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopEntriesTest {
    /**
     * Application context, used both to build intents and to write the global preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, including fragment commits posted by clicks and
     * activity setup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shop dialog under tag, listing its products without a store price. */
    private static void assertShopOpen(FragmentManager fm, String tag) {
        Fragment shop = fm.findFragmentByTag(tag);
        assertNotNull(tag, shop);
        // The cast and getDialog() assume the fragment under the tag is a DialogFragment that is
        // already showing.
        ListView list = ((DialogFragment) shop).getDialog().findViewById(R.id.shop_products);
        assertTrue(list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        // The first row's price reads "-", since no store price was ever loaded.
        assertEquals("-", ((TextView) row.findViewById(R.id.product_price)).getText().toString());
    }

    /** The settings page as the program starts it: in MainFragmentActivity, for fragment. */
    private FragmentManager settings(Class<?> fragment, String locationId) {
        // The intent names the fragment both as a Class and by its name; a null locationId starts
        // the global settings.
        Intent intent = new Intent(context, MainFragmentActivity.class).setAction("none")
                .putExtra("class", fragment).putExtra("className", fragment.getName()).putExtra("locationId", locationId);
        // setup() drives the activity through create, start and resume, and idle() then runs the
        // fragment transaction it queued.
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        idle();
        return activity.getSupportFragmentManager();
    }

    /** Opens the sub-page, which shows its buy row and a locked entry; the row opens the shop. */
    private static void lockedPageOpensTheShop(FragmentManager fm, String page, String buy, String lockedKey, String tag) {
        ((PreferenceFragmentCompat) fm.findFragmentById(ViewIds.fragmentActivity)).findPreference(page).performClick();
        idle();
        // The fragment is looked up again because the click replaced the root page with the
        // sub-page in the same container.
        PreferenceFragmentCompat locked = (PreferenceFragmentCompat) fm.findFragmentById(ViewIds.fragmentActivity);
        assertFalse(lockedKey, locked.findPreference(lockedKey).isEnabled());
        locked.findPreference(buy).performClick();
        idle();
        assertShopOpen(fm, tag);
        ((DialogFragment) fm.findFragmentByTag(tag)).dismiss();
        // The dismissal has to run before the back stack is popped. Popping returns to the root
        // page, so the next call can find its page key.
        idle();
        fm.popBackStackImmediate();
    }

    @Test
    public void eachLockedSettingsPageShowsItsBuyRowWhichOpensTheShop() {
        // the settings as MainCoreAds.openSettings starts them
        FragmentManager fm = settings(SettingsFragment.class, null);
        lockedPageOpensTheShop(fm, "config_display_more", "buyDisplay", "animationSpeed", "display");
        lockedPageOpensTheShop(fm, "alarm_more", "buyAlarms", "sector", "alarms");
        // The locations page's buy row opens the shop under the "alarms" tag, just as the alarm
        // page's row does.
        lockedPageOpensTheShop(fm, "location_main_automaticSettings", "buyLocations", "locationIntervalDynamic", "alarms");
        // a location's page as the location list opens it
        LocationHelper.getPreferences(context, null).edit().putStringSet("locations", new HashSet<>(Arrays.asList("1"))).commit();
        lockedPageOpensTheShop(settings(ShopAlarmsPreferenceFragment.class, "1"), "alarm_more", "buyAlarms", "sector", "alarms");
    }

    @Test
    public void weatherScreensBuyItemOpensTheShopUntilAdsAreRemovedByTheTest() throws Exception {
        // Stopped in the finally block, so it does not outlive the test even when an assertion
        // fails.
        WeatherStand stand = new WeatherStand(context, "0", "0");
        try {
            Intent intent = new Intent(context, WeatherAds.class).setAction("none").putExtra("locationId", (String) null);
            WeatherAds weather = Robolectric.buildActivity(WeatherAds.class, intent).setup().get();
            RoboMenu menu = new RoboMenu(weather);
            weather.onCreateOptionsMenu(menu);
            // Menu item 14 must be handled (true) and must open the dialog tagged "shopDialog".
            assertTrue(weather.onOptionsItemSelected(menu.findItem(14)));
            idle();
            assertShopOpen(weather.getSupportFragmentManager(), "shopDialog");

            // Marks remove_ads as owned under its PREFS_ key. A new activity and menu are built so
            // that the options menu is created after the flag is set, and item 14 must then be
            // gone.
            LocationHelper.getPreferences(context, null).edit().putBoolean(InAppBilling.PREFS_ + "remove_ads", true).commit();
            weather = Robolectric.buildActivity(WeatherAds.class, intent).setup().get();
            menu = new RoboMenu(weather);
            weather.onCreateOptionsMenu(menu);
            assertNull(menu.findItem(14));
        } finally {
            stand.stop();
        }
    }
}
