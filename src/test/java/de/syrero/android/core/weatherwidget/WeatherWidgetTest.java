/*
 * Runs the weather widget end to end against a WeatherStand that is created before each test and
 * stopped after it. Each test creates a widget through the shadow AppWidgetManager at 250 × 110
 * dp, then configures, refreshes or taps it, or leaves it locked. The checks cover the drawn
 * picture and its content description, the configuration's result code, and the forecast screen
 * opened at a tapped day. They also cover the lock shown without weather queries, and the
 * cancelling of a location's periodic WorkManager update once no widget shows it. A purchase is
 * faked by setting the widget flag in the global preferences.
 */
package de.syrero.android.core.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.syrero.android.core.weather.Weather;
import de.syrero.rain.core.weather.WeatherStand;
import de.syrero.rain.core.weatherwidget.WeatherWidgetProvider;

import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.ClickableItem;
import unnamed.ForecastAdapter;
import unnamed.InAppBilling;
import unnamed.LayoutIds;
import unnamed.LocationHelper;
import unnamed.ResourceIds2;
import unnamed.StringRes2;
import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
    Context context = RuntimeEnvironment.getApplication();
    WeatherStand stand;
    AppWidgetManager manager;
    ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // °F and m/s
        stand = new WeatherStand(context, "1", "0");
        manager = AppWidgetManager.getInstance(context);
        widgets = shadowOf(manager);
        // the provider that the system reads from the manifest, for the app's own profile (null)
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, WeatherWidgetProvider.class);
        // The receiver is read with its meta-data, so the registered entry carries what the
        // manifest declares for the provider.
        info.providerInfo = context.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
        // Registering the entry lets the shadow manager list the provider among the installed
        // providers for the app's own profile.
        widgets.addInstalledProvidersForProfile(null, info);
    }

    @After
    public void tearDown() {
        stand.stop();
    }

    /** A weather widget on the home screen, 250 x 110 dp. */
    int addWidget() {
        int id = widgets.createWidget(WeatherWidgetProvider.class, LayoutIds.widget_weather);
        // MIN_WIDTH and MAX_HEIGHT are the two options that WidgetIdLookup.getWidgetSize reads as
        // width and height.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        // The size is stored after creation, because createWidget takes only the provider and the
        // layout.
        manager.updateAppWidgetOptions(id, size);
        return id;
    }

    /** The host's network tells the callbacks that the app's work waits on that it is up. */
    boolean networkUp() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities up = ShadowNetworkCapabilities.newInstance();
        shadowOf(up).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(up).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Each registered callback is told that the active network now has validated internet, so
        // work waiting on connectivity can start.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), up);
        // Returns true so the call can be chained inside waitUntil conditions, announcing the
        // network again on every poll.
        return true;
    }

    Activity configure(int id) {
        Intent intent = new Intent(context, WeatherWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup takes the activity through create, start and resume, so its configuration dialog
        // is already showing when this returns.
        return Robolectric.buildActivity(WeatherWidgetConfigureActivity.class, intent).setup().get();
    }

    @Test
    public void configuredWidgetShowsTheStandInsWeatherAndRefreshes() throws Exception {
        int id = addWidget();
        // bought, by the tests alone
        LocationHelper.getPreferences(context, null).edit().putBoolean(InAppBilling.PREFS_ + "widget", true).commit();
        Activity activity = configure(id);
        // the preview fetches the location's weather
        SharedPreferences stored = LocationHelper.getPreferences(context, null);
        // Confirming before the preview has stored the current weather, the forecast and the unwx
        // entry would race the fetch.
        WeatherStand.waitUntil(() -> stored.contains("weatherCurrent") && stored.contains("weatherForecast") && stored.contains("unwxCurrent"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WeatherStand.waitUntil(() -> widgets.getViewFor(id).findViewById(ResourceIds2.weather_static).getVisibility() == View.VISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject current = WeatherStand.stored(context, "weatherCurrent");
        ImageView picture = widgets.getViewFor(id).findViewById(ResourceIds2.weather_static);
        assertEquals(View.VISIBLE, picture.getVisibility());
        float density = context.getResources().getDisplayMetrics().density;
        // The bitmap spans the widget's full 250 dp width in pixels; at density 2 that is 500 px.
        assertEquals(Math.round(250 * density), ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        String summary = picture.getContentDescription().toString();
        // Setup chose °F, so the description holds the stored temperature as WeatherStand formats
        // it in Fahrenheit, the condition text, and the wind rounded in m/s.
        assertTrue(summary, summary.contains(WeatherStand.fahrenheit(current.getDouble("te"))));
        assertTrue(summary, summary.contains(context.getString(Weather.getCodeText(current.getString("ct")))));
        assertTrue(summary, summary.contains(Math.round(current.getDouble("ws")) + " m/s"));

        // the user switches to °C; the widget's refresh redraws it
        LocationHelper.getPreferences(context, null).edit().putString("unitsTemperature", "0").commit();
        // The expected label rounds the stored °C value as a float, for example 21.6 gives "22°".
        String celsius = Math.round((float) current.getDouble("te")) + "°";
        // Clicking the refresh view fires its pending intent, which makes the widget redraw with
        // the new unit.
        widgets.getViewFor(id).findViewById(ResourceIds2.refresh).performClick();
        WeatherStand.waitUntil(() -> widgets.getViewFor(id).findViewById(ResourceIds2.weather_static).getContentDescription().toString()
                .contains(celsius));
        summary = widgets.getViewFor(id).findViewById(ResourceIds2.weather_static).getContentDescription().toString();
        assertTrue(summary, summary.contains(celsius));
    }

    @Test
    public void boughtWidgetThatTheHostPlacesDrawsTheWeatherAndOpensTheTappedDay() throws Exception {
        // The flag is set before the widget exists, so the host's first update already draws
        // weather without any configuration step.
        LocationHelper.getPreferences(context, null).edit().putBoolean(InAppBilling.PREFS_ + "widget", true).commit();
        int id = addWidget();
        // networkUp runs on every poll and always returns true, so only the visibility check
        // decides when the wait ends.
        WeatherStand.waitUntil(() -> networkUp() && widgets.getViewFor(id).findViewById(ResourceIds2.weather_static).getVisibility() == View.VISIBLE);
        ImageView picture = widgets.getViewFor(id).findViewById(ResourceIds2.weather_static);
        assertEquals(View.VISIBLE, picture.getVisibility());
        String summary = picture.getContentDescription().toString();
        assertTrue(summary, summary.contains(WeatherStand.fahrenheit(WeatherStand.stored(context, "weatherCurrent").getDouble("te"))));

        // a tap on the last day opens the forecast screen at that day
        WeatherStand.waitUntil(() -> ((ViewGroup) widgets.getViewFor(id).findViewById(ResourceIds2.weather_static_day_clicks)).getChildCount() > 0);
        ViewGroup days = widgets.getViewFor(id).findViewById(ResourceIds2.weather_static_day_clicks);
        days.getChildAt(days.getChildCount() - 1).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent carries the tapped day's time, and the test builds the screen it
        // names from that same intent.
        long day = open.getLongExtra("de.syrero.android.core.weather.FORECAST_DAY_TIME", 0);
        Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        RecyclerView list = screen.findViewById(ViewIds.forecasts);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // The list moves to the day after setup, so the test polls until the first visible row is
        // past the top.
        WeatherStand.waitUntil(() -> rows.findFirstVisibleItemPosition() > 0);
        ClickableItem top = (ClickableItem) ((ForecastAdapter) list.getAdapter()).getItems().get(rows.findFirstVisibleItemPosition());
        // The top visible row must be the tapped day, matched by its time.
        assertEquals(day, top.time);
    }

    @Test
    public void lockedWidgetShowsItsLockAndAsksTheServerNothing() throws Exception {
        int id = addWidget();
        // Idling the main looper lets the provider's update for the new widget run to completion.
        shadowOf(Looper.getMainLooper()).idle();

        View view = widgets.getViewFor(id);
        TextView status = view.findViewById(ResourceIds2.status_text);
        // Without the widget flag, the status layer shows the widget's name and the weather
        // picture stays hidden.
        assertEquals(View.VISIBLE, view.findViewById(ResourceIds2.widget_status).getVisibility());
        assertEquals(context.getString(StringRes2.weather_widget_name), status.getText().toString());
        assertEquals(View.GONE, view.findViewById(ResourceIds2.weather_static).getVisibility());
        // The radar stand records every request, so the absence of /WeatherQuery shows that no
        // weather was fetched for the locked widget.
        assertFalse(stand.radar.requests.toString(), stand.radar.requests.toString().contains("/WeatherQuery"));

        // its configuration shows sample weather under the lock
        configure(id);
        View content = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(ResourceIds2.preview_lock);
        // preview_lock being present and visible marks the locked preview in the dialog.
        assertNotNull(content);
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    /** The state of the location's periodic widget update. */
    WorkInfo.State periodicState(String locationId) {
        String work = WeatherWidgetUpdaterWorker.getPeriodicUpdateAction(context, locationId);
        try {
            // get blocks on the future, and get(0) reads the first info under the unique name. Any
            // failure is rethrown unchecked so the helper can be called inside waitUntil lambdas.
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(work).get().get(0).getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void locationWhoseWidgetLeftStopsOnlyItsOwnPeriodicUpdates() throws Exception {
        // a second location "2" with a widget of its own, beside the main location's widget
        LocationHelper.getPreferences(context, null).edit().putStringSet("locations", Set.of("2")).commit();
        addWidget();
        int second = addWidget();
        // Only the second widget is assigned to "2"; the first stays on the main location.
        LocationHelper.getPreferences(context, "2").edit().putStringSet("widgets", Set.of("" + second)).commit();
        // Both locations get a periodic update, under the names that periodicState looks up.
        WeatherWidgetUpdaterWorker.schedulePeriodicUpdate(context, null);
        WeatherWidgetUpdaterWorker.schedulePeriodicUpdate(context, "2");
        // that widget now shows the main location, so "2" is on no widget any more
        LocationHelper.getPreferences(context, "2").edit().putStringSet("widgets", Set.of()).commit();
        // The test polls, announcing the network each time, until WorkManager reports the work of
        // "2" as CANCELLED.
        WeatherStand.waitUntil(() -> networkUp() && periodicState("2") == WorkInfo.State.CANCELLED);
        assertEquals(WorkInfo.State.CANCELLED, periodicState("2"));
        // The main location still has its widget, so its periodic work must not be cancelled.
        assertNotEquals(WorkInfo.State.CANCELLED, periodicState(null));
    }

    @Test
    public void configurationLabelsItsBackgroundAndItsBuyRow() {
        configure(addWidget());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The background control's label is the first child of the row that holds the control.
        ViewGroup background = (ViewGroup) dialog.findViewById(ResourceIds2.background).getParent();
        assertEquals(context.getString(R.string.config_background), ((TextView) background.getChildAt(0)).getText().toString());
        ViewGroup buy = dialog.findViewById(ResourceIds2.weather_widget_buy);
        // The buy row's first child must be the shop hint, so the purchase option carries a
        // visible label.
        assertEquals(context.getString(R.string.shopHint), ((TextView) buy.getChildAt(0)).getText().toString());
    }
}
