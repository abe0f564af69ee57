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
    private final Context context = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shop dialog under tag, listing its products without a store price. */
    private static void assertShopOpen(FragmentManager fm, String tag) {
        Fragment shop = fm.findFragmentByTag(tag);
        assertNotNull(tag, shop);
        ListView list = ((DialogFragment) shop).getDialog().findViewById(R.id.shop_products);
        assertTrue(list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("-", ((TextView) row.findViewById(R.id.product_price)).getText().toString());
    }

    @Test
    public void eachLockedSettingsPageShowsItsBuyRowWhichOpensTheShop() {
        // as MainCoreAds.openSettings starts the settings
        Intent intent = new Intent(context, MainFragmentActivity.class).setAction("none")
                .putExtra("class", SettingsFragment.class).putExtra("className", SettingsFragment.class.getName());
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        String[][] pages = { { "config_display_more", "buyDisplay", "animationSpeed", "display" },
                { "alarm_more", "buyAlarms", "sector", "alarms" },
                { "location_main_automaticSettings", "buyLocations", "locationIntervalDynamic", "alarms" } };
        for (String[] page : pages) {
            PreferenceFragmentCompat settings = (PreferenceFragmentCompat) fm.findFragmentById(ViewIds.fragmentActivity);
            settings.findPreference(page[0]).performClick();
            idle();
            PreferenceFragmentCompat locked = (PreferenceFragmentCompat) fm.findFragmentById(ViewIds.fragmentActivity);
            assertFalse(page[2], locked.findPreference(page[2]).isEnabled());
            locked.findPreference(page[1]).performClick();
            idle();
            assertShopOpen(fm, page[3]);
            ((DialogFragment) fm.findFragmentByTag(page[3])).dismiss();
            idle();
            fm.popBackStackImmediate();
        }
    }

    @Test
    public void weatherScreensBuyItemOpensTheShopUntilAdsAreRemovedByTheTest() throws Exception {
        WeatherStand stand = new WeatherStand(context, "0", "0");
        try {
            Intent intent = new Intent(context, WeatherAds.class).setAction("none").putExtra("locationId", (String) null);
            WeatherAds weather = Robolectric.buildActivity(WeatherAds.class, intent).setup().get();
            RoboMenu menu = new RoboMenu(weather);
            weather.onCreateOptionsMenu(menu);
            assertTrue(weather.onOptionsItemSelected(menu.findItem(14)));
            idle();
            assertShopOpen(weather.getSupportFragmentManager(), "shopDialog");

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
