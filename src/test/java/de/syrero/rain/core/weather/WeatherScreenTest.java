/*
 * Drives the weather forecast screens against the data that WeatherStand serves and that the app
 * stores in its preferences. Each test builds a WeatherAds or launcher activity, then uses
 * forecast() to run the main looper until the RecyclerView holds the current conditions, their
 * details row, a warnings row and a details row, with the first row bound. Assertions then compare
 * list items and bound views with the JSON stored under weatherCurrent, weatherForecast and
 * unwxCurrent, converted into the units set in setUp. The stand is stopped after every test so its
 * radar server does not outlive it.
 */
package de.syrero.rain.core.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import de.syrero.rain.core.Stand;
import de.syrero.rain.core.util.Utils;
import de.syrero.rain.osm.Main;

import unnamed.ClickableItem;
import unnamed.DayForecastItem;
import unnamed.DayForecastViewHolder;
import unnamed.DayForecastViewHolder2;
import unnamed.ForecastAdapter;
import unnamed.ForecastDetailItem;
import unnamed.ForecastItem;
import unnamed.PeriodItem;
import unnamed.ResourceIds2;
import unnamed.ViewIds;
import unnamed.WarningsData;

@RunWith(RobolectricTestRunner.class)
public class WeatherScreenTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Recreated for each test. Its constructor also writes the manual location and the units into
     * the global preferences before any activity is built.
     */
    WeatherStand stand;

    @Before
    public void setUp() throws Exception {
        // °F and km/h
        stand = new WeatherStand(context, "1", "4");
    }

    @After
    public void tearDown() {
        stand.stop();
    }

    /** The screen's list once the stand-in's current conditions, warnings and days are in it and shown. */
    static List<ForecastItem> forecast(Weather activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(ViewIds.forecasts);
        List<ForecastItem> items = ((ForecastAdapter) list.getAdapter()).getItems();
        // the current conditions' details row is the second; the three arrive in any order
        WeatherStand.waitUntil(() -> items.size() > 1 && items.get(1) instanceof DayForecastItem && items.stream().anyMatch(i -> i instanceof WarningsData)
                && items.stream().anyMatch(i -> i instanceof ForecastDetailItem) && list.findViewHolderForAdapterPosition(0) != null);
        // Index 1 holds a DayForecastItem only once the current conditions have arrived. The
        // callers read items.get(1) relying on this.
        return items;
    }

    @Test
    public void mainScreensWeatherItemOpensTheForecastOfItsLocation() throws Exception {
        // setup() takes the activity through create, start and resume to visible, so its menu
        // exists before the click.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(ViewIds.menu_weather);
        // The click only records the intent. The next screen is then built from that intent so it
        // keeps the extras the main screen put in.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WeatherAds.class.getName(), next.getComponent().getClassName());
        List<ForecastItem> items = forecast(Robolectric.buildActivity(WeatherAds.class, next).setup().get());
        assertEquals("Berlin", ((DayForecastItem) items.get(1)).moreText);
    }

    @Test
    public void launchersShowTheMainLocationsForecastAndGoBackToTheMainScreen() throws Exception {
        // Both launcher classes get the same checks, each started with ACTION_MAIN as a launcher
        // would start it.
        for (Class<? extends Weather> launcher : List.of(WeatherAdsLauncher.class, WeatherLauncher.class)) {
            Weather activity = Robolectric.buildActivity(launcher, new Intent(Intent.ACTION_MAIN)).setup().get();
            assertEquals("Berlin", ((DayForecastItem) forecast(activity).get(1)).moreText);
            // Up must finish the screen and start whichever class getMainActivityClass names for
            // this app.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
            assertEquals(Utils.getMainActivityClass(context).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void screenShowsCurrentConditionsAndTheDaysOfTheStandInInTheUsersUnits() throws Exception {
        // as the main screen's Weather item opens it
        Intent intent = new Intent(context, WeatherAds.class).setAction("none").putExtra("locationId", (String) null);
        WeatherAds activity = Robolectric.buildActivity(WeatherAds.class, intent).setup().get();
        RecyclerView list = activity.findViewById(ViewIds.forecasts);
        ForecastAdapter adapter = (ForecastAdapter) list.getAdapter();
        List<ForecastItem> items = adapter.getItems();
        // This wait checks the details and warnings rows and the first bound row. The three can
        // arrive in any order.
        WeatherStand.waitUntil(() -> items.stream().anyMatch(i -> i instanceof ForecastDetailItem)
                && items.stream().anyMatch(i -> i instanceof WarningsData) && list.findViewHolderForAdapterPosition(0) != null);

        // Expected values are read from the JSON the app stored, so the assertions do not depend
        // on the particular day in the served data.
        JSONObject current = WeatherStand.stored(context, "weatherCurrent");
        JSONArray days = WeatherStand.stored(context, "weatherForecast").getJSONArray("is");

        // the current conditions: temperature in °F, wind in km/h, the condition's name
        TextView temperature = list.findViewHolderForAdapterPosition(0).itemView.findViewById(ResourceIds2.day_temperatureMax);
        // fahrenheit rounds C*9/5+32 to a whole degree: 20.3 °C gives 68.54, shown as "69°".
        assertEquals(WeatherStand.fahrenheit(current.getDouble("te")), temperature.getText().toString());
        ClickableItem now = (ClickableItem) items.get(0);
        assertEquals(context.getString(Weather.getCodeText(current.getString("ct"))), now.symbolDescription);
        DayForecastItem details = (DayForecastItem) items.get(1);
        // Multiplying by 3.6 turns m/s into km/h: 4.2 gives 15.12, rounded to "15 km/h".
        assertTrue(details.windText, details.windText.contains(Math.round(current.getDouble("ws") * 3.6) + " km/h"));
        assertEquals("Berlin", details.moreText);

        // one row a day, in order, today open with its sunrise and sunset and its periods
        int day = 0;
        // Counting starts after the two current-condition rows. Day rows are ClickableItems that
        // are not PeriodItems, so an opened day's details and period rows are skipped.
        for (int i = 2; i < items.size(); i++) {
            if (items.get(i) instanceof ClickableItem && !(items.get(i) instanceof PeriodItem)) {
                ClickableItem row = (ClickableItem) items.get(i);
                JSONObject expected = days.getJSONObject(day++);
                assertEquals(expected.getLong("t"), row.time);
                assertEquals(WeatherStand.fahrenheit(expected.getDouble("tmx")), row.maxTemperature);
            }
        }
        // Every stored day must have produced exactly one row, in the stored order.
        assertEquals(days.length(), day);
        // With the warnings at index 2, today is at index 3 and opened. Its details therefore sit
        // at 4 and its first period at 5.
        assertEquals(context.getString(de.syrero.rain.core.R.string.weather_today), ((ClickableItem) items.get(3)).dayName);
        assertTrue(items.get(4) instanceof ForecastDetailItem);
        assertTrue(items.get(5) instanceof PeriodItem);

        // the warnings of the region and the source
        WarningsData warnings = (WarningsData) items.get(2);
        assertEquals(WeatherStand.stored(context, "unwxCurrent").getJSONArray("unwx").length(), warnings.warnings.size());
        // The bottom ticker must show the stored "a" field unchanged.
        assertEquals(current.getString("a"), ((TextView) activity.findViewById(ViewIds.bottom_ticker)).getText().toString());
    }

    @Test
    public void forecastIsDrawnInWhiteOnADarkBackground() throws Exception {
        Stand.device(RuntimeEnvironment.getApplication());
        WeatherAds activity = Robolectric.buildActivity(WeatherAds.class, new Intent(context, WeatherAds.class).setAction("none")).setup().get();
        forecast(activity);
        RecyclerView list = activity.findViewById(ViewIds.forecasts);
        WeatherStand.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        TextView temperature = list.findViewHolderForAdapterPosition(0).itemView.findViewById(ResourceIds2.day_temperatureMax);
        // The text colour is compared exactly. The background only needs a relative luminance
        // below 0.2, so any dark theme colour passes.
        assertEquals(Color.WHITE, temperature.getCurrentTextColor());
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue(Integer.toHexString(background.data), Color.luminance(background.data) < 0.2f);
    }

    /**
     * Native graphics mode measures real text, so getLineCount below reflects actual wrapping
     * instead of a fixed value.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dayPartsShowWindHumidityAndPrecipitationOnOneLineEach() throws Exception {
        WeatherAds activity = Robolectric.buildActivity(WeatherAds.class, new Intent(context, WeatherAds.class).setAction("none")).setup().get();
        forecast(activity);
        // today is open: its first period's row and the row below it with the period's details
        RecyclerView list = activity.findViewById(ViewIds.forecasts);
        // Position 6 may lie outside the laid-out rows, so the list is scrolled and the test waits
        // until a holder is bound there.
        list.scrollToPosition(6);
        WeatherStand.waitUntil(() -> list.findViewHolderForAdapterPosition(6) != null);
        DayForecastViewHolder2 part = (DayForecastViewHolder2) list.findViewHolderForAdapterPosition(6);
        for (TextView text : new TextView[]{part.windView, part.humidityView, part.precipitationView}) {
            assertEquals(text.getText().toString(), 1, text.getLineCount());
        }
    }

    @Test
    public void aSecondTapBeforeTheRedrawLeavesTheDayAsItIsListed() throws Exception {
        WeatherAds activity = Robolectric.buildActivity(WeatherAds.class, new Intent(context, WeatherAds.class).setAction("none")).setup().get();
        List<ForecastItem> items = forecast(activity);
        RecyclerView list = activity.findViewById(ViewIds.forecasts);
        ClickableItem today = (ClickableItem) items.get(3);
        View row = ((DayForecastViewHolder) list.findViewHolderForAdapterPosition(3)).mainLayout;
        // The two clicks run without idling the looper between them. Whatever isExpanded then
        // reports, the details row must be at index 4 exactly when the day is expanded.
        row.performClick();
        row.performClick();
        assertEquals(today.isExpanded(), items.get(4) == today.details);
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void warningsKeepTheirOrderInRightToLeftLayouts() throws Exception {
        WeatherAds activity = Robolectric.buildActivity(WeatherAds.class, new Intent(context, WeatherAds.class).setAction("none")).setup().get();
        WarningsData warnings = (WarningsData) forecast(activity).get(2);
        RecyclerView list = activity.findViewById(ViewIds.forecasts);
        JSONArray stored = WeatherStand.stored(context, "unwxCurrent").getJSONArray("unwx");
        // The same holder is bound twice to check that rebinding in a right-to-left layout leaves
        // the warnings in their stored order.
        for (int bind = 0; bind < 2; bind++) {
            ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.findViewHolderForAdapterPosition(2), 2);
            for (int i = 0; i < stored.length(); i++) {
                assertEquals(stored.getJSONObject(i).getString("eid"), warnings.warnings.get(i).eventId);
            }
        }
    }
}
