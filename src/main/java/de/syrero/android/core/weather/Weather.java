/*
 * Shows current conditions, a multi-day forecast and, when a warnings endpoint is set, weather
 * warnings for one saved location in a single RecyclerView. startTasks runs on resume, on a
 * location switch and after a unit change, and it launches up to three background tasks. Each task
 * reads a per-location SharedPreferences cache with its own freshness window, or posts
 * coordinates, device id and unit parameters to its endpoint. It then parses the JSON and hands
 * the items to the shared ForecastAdapter on the UI thread. The current and forecast tasks offer
 * their resolved time zone into a queue owned by the warnings task, and the forecast task may wait
 * briefly on getCurrentSync for the current task. Subclasses must implement initValues,
 * getDefaultTheme, startMainActivity and openPrivacyPolicy.
 */
package de.syrero.android.core.weather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.BidiFormatter;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialSplitButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AsyncTaskBase;
import unnamed.Analytics;
import unnamed.ClickableItem;
import unnamed.DayForecastItem;
import unnamed.DeviceUtil;
import unnamed.ErrorReporter;
import unnamed.ForecastAdapter;
import unnamed.ForecastDetailItem;
import unnamed.ForecastHost;
import unnamed.ForecastItem;
import unnamed.HttpClientUtil;
import unnamed.IconFactory;
import unnamed.LayoutIds;
import unnamed.LocationHelper;
import unnamed.NetworkPolicy;
import unnamed.PeriodItem;
import unnamed.StringIds;
import unnamed.UnitPrefs;
import unnamed.ViewIds;
import unnamed.WarningItem;
import unnamed.WarningsData;

/**
 * Base activity that hosts the forecast list, the location switcher in the action bar, the unit
 * toggles in the menu and the attribution ticker at the bottom.
 */
public abstract class Weather extends AppCompatActivity implements ForecastHost {

    /**
     * Menu item ids. onOptionsItemSelected matches these same ids, so any new value must not
     * collide with android.R.id.home or with another id here.
     */
    private static final int MENU_ID_PRECIPITATION = 11;
    private static final int MENU_ID_SHARE = 13;

    private static final int MENU_ID_TEMPERATURE = 9;
    private static final int MENU_ID_WIND = 10;

    /**
     * Precipitation unit labels, indexed 0 and 1 by getPrecipitationUnit; the chosen one is drawn
     * on the menu icon and inserted into the precipitation amount text.
     */
    protected static final String PRECIPITATION_INH = "in";
    protected static final String PRECIPITATION_MMH = "mm";

    /**
     * Temperature labels used only for the menu icon; stored unit index 0 selects Celsius and any
     * other value selects Fahrenheit.
     */
    protected static final String TEMPERATURE_CELCIUS = "°C";
    protected static final String TEMPERATURE_FAHRENHEIT = "°F";

    /**
     * Wind unit labels, indexed 0 to 4 by getWindUnit; the wind menu item cycles through them in
     * that index order.
     */
    protected static final String WIND_BEAUFORT = "bft";
    protected static final String WIND_KMH = "km/h";
    protected static final String WIND_KNOTS = "kn";
    protected static final String WIND_MPH = "mph";
    protected static final String WIND_MS = "m/s";
    /**
     * Assigned near the end of onCreate, so any code that logs an event must run after onCreate
     * has finished.
     */
    protected Analytics appTracker;
    /**
     * Marquee line that shows the combined data attribution of the current and forecast tasks.
     */
    TextView bottomTicker;
    /**
     * Passed to the adapter and to IconFactory to scale icons; its value is read when those are
     * built, so it must already be set by then.
     */
    protected float density;
    protected ForecastAdapter forecastsAdapter;
    protected RecyclerView forecastsView;
    /**
     * Split button shown as the action bar's custom view when more than one location exists; it
     * stays null in the single-location layout.
     */
    MaterialSplitButton locations3;
    MaterialButton locations3main;
    Button locations3more;
    /**
     * Colors start at -1 and are read when createItemAdapter runs in onCreate and when icons are
     * built, so the intended values must be in place before that point.
     */
    @ColorInt
    protected int accent = -1;
    /**
     * The attribution from the last successful current and forecast results; each task's
     * onPostExecute joins its own attribution with the other's when they differ.
     */
    String attributionCurrent = null;
    String attributionForecast = null;
    /**
     * Created while the activity is constructed, so it is bound to that thread's looper; it is
     * handed to the adapter.
     */
    protected Handler callback = new Handler();
    @ColorInt
    protected int color = -1;
    @ColorInt
    protected int colorDark = -1;
    @ColorInt
    protected int colorOnPrimaryDark = -1;
    @ColorInt
    protected int primaryDark = -1;
    /**
     * The latest warnings task. Besides showing warnings, it owns the time-zone queue that
     * startTasks and the unit toggles pass to the other two tasks.
     */
    protected WarningsTask getWarnings = null;
    /**
     * When true, the first forecast day built by addDays is expanded and the flag is then cleared;
     * a pending scroll target or a restored state turns it off.
     */
    boolean expandInitial = true;
    /**
     * Endpoints posted to by CurrentWeatherTask and ForecastTask; origin is passed along with
     * every request.
     */
    protected String urlCurrent = null;
    protected String urlForecast = null;
    protected String origin = null;
    protected Drawable drawableExpandMore = null;
    protected Drawable drawableExpandLess = null;
    protected Drawable drawableChevronLeft = null;
    protected Drawable drawableChevronRight = null;
    /**
     * The warnings endpoint. When it is null, no WarningsTask is started, the adapter is told
     * there are no warnings, and onStop leaves warnings alone.
     */
    protected String urlUnwx = null;
    /**
     * Set when the activity was opened as a MAIN action or from a shortcut; goBack then opens the
     * main activity after finishing this one.
     */
    boolean fromLauncher = false;
    /**
     * True when the location name is the activity title; false when it is shown on locations3main
     * inside the custom action bar view.
     */
    boolean showTitle = true;
    /**
     * Current wind and precipitation unit labels, loaded from globalPreferences in onCreate and
     * changed by the menu toggles; the tasks use them directly as text.
     */
    protected String windUnit = WIND_MS;
    protected String precipitationUnit = PRECIPITATION_MMH;
    /**
     * Kept so that the unit toggles can swap each icon in place without rebuilding the menu.
     */
    MenuItem temperatureMI = null;
    MenuItem windMI = null;
    MenuItem precipitationMI = null;

    /**
     * Looks up a string resource id by field name through reflection on StringIds. A server
     * condition code such as the "ct" value must match a field name exactly, or an
     * IllegalStateException is thrown and not handled by the tasks' JSONException catch.
     */
    public static int getCodeText(String ct) {
        try {
            return StringIds.class.getField(ct).getInt(null);
        } catch (Exception e) {
            throw new IllegalStateException("didn't find R.string." + ct, e);
        }
    }

    /**
     * Returns the number of calendar days from n to c, positive when c is later. Within the same
     * year this is a day-of-year difference; across years the days of each year in between are
     * added up.
     */
    public static int getDayDifference(Calendar c, Calendar n) {
        // The loop below moves c back year by year, so both calendars are cloned to leave the
        // caller's instances unchanged.
        c = (Calendar) c.clone();
        n = (Calendar) n.clone();
        // For example, c on day 40 and n on day 35 of the same year gives 5.
        if (c.get(Calendar.YEAR) == n.get(Calendar.YEAR)) {
            return c.get(Calendar.DAY_OF_YEAR) - n.get(Calendar.DAY_OF_YEAR);
        }
        int nseconds = 0;
        boolean change = false;
        // The later date is always walked back, so the calendars are swapped and the sign is
        // flipped at the end.
        if (n.get(Calendar.YEAR) > c.get(Calendar.YEAR)) {
            Calendar t = n;
            n = c;
            c = t;
            change = true;
        }
        // The later date's day-of-year is captured before the year shift, because stepping from a
        // leap day back to a non-leap year would change it.
        int cdoy = c.get(Calendar.DAY_OF_YEAR);
        // Each step back adds the length of the year c lands in. Example: c is Jan 2 2025 (day 2)
        // and n is Dec 31 2024 (day 366). One step adds 366, then 366 is subtracted and 2 is
        // added, giving 2.
        while (c.get(Calendar.YEAR) > n.get(Calendar.YEAR)) {
            c.add(Calendar.YEAR, -1);
            nseconds += c.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        nseconds -= n.get(Calendar.DAY_OF_YEAR);
        nseconds += cdoy;
        return change ? -nseconds : nseconds;
    }

    /**
     * Maps a bearing in degrees to one of 16 compass point strings; -1 means unknown and yields
     * "-". The bearing is expected in the range 0 to below 360, because the index math does not
     * handle other negative values.
     */
    public static String getDirection(Context context, double dir) {
        if (dir == -1) {
            return "-";
        }
        // Sixteen points at 22.5° spacing, starting at north and going clockwise, followed by
        // north again.
        final int[] DIRS = new int[]{
                StringIds.weather_direction_n,
                StringIds.weather_direction_nne,
                StringIds.weather_direction_ne,
                StringIds.weather_direction_ene,
                StringIds.weather_direction_e,
                StringIds.weather_direction_ese,
                StringIds.weather_direction_se,
                StringIds.weather_direction_sse,
                StringIds.weather_direction_s,
                StringIds.weather_direction_ssw,
                StringIds.weather_direction_sw,
                StringIds.weather_direction_wsw,
                StringIds.weather_direction_w,
                StringIds.weather_direction_wnw,
                StringIds.weather_direction_nw,
                StringIds.weather_direction_nnw,
                StringIds.weather_direction_n,
        };

        // Shifting by half a sector (11.25°) centres each sector on its point. For example, 350°
        // becomes 361.25, then 1.25 after the modulo, giving index 0 (N); 348° becomes 359.25,
        // giving index 15 (NNW).
        dir = (dir + 360f / 32) % 360;
        int idx = (int) Math.floor(dir / (360f / 16));
        return context.getString(DIRS[idx]);
    }

    /**
     * Maps the stored preference index to a unit label: 1 gives inches, and 0 or any unknown value
     * gives millimetres.
     */
    public static String getPrecipitationUnit(int val) {
        switch (val) {
            case 0:
                return PRECIPITATION_MMH;
            case 1:
                return PRECIPITATION_INH;
            default:
                return PRECIPITATION_MMH;
        }
    }

    /**
     * Maps the stored index 0 to 4 to m/s, mph, knots, Beaufort and km/h; any other value falls
     * back to m/s.
     */
    public static String getWindUnit(int val) {
        switch (val) {
            case 0:
                return WIND_MS;
            case 1:
                return WIND_MPH;
            case 2:
                return WIND_KNOTS;
            case 3:
                return WIND_BEAUFORT;
            case 4:
                return WIND_KMH;
            default:
                return WIND_MS;
        }
    }

    /**
     * Static entry point so that ForecastTask.onPostExecute can scroll to a target requested by an
     * intent once the days have loaded.
     */
    public static boolean applyPendingTarget(Weather activity) {
        return activity.applyPendingForecastTarget();
    }

    /**
     * Scrolls the list to the day, period or hour requested by the last intent. It returns false
     * when there is no target, when the views are not ready, or when the adapter does not contain
     * the target yet.
     */
    private boolean applyPendingForecastTarget() {
        // Long.MIN_VALUE in pendingForecastDayTime is the "no target" sentinel set by
        // readForecastTarget.
        if (pendingForecastDayTime == Long.MIN_VALUE || forecastsAdapter == null || forecastsView == null) {
            return false;
        }
        int position = forecastsAdapter.findPosition(pendingForecastDayTime, pendingForecastPeriodTime, pendingForecastHourTime);
        // A target that is not found stays pending, so the next forecast load can try again.
        if (position < 0) {
            return false;
        }
        // The target is cleared only after it is found, so a scroll happens at most once per
        // intent.
        pendingForecastDayTime = Long.MIN_VALUE;
        pendingForecastPeriodTime = Long.MIN_VALUE;
        pendingForecastHourTime = Long.MIN_VALUE;
        // Posted so that the scroll runs after the list has laid out the items that were just set;
        // scrollToPositionWithOffset with 0 puts the item at the top rather than just bringing it
        // into view.
        forecastsView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutManager layoutManager = forecastsView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
                } else {
                    forecastsView.scrollToPosition(position);
                }
            }
        });
        return true;
    }

    /**
     * The day, period and hour times from the launching intent; MIN_VALUE means not given.
     */
    long pendingForecastDayTime = Long.MIN_VALUE;
    long pendingForecastPeriodTime = Long.MIN_VALUE;
    long pendingForecastHourTime = Long.MIN_VALUE;

    /**
     * Reads the scroll target from the intent. All three values are reset first, so an intent
     * without the day extra clears any earlier target.
     */
    private void readForecastTarget(Intent intent) {
        pendingForecastDayTime = Long.MIN_VALUE;
        pendingForecastPeriodTime = Long.MIN_VALUE;
        pendingForecastHourTime = Long.MIN_VALUE;
        // The day extra is the gate; the period and hour extras are read only when it is present
        // and default to MIN_VALUE.
        if (intent == null || !intent.hasExtra("de.syrero.android.core.weather.FORECAST_DAY_TIME")) {
            return;
        }
        pendingForecastDayTime = intent.getLongExtra("de.syrero.android.core.weather.FORECAST_DAY_TIME", Long.MIN_VALUE);
        pendingForecastPeriodTime = intent.getLongExtra("de.syrero.android.core.weather.FORECAST_PERIOD_TIME", Long.MIN_VALUE);
        pendingForecastHourTime = intent.getLongExtra("de.syrero.android.core.weather.FORECAST_HOUR_TIME", Long.MIN_VALUE);
        // With a specific day to show, the first day is not auto-expanded.
        if (pendingForecastDayTime != Long.MIN_VALUE) {
            expandInitial = false;
        }
    }

    /**
     * Builds the list adapter from the current colors, density, drawables and handler; the last
     * argument tells it whether warnings are enabled.
     */
    public ForecastAdapter createItemAdapter(Context context, long duration) {
        return new ForecastAdapter(context, duration,
                callback, density, color, colorDark, accent, drawableExpandMore, drawableExpandLess,
                false, urlUnwx != null);
    }

    /**
     * Layout used by onCreate; it must contain the forecasts, bottom_ticker and snackbarHolder
     * views that the class looks up.
     */
    public int getContentView() {
        return LayoutIds.weather;
    }

    public abstract String getDefaultTheme();

    /**
     * Builds a condition icon from a condition code, using the weather typeface, the symbol sizes
     * below, density and the accent color.
     */
    public Drawable getId(Context context, String id) {
        return IconFactory.createIcon(context, id, IconFactory.getWeatherTypeface(context), getSymbolDimensionMax(), getSymbolDimension(), density, accent);
    }

    /**
     * Appended to the rounded low temperature, so a day shows as "21° / 12° / " pieces joined by
     * the adapter.
     */
    public String getMinTemperatureSuffix() {
        return "° / ";
    }

    /**
     * Symbol sizes passed to IconFactory; subclasses may override them.
     */
    public int getSymbolDimension() {
        return 26;
    }

    public int getSymbolDimensionMax() {
        return 28;
    }

    /**
     * Logs a "home" menu event and finishes the activity; when it was opened from the launcher or
     * a shortcut, it also starts the main activity.
     */
    public void goBack() {

        Bundle b = new Bundle();
        b.putString("item_id", "home");
        appTracker.logEvent("menu", b);

        finish();
        if (fromLauncher)
            startMainActivity();
    }

    /**
     * Switches the action bar between a plain title and the location split button, depending on
     * how many locations exist, and then wires up the button's listeners. It can be called again
     * on a new intent to move between the two states.
     */
    @SuppressLint("WrongViewCast")
    public void initLocations(ActionBar ab) {
        // The custom view is inflated only once. A second call with several locations reuses the
        // view already set, and the title is cleared so that the location name appears only on the
        // button.
        if (locationIds.length > 1 && ab.getCustomView() == null) {
            showTitle = false;
            setTitle(null);
            View custom = getLayoutInflater().inflate(LayoutIds.weather_locations, null);
            ab.setCustomView(custom);
            ab.setDisplayShowCustomEnabled(true);
        } else if (locationIds.length == 1 && ab.getCustomView() != null) {
            showTitle = true;
            ab.setDisplayShowCustomEnabled(false);
            ab.setCustomView(null);
        }

        // The listeners are attached again on every call, so they always use the current
        // locationIds array.
        if (locationIds.length > 1) {
            locations3 = (MaterialSplitButton) ab.getCustomView();
            // Tapping the main part of the split button acts like Home.
            locations3main = locations3.findViewById(ViewIds.locations3main);
            locations3main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
            locations3more = locations3.findViewById(ViewIds.locations3more);
            locations3more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The more button is checkable, and the popup opens only on the click that
                    // checks it; dismissing the popup unchecks it again.
                    if (((MaterialButton) view).isChecked()) {
                        PopupMenu popupMenu = new PopupMenu(Weather.this, view, Gravity.TOP | Gravity.START);
                        Menu menu = popupMenu.getMenu();
                        // Lists every location except the current one. A null id stands for the
                        // default location and is skipped only when the current id is also null.
                        for (final String locId : locationIds) {
                            if (locId == null && locationId == null) {
                                continue;
                            }
                            if (locId != null && locationId != null && locId.equals(locationId)) {
                                continue;
                            }

                            menu.add(LocationHelper.getName(Weather.this, locId))
                                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {

                                            Bundle b = new Bundle();
                                            b.putString("item_id", "location");
                                            appTracker.logEvent("menu", b);

                                            // The location is set before the title and preferences
                                            // are updated, because those read locationId.
                                            locationId = locId;
                                            if (showTitle) {
                                                setTitle(LocationHelper.getName(Weather.this, locId));
                                            } else if (locations3main != null) {
                                                locations3main.setText(LocationHelper.getName(Weather.this, locId));
                                                locations3main.requestLayout();
                                            }
                                            // Only the per-location preferences are reloaded here.
                                            preferences = LocationHelper.getPreferences(Weather.this, locationId);

                                            // Restarts all tasks for the new location, cancelling
                                            // any that are still running for the old one.
                                            startTasks();

                                            // Reports the newly chosen location back to the caller
                                            // through the activity result.
                                            Intent i = new Intent();
                                            i.putExtra("locationId", locationId);
                                            setResult(Activity.RESULT_OK, i);
                                            return true;
                                        }
                                    });
                        }

                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu popupMenu) {
                                ((MaterialButton) view).setChecked(false);
                            }
                        });

                        popupMenu.show();
                    }
                }
            });
        }
    }

    public abstract void initValues();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so that it takes
        // effect.
        DeviceUtil.applyDefaults(this, getDefaultTheme());
        super.onCreate(savedInstanceState);

        // Runs before any field read below, such as colors or URLs, is used.
        initValues();

        // A MAIN action or a "fromShortCut" extra marks a launcher start, which changes what
        // goBack does.
        fromLauncher = getIntent() != null && ((getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) || getIntent().hasExtra("fromShortCut"));

        Intent i = getIntent();

        readForecastTarget(i);

        // The intent's location is used first, but a saved instance state overrides it below.
        if (i.hasExtra("locationId")) {
            locationId = i.getStringExtra("locationId");
        }

        // On recreation the saved location wins and the first day is not auto-expanded again.
        if (savedInstanceState != null && savedInstanceState.containsKey("locationId")) {
            locationId = savedInstanceState.getString("locationId");
            expandInitial = false;
        }

        // The "poi" location is not among the stored ids, so checkLocationIds appends it when it
        // is the current one, which lets it appear in the switcher.
        locationIds = LocationHelper.getLocationIds(this);
        locationIds = checkLocationIds(locationIds, locationId);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The up arrow is shown only for a single location; with several, the split button's
            // main part takes over that role.
            ab.setDisplayHomeAsUpEnabled(locationIds.length == 1);

            if (locationIds.length > 1) {
                initLocations(ab);
            }
        }

        // The content view is set after the action bar setup, and the title or button text below
        // is filled in afterwards.
        setContentView(getContentView());
        DeviceUtil.applyWindowInsets(findViewById(android.R.id.content), true, true, true, true);

        // showTitle may have been cleared by initLocations.
        if (showTitle) {
            setTitle(LocationHelper.getName(this, locationId));
        } else if (locations3main != null) {
            locations3main.setText(LocationHelper.getName(Weather.this, locationId));
            locations3main.requestLayout();
        }

        // Units and provider choices are stored in the default location's preferences. For the
        // default location (null id), both references point to the same SharedPreferences object,
        // and ForecastTask checks that identity.
        preferences = LocationHelper.getPreferences(this, locationId);
        globalPreferences = locationId != null ? LocationHelper.getPreferences(this, null) : preferences;

        forecastsView = findViewById(ViewIds.forecasts);
        // Change animations are turned off, so updating an item does not cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) forecastsView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        forecastsView.setLayoutManager(linearLayoutManager);

        // The change duration is read before the animator may be removed, and the adapter gets it
        // in either case.
        long changeDuration = itemAnimator.getChangeDuration();

        // On API 29 and below the list runs without an item animator.
        if (Build.VERSION.SDK_INT <= 29) {
            forecastsView.setItemAnimator(null);
        }

        forecastsAdapter = createItemAdapter(this, changeDuration);
        forecastsView.setAdapter(forecastsAdapter);

        bottomTicker = findViewById(ViewIds.bottom_ticker);
        bottomTicker.setTextColor(colorOnPrimaryDark);
        bottomTicker.setBackgroundColor(primaryDark);
        bottomTicker.setSelected(true);
        // After the first layout, the ticker's measured size is written as fixed width and height
        // with weight 0. This keeps the marquee text from resizing it, and the listener removes
        // itself so this happens only once.
        bottomTicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = right - left;
                lp.height = bottom - top;
                lp.weight = 0;
                v.removeOnLayoutChangeListener(this);
                v.setLayoutParams(lp);
            }
        });
        // Unit indices are stored as strings and parsed to int. A stored value that is not a
        // number throws NumberFormatException here; a missing one falls back to the UnitPrefs
        // default.
        windUnit = getWindUnit(Integer.parseInt(globalPreferences.getString("unitsWind", "" + UnitPrefs.getWindUnit(this))));
        precipitationUnit = getPrecipitationUnit(Integer.parseInt(globalPreferences.getString("unitsPrecipitation", "" + UnitPrefs.getDefaultPrecipitationUnit(globalPreferences))));

        appTracker = Analytics.getInstance(this);

        // Sets a default result carrying the current location, so the caller gets one even if the
        // user never switches.
        Intent result = new Intent();
        result.putExtra("locationId", locationId);
        setResult(Activity.RESULT_OK, result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The temperature unit is read from preferences each time, because no field holds it.
        int unit = Integer.parseInt(globalPreferences.getString("unitsTemperature", "" + UnitPrefs.getTemperatureUnit(this)));
        temperatureMI = menu.add(0, MENU_ID_TEMPERATURE, 0, StringIds.weather_temperature)
                .setIcon(IconFactory.createMenuIcon(this, unit == 0 ? TEMPERATURE_CELCIUS : TEMPERATURE_FAHRENHEIT, null, density, color));
        temperatureMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        windMI = menu.add(0, MENU_ID_WIND, 1, StringIds.ds_wind)
                .setIcon(IconFactory.createMenuIcon(this, windUnit, null, density, color));
        windMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        precipitationMI = menu.add(0, MENU_ID_PRECIPITATION, 1, StringIds.ds_rain)
                .setIcon(IconFactory.createMenuIcon(this, precipitationUnit, null, density, color));
        precipitationMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that later getIntent calls see this one.
        setIntent(intent);

        readForecastTarget(intent);

        fromLauncher = intent != null && ((intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN)) || intent.hasExtra("fromShortCut"));

        // Unlike onCreate, there is no saved state here, so the intent's location is final.
        if (intent.hasExtra("locationId")) {
            locationId = intent.getStringExtra("locationId");
        }

        locationIds = LocationHelper.getLocationIds(this);
        locationIds = checkLocationIds(locationIds, locationId);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(locationIds.length == 1);

            // Called without the count check, so the bar can move from split button back to plain
            // title when only one location remains.
            initLocations(ab);
        }

        // A fresh intent without a target again allows the first day to auto-expand.
        expandInitial = pendingForecastDayTime == Long.MIN_VALUE;

        if (showTitle) {
            setTitle(LocationHelper.getName(this, locationId));
        } else if (locations3main != null) {
            locations3main.setText(LocationHelper.getName(Weather.this, locationId));
            locations3main.requestLayout();
        }

        preferences = LocationHelper.getPreferences(this, locationId);
        globalPreferences = locationId != null ? LocationHelper.getPreferences(this, null) : preferences;

        // When the target is already in the loaded list, no reload happens. Otherwise data reloads
        // now only if the window has focus; if it does not, onResume will call startTasks.
        if (!applyPendingForecastTarget() && hasWindowFocus()) {
            startTasks();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BlockingQueue<TimeZone> timeZones;
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            // Share only logs an analytics event and is consumed.
            case MENU_ID_SHARE: {

                Bundle b = new Bundle();
                b.putString("item_id", "share");
                appTracker.logEvent("menu", b);

                break;
            }

            case MENU_ID_TEMPERATURE: {
                // Flips 0 and 1. Any stored value other than 0 is treated as Fahrenheit and
                // becomes 0.
                int unit = Integer.parseInt(globalPreferences.getString("unitsTemperature", "" + UnitPrefs.getTemperatureUnit(this)));
                unit = unit == 0 ? 1 : 0;

                temperatureMI.setIcon(IconFactory.createMenuIcon(this, unit == 0 ? TEMPERATURE_CELCIUS : TEMPERATURE_FAHRENHEIT, null, density, color));

                Editor edit = globalPreferences.edit();
                edit.putString("unitsTemperature", "" + unit);
                edit.apply();

                // A still-pending or running task is cancelled with interruption before its
                // replacement starts, so the older result cannot overwrite the new one.
                if (getCurrent != null && (getCurrent.getStatus() == AsyncTask.Status.PENDING || getCurrent.getStatus() == AsyncTask.Status.RUNNING)) {
                    getCurrent.cancel(true);
                }
                // May be null when warnings are disabled; the tasks then skip offering a time
                // zone.
                timeZones = getWarnings == null ? null : getWarnings.getTimeZones();
                getCurrent = new CurrentWeatherTask(preferences, locationId, timeZones);
                getCurrent.executeTask();
                if (getForecast != null && (getForecast.getStatus() == AsyncTask.Status.PENDING || getForecast.getStatus() == AsyncTask.Status.RUNNING)) {
                    getForecast.cancel(true);
                }
                timeZones = getWarnings == null ? null : getWarnings.getTimeZones();
                getForecast = new ForecastTask(preferences, locationId, timeZones);
                getForecast.executeTask();
                return true;
            }

            case MENU_ID_WIND: {
                // Cycles through the wind units: for example, 4 (km/h) + 1 = 5, which wraps to 0
                // (m/s).
                int unit = Integer.parseInt(globalPreferences.getString("unitsWind", "" + UnitPrefs.getWindUnit(this))) + 1;
                if (unit > 4) {
                    unit = 0;
                }
                // The label field is updated at once, because the tasks read windUnit directly
                // when formatting text.
                windUnit = getWindUnit(unit);

                windMI.setIcon(IconFactory.createMenuIcon(this, windUnit, null, density, color));

                Editor edit = globalPreferences.edit();
                edit.putString("unitsWind", "" + unit);
                edit.apply();

                if (getCurrent != null && (getCurrent.getStatus() == AsyncTask.Status.PENDING || getCurrent.getStatus() == AsyncTask.Status.RUNNING)) {
                    getCurrent.cancel(true);
                }
                timeZones = getWarnings == null ? null : getWarnings.getTimeZones();
                getCurrent = new CurrentWeatherTask(preferences, locationId, timeZones);
                getCurrent.executeTask();
                if (getForecast != null && (getForecast.getStatus() == AsyncTask.Status.PENDING || getForecast.getStatus() == AsyncTask.Status.RUNNING)) {
                    getForecast.cancel(true);
                }
                timeZones = getWarnings == null ? null : getWarnings.getTimeZones();
                getForecast = new ForecastTask(preferences, locationId, timeZones);
                getForecast.executeTask();
                return true;
            }

            case MENU_ID_PRECIPITATION: {
                // Two units, so 1 + 1 wraps back to 0.
                int unit = Integer.parseInt(globalPreferences.getString("unitsPrecipitation", "" + UnitPrefs.getDefaultPrecipitationUnit(globalPreferences))) + 1;
                if (unit > 1) {
                    unit = 0;
                }
                precipitationUnit = getPrecipitationUnit(unit);

                precipitationMI.setIcon(IconFactory.createMenuIcon(this, precipitationUnit, null, density, color));

                Editor edit = globalPreferences.edit();
                edit.putString("unitsPrecipitation", "" + unit);
                edit.apply();

                if (getCurrent != null && (getCurrent.getStatus() == AsyncTask.Status.PENDING || getCurrent.getStatus() == AsyncTask.Status.RUNNING)) {
                    getCurrent.cancel(true);
                }
                timeZones = getWarnings == null ? null : getWarnings.getTimeZones();
                getCurrent = new CurrentWeatherTask(preferences, locationId, timeZones);
                getCurrent.executeTask();
                if (getForecast != null && (getForecast.getStatus() == AsyncTask.Status.PENDING || getForecast.getStatus() == AsyncTask.Status.RUNNING)) {
                    getForecast.cancel(true);
                }
                timeZones = getWarnings == null ? null : getWarnings.getTimeZones();
                getForecast = new ForecastTask(preferences, locationId, timeZones);
                getForecast.executeTask();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public abstract void openPrivacyPolicy();

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!globalPreferences.getBoolean("privacyPolicy", false)) {
            startMainActivity();
            finish();
            return;
        }

        startTasks();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("locationId", locationId);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getCurrent != null && getCurrent.getStatus() != AsyncTask.Status.FINISHED) {
            getCurrent.cancel(true);
        }
        if (getForecast != null && getForecast.getStatus() != AsyncTask.Status.FINISHED) {
            getForecast.cancel(true);
        }
        if (getWarnings != null && getWarnings.getStatus() != AsyncTask.Status.FINISHED) {
            getWarnings.cancel(true);
        }

        // Warnings are cleared only when the feature is enabled; with it disabled, the adapter
        // never receives them.
        forecastsAdapter.setCurrent(null);
        if (urlUnwx != null) {
            forecastsAdapter.setWarnings(null);
        }
        forecastsAdapter.setDays(null);
    }

    public abstract void startMainActivity();

    String[] locationIds = null;

    /**
     * Returns the stored ids with "poi" appended when the current id is "poi". The append happens
     * even if the array already contains "poi", and any other id returns the input array
     * unchanged. For example, ["a","b"] with "poi" gives ["a","b","poi"].
     */
    public static String[] checkLocationIds(String[] locationIds, String locationId) {
        if (locationId != null && locationId.equals("poi")) {
            String[] newLocationIds = new String[locationIds.length + 1];
            System.arraycopy(locationIds, 0, newLocationIds, 0, locationIds.length);
            newLocationIds[locationIds.length] = "poi";
            return newLocationIds;
        }
        return locationIds;
    }

    /**
     * Null selects the default location.
     */
    protected String locationId = null;
    /**
     * Per-location store for caches; globalPreferences holds unit and provider settings, and for
     * the default location it is the same object.
     */
    protected SharedPreferences preferences = null;

    protected SharedPreferences globalPreferences = null;

    /**
     * The latest task of each kind; startTasks and the unit toggles replace them after cancelling
     * those still active.
     */
    protected CurrentWeatherTask getCurrent = null;
    protected ForecastTask getForecast = null;

    /**
     * Monitor on which ForecastTask waits for CurrentWeatherTask. The current task notifies it
     * once it has data, whether from the network or the cache, and also when it is cancelled.
     */
    protected Object getCurrentSync = new Object();

    public void setBottomTickerText(String text) {
        bottomTicker.setText(text);
    }

    /**
     * Only error code 134 is handled; it shows a long "not available" snackbar and logs it, and
     * any other code does nothing.
     */
    public void showSnackBar(int error) {
        switch (error) {
            case 134:
                Snackbar snackbar = Snackbar.make(findViewById(ViewIds.snackbarHolder), StringIds.main_notAvailable, Snackbar.LENGTH_LONG);
                snackbar.show();
                Bundle b = new Bundle();
                b.putString("item_id", "weather_notAvailable");
                appTracker.logEvent("snackbar", b);

                break;
        }
    }

    /**
     * Loads the warnings for the location from urlUnwx, caching the response for 30 minutes. It
     * also owns the time-zone queue that the current and forecast tasks fill.
     */
    public class WarningsTask extends AsyncTaskBase<Void, Void, Boolean> {

        /**
         * Holds at most one WarningsData entry, which is added only when the response carries a
         * valid "t".
         */
        public List<ForecastItem> items = new ArrayList<>(1);
        /**
         * Capacity 2, which fits one offer from the current task and one from the forecast task;
         * an offer to a full queue is dropped.
         */
        public BlockingQueue<TimeZone> timeZones = new ArrayBlockingQueue<TimeZone>(2);
        public SharedPreferences preferences;
        public String locationId;

        public WarningsTask(SharedPreferences preferences, String locationId) {
            this.preferences = preferences;
            this.locationId = locationId;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            final long time = System.currentTimeMillis();

            // 0 when nothing is cached yet, which forces a fetch.
            final long saveTime = preferences.getLong("unwxCurrentTime", 0);

            double[] coordinates = LocationHelper.queryCurrentLocation(Weather.this, locationId);
            // Without valid coordinates, no request is made and no cache is used.
            if (!LocationHelper.isValidLocation(coordinates)) {
                return false;
            }

            boolean fromPrecise = true;

            try {
                String data = null;
                JSONObject json = null;
                // The cache counts as fresh for 30 minutes from the stored time.
                if (time - saveTime > 1000 * 60 * 30) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        try {
                            sb.append("dt=");
                            // Form body with device id, latitude ("lt", taken from index 1) and
                            // longitude ("ln", index 0); the locality is added only when one is
                            // known.
                            sb.append(URLEncoder.encode(DeviceUtil.getDeviceId(Weather.this, null), "UTF-8"));
                            sb.append("&lt=");
                            sb.append(URLEncoder.encode(Double.toString(coordinates[1]), "UTF-8"));
                            sb.append("&ln=");
                            sb.append(URLEncoder.encode(Double.toString(coordinates[0]), "UTF-8"));
                            sb.append("&m=");
                            sb.append(URLEncoder.encode("g", "UTF-8"));
                            String l = LocationHelper.queryLocality(Weather.this, preferences, locationId, coordinates);
                            if (l != null)
                            {
                                sb.append("&l=");
                                sb.append(URLEncoder.encode(l, "UTF-8"));
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new IllegalStateException(e);
                        }

                        // A non-200 status throws IOException and is handled like any network
                        // error below.
                        HttpClientUtil.Response response = HttpClientUtil.postWithOrigin(urlUnwx, Weather.this, sb,
                                getPackageName(), null, origin);
                        if (response.getStatusCode() != 200) {
                            throw new IOException("http code " + response.getStatusCode());
                        }

                        data = response.getBody();
                        // An empty body is retried once with the same request; a second empty body
                        // is passed on and fails in the JSON parse.
                        if (data == null || data.length() == 0) {
                            response = HttpClientUtil.postWithOrigin(urlUnwx, Weather.this, sb,
                                    getPackageName(), null, origin);
                            if (response.getStatusCode() != 200) {
                                throw new IOException("http code " + response.getStatusCode());
                            }

                            data = response.getBody();
                        }
                        // Without a positive "t", the current time is used for caching and no
                        // items are built.
                        json = new JSONObject(data);
                        long jsonTime = json.optLong("t", -1);
                        if (jsonTime <= 0) {
                            jsonTime = time;
                            fromPrecise = false;
                        }

                        long toSave = jsonTime;
                        // If the data would be older than 25 minutes five minutes from now, the
                        // saved time is pushed back so that the cache expires in 5 minutes.
                        // Example: with data 40 minutes old, T+5 > T-10, so T-25 minutes is saved.
                        // With data 10 minutes old, T+5 is not greater than T+20, so the data's
                        // own time is kept and it refreshes at T+20.
                        if (time + 1000 * 60 * 5 > jsonTime + 1000 * 60 * 30) {
                            toSave = time - (1000 * 60 * 25);
                        }
                        Editor edit = preferences.edit();
                        edit.putLong("unwxCurrentTime", toSave);
                        edit.putString("unwxCurrent", data);
                        edit.apply();
                    } catch (IOException e) {
                        // A network failure leaves data null, so the task returns false below.
                        fromPrecise = false;
                        if (HttpClientUtil.isTransientError(e)) {
                            ErrorReporter.getInstance().logError(e);
                        }
                    }
                } else {
                    // A cached body counts as precise only if it carries a positive "t".
                    data = preferences.getString("unwxCurrent", null);
                    if (data != null) {
                        json = new JSONObject(data);
                        long jsonTime = json.optLong("t", -1);
                        if (jsonTime <= 0) {
                            fromPrecise = false;
                        }
                    } else {
                        fromPrecise = false;
                    }
                }

                if (data == null) {
                    return false;
                }

                // Data without a usable time still succeeds, but with an empty item list, so the
                // adapter gets no warnings.
                if (!fromPrecise) {
                    return true;
                }

                List<WarningItem> items = new ArrayList<>();
                // A missing "unwx" array throws JSONException and fails the task.
                JSONArray unwx = json.getJSONArray("unwx");
                for (int j = 0; j < unwx.length(); j++) {
                    JSONObject o = unwx.getJSONObject(j);
                    items.add(new WarningItem(o));
                }

                long jsonTime = json.optLong("t", -1);

                String regionId = json.optString("rid", null);

                // Waits up to 10 seconds for a time zone from the current or forecast task; after
                // the timeout the zone passed on is null.
                this.items.add(new WarningsData(jsonTime > 0 ? new Date(jsonTime) : null, regionId,
                        items, timeZones.poll(10, TimeUnit.SECONDS), coordinates));

                return true;
            } catch (JSONException | InterruptedException e) {
                ErrorReporter.getInstance().logError(e);
            }

            return false;
        }

        public BlockingQueue<TimeZone> getTimeZones() {
            return timeZones;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                forecastsAdapter.setWarnings(items);
            } else {
                showSnackBar(134);
            }
        }

        @Override
        public void onPreExecute() {
            forecastsAdapter.setWarnings(null);
        }
    }

    /**
     * Loads the current conditions from urlCurrent with a 30-minute cache and builds two adapter
     * items: a header row (time, temperature, icon, condition) and a detail row (summary, wind,
     * humidity).
     */
    public class CurrentWeatherTask extends AsyncTaskBase<Void, Void, Boolean> {

        public String locationId;
        public BlockingQueue<TimeZone> timeZones;
        public String attribution;
        public List<ForecastItem> items = new ArrayList<>(2);
        public SharedPreferences preferences;

        public CurrentWeatherTask(SharedPreferences preferences,
                           String locationId, BlockingQueue<TimeZone> timeZones) {
            this.preferences = preferences;
            this.locationId = locationId;
            this.timeZones = timeZones;
        }

        @Override
        public Boolean doInBackground(Void... arg0) {
            final long time = System.currentTimeMillis();

            final long saveTime = preferences.getLong("weatherCurrentTime", 0);

            double[] coordinates = LocationHelper.queryCurrentLocation(Weather.this, locationId);
            if (!LocationHelper.isValidLocation(coordinates)) {
                return false;
            }

            String data = null;
            boolean fromPrecise = true;

            final DateFormat hours = DateFormat.getTimeInstance(DateFormat.SHORT);

            // The network path is taken when the cache is older than 30 minutes.
            if (time - saveTime > 1000 * 60 * 30) {
                try {
                    StringBuilder sb = new StringBuilder();
                    try {
                        sb.append("dt=");
                        sb.append(URLEncoder.encode(DeviceUtil.getDeviceId(Weather.this, null), "UTF-8"));
                        sb.append("&lat=");
                        sb.append(URLEncoder.encode(Double.toString(coordinates[1]), "UTF-8"));
                        sb.append("&lon=");
                        sb.append(URLEncoder.encode(Double.toString(coordinates[0]), "UTF-8"));
                        sb.append("&p=");
                        // The provider sent is the user's weather provider; the response's "rp"
                        // can later replace it.
                        sb.append(URLEncoder.encode(UnitPrefs.getWeatherProvider(Weather.this, globalPreferences, preferences), "UTF-8"));
                        String l = LocationHelper.queryLocality(Weather.this, preferences, locationId, coordinates);
                        if (l != null) {
                            sb.append("&l=");
                            sb.append(URLEncoder.encode(l, "UTF-8"));
                        }

                        UnitPrefs.appendUnitsParam(Weather.this, preferences, locationId, sb);

                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }

                    // The device id is also passed as a separate argument here, unlike in the
                    // warnings request.
                    HttpClientUtil.Response response = HttpClientUtil.postWithOrigin(urlCurrent, Weather.this, sb,
                            getPackageName(), DeviceUtil.getDeviceId(Weather.this, null), origin);
                    if (response.getStatusCode() != 200) {
                        throw new IOException("http code " + response.getStatusCode());
                    }

                    data = response.getBody();
                    // An empty body is retried once with the same parameters.
                    if (data == null || data.length() == 0) {
                        response = HttpClientUtil.postWithOrigin(urlCurrent, Weather.this, sb,
                                getPackageName(), DeviceUtil.getDeviceId(Weather.this, null), origin);
                        if (response.getStatusCode() != 200) {
                            throw new IOException("http code " + response.getStatusCode());
                        }

                        data = response.getBody();
                    }

                    // The forecast task is woken before parsing, because a fetch has completed
                    // even if the body later fails to parse.
                    synchronized (getCurrentSync) {
                        getCurrentSync.notify();
                    }

                    JSONObject json = new JSONObject(data);
                    // A body without "t" throws JSONException and is not cached.
                    long jsonTime = json.getLong("t");

                    long toSave = jsonTime;
                    // Same expiry rule as the warnings cache: data older than 25 minutes is saved
                    // as T-25 minutes, so it refreshes within 5 minutes.
                    if (time + 1000 * 60 * 5 > jsonTime + 1000 * 60 * 30) {
                        toSave = time - (1000 * 60 * 25);
                    }

                    Editor edit = preferences.edit();
                    edit.putLong("weatherCurrentTime", toSave);
                    edit.putString("weatherCurrent", data);
                    edit.apply();
                } catch (IOException e) {
                    if (HttpClientUtil.isTransientError(e)) {
                        ErrorReporter.getInstance().logError(e);
                    }
                } catch (JSONException e) {
                    String reason;
                    try {
                        ConnectivityManager m = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo i = m.getActiveNetworkInfo();
                        if (i != null) {
                            reason = "" + i.getType() + "-" + i.getSubtype();
                        } else {
                            reason = "null2";
                        }
                    } catch (Throwable t) {
                        reason = "exception " + t.toString();
                    }
                    ErrorReporter.getInstance().logError(new IllegalStateException(reason, e));
                }
                // a network fetch was attempted, so the response's "rp" value is applied below
                fromPrecise = false;
            } else {
                // Cache path; it notifies the waiting forecast task at once.
                data = preferences.getString("weatherCurrent", null);

                synchronized (getCurrentSync) {
                    getCurrentSync.notify();
                }
            }

            // Null means no cache and no successful fetch.
            if (data == null) {
                return false;
            }

            DecimalFormat format = new DecimalFormat("#.#");

            try {
                JSONObject json = new JSONObject(data);

                // The temperature from "te" is converted to the user's unit and rounded to a whole
                // number.
                String temperature = (Math.round((float) UnitPrefs.convertTemperature(Weather.this, json.getDouble("te"))) + "\u00b0");
                Drawable icon = getId(Weather.this, json.getString("c"));

                // The condition text comes from a resource whose name is the "ct" code, looked up
                // by getCodeText.
                String conditionText = Weather.this.getString(getCodeText(json.getString("ct")));

                long jsonTime = json.getLong("t");
                // TimeZone.getTimeZone returns GMT for an unknown id. A GMT result for any tz
                // other than "GMT" itself is therefore treated as invalid, and the device zone is
                // used instead.
                String tz = json.optString("tz", null);
                TimeZone timeZone = tz != null ? TimeZone.getTimeZone(tz) : null;
                if (timeZone == null || ((timeZone.getID().equals("GMT") && !tz.equals("GMT")))) {
                    timeZone = TimeZone.getDefault();
                }
                // Feeds the warnings task's queue so that it can stamp its data with this zone.
                if (timeZones != null)
                    timeZones.offer(timeZone);

                hours.setTimeZone(timeZone);

                // The shown time is "st" when present, otherwise the data time "t", formatted in
                // the resolved zone.
                Date st = new Date(json.optLong("st", jsonTime));
                String h = hours.format(st);
                ClickableItem p = new ClickableItem(h, temperature, null, icon, conditionText);

                items.add(p);

                BidiFormatter bf = BidiFormatter.getInstance();

                // A bearing of -1 turns into "-" in getDirection; the speed is rounded to a whole
                // number before formatting.
                double windDirection = json.getDouble("wb");
                String wind = String.format(Weather.this.getString(StringIds.weather_wind),
                        bf.unicodeWrap(getDirection(Weather.this, windDirection)),
                        bf.unicodeWrap(format.format(Math.round(UnitPrefs.convertWindSpeed(Weather.this, json.getDouble("ws"))))),
                        bf.unicodeWrap(windUnit));
                double humidity = json.getDouble("h");
                // A humidity of -1 is shown as "-".
                String humidityText = String.format(Weather.this.getString(StringIds.weather_humidity),
                        humidity != -1 ? Long.toString(Math.round(humidity)) : "-");
                String summary = json.optString("s", null);
                items.add(new DayForecastItem(summary, wind, humidityText, null));

                // A missing "a" fails the whole parse, even though all items were already built.
                attribution = json.getString("a");

                if (!fromPrecise) {
                    String rp = json.optString("rp", null);
                    if (rp != null) {
                        UnitPrefs.setWeatherProvider(Weather.this, globalPreferences, preferences, rp);
                    }
                }

                return true;
            } catch (JSONException e) {
                ErrorReporter.getInstance().logError(e);
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                attributionCurrent = attribution;
                // When the forecast has not finished yet, only the current attribution is shown;
                // the forecast task adds its part later.
                if (attributionForecast != null && !attributionCurrent.equals(attributionForecast)) {
                    attribution += getText(StringIds.source_separator).toString() + attributionForecast;
                }
                setBottomTickerText(attribution);

                forecastsAdapter.setCurrent(items);
            } else {
                showSnackBar(134);
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            synchronized (getCurrentSync) {
                getCurrentSync.notify();
            }
        }

        @Override
        public void onPreExecute() {
            forecastsAdapter.setCurrent(null);
        }
    }

    /**
     * Loads the multi-day forecast from urlForecast with a 90-minute cache. It builds one
     * expandable day item each, holding up to four part-of-day periods (morning, noon, evening,
     * night), each of which may have nested hourly items.
     */
    public class ForecastTask extends AsyncTaskBase<Void, Void, Boolean> {

        public String locationId;
        public BlockingQueue<TimeZone> timeZones;
        public String attribution;
        public List<ForecastItem> items = new ArrayList<>(5);
        public SharedPreferences preferences;

        public ForecastTask(SharedPreferences preferences,
                     String locationId, BlockingQueue<TimeZone> timeZones) {
            this.preferences = preferences;
            this.locationId = locationId;
            this.timeZones = timeZones;
        }

        @Override
        public Boolean doInBackground(Void... arg0) {

            String pUri = UnitPrefs.getForecastProvider(Weather.this, globalPreferences);
            String pUser = UnitPrefs.getWeatherProvider(Weather.this, globalPreferences, preferences);
            // When both the forecast provider and the user's provider are "fc", it waits up to one
            // second for a current task that is still pending or running.
            if (pUri.equals("fc") && pUri.equals(pUser)) {
                if (getCurrent != null && (getCurrent.getStatus() == AsyncTask.Status.PENDING || getCurrent.getStatus() == AsyncTask.Status.RUNNING)) {
                    // cancel(true) interrupts the thread, so a cancelled task stops here before
                    // waiting.
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    synchronized (getCurrentSync) {
                        try {
                            // wait releases the monitor until notify is called or one second
                            // passes; the task continues in either case.
                            getCurrentSync.wait(1000);
                        } catch (InterruptedException e) {
                            return false;
                        }
                    }
                }
            }

            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            double[] coordinates = LocationHelper.queryCurrentLocation(Weather.this, locationId);
            if (!LocationHelper.isValidLocation(coordinates)) {
                return false;
            }

            final long time = System.currentTimeMillis();

            boolean fromPrecise = true;

            String data = null;

            final long saveTime = preferences.getLong("weatherForecastTime", 0);
            // The forecast cache is fresh for 90 minutes.
            if (time - saveTime > 1000 * 60 * 90) {
                try {
                    StringBuilder sb = new StringBuilder();
                    try {
                        sb.append("dt=");
                        sb.append(URLEncoder.encode(DeviceUtil.getDeviceId(Weather.this, null), "UTF-8"));
                        sb.append("&lat=");
                        sb.append(URLEncoder.encode(Double.toString(coordinates[1]), "UTF-8"));
                        sb.append("&lon=");
                        sb.append(URLEncoder.encode(Double.toString(coordinates[0]), "UTF-8"));
                        sb.append("&p=");
                        // The forecast request sends the forecast provider, unlike the current
                        // request, which sends the user's provider.
                        sb.append(URLEncoder.encode(pUri, "UTF-8"));
                        String l = LocationHelper.queryLocality(Weather.this, preferences, locationId, coordinates);
                        if (l != null)
                        {
                            sb.append("&l=");
                            sb.append(URLEncoder.encode(l, "UTF-8"));
                        }

                        UnitPrefs.appendUnitsParam(Weather.this, preferences, locationId, sb);

                        // the remainder of "rs" modulo 17 encodes the NetworkPolicy flag
                        Random r = new Random();
                        // Example: with rs 100, rest is 15. When metered use is allowed, rs
                        // becomes 102, a multiple of 17. When it is not allowed and rs is 34, 1 to
                        // 16 is added. The largest possible value, 199999 + 16, fits in an int.
                        int rs = r.nextInt(200000);
                        int rest = rs % 17;
                        boolean allow_metered = NetworkPolicy.isEnabled(Weather.this);
                        if (allow_metered && rest != 0) {
                            rs += 17 - rest;
                        } else if (!allow_metered && rest == 0) {
                            rest = r.nextInt(16) + 1;
                            rs += rest;
                        }
                        sb.append("&rs=");
                        sb.append(URLEncoder.encode(Integer.toString(rs), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }

                    // Same request and single-retry pattern as the current task.
                    HttpClientUtil.Response response = HttpClientUtil.postWithOrigin(urlForecast, Weather.this, sb,
                            getPackageName(), DeviceUtil.getDeviceId(Weather.this, null), origin);
                    if (response.getStatusCode() != 200) {
                        throw new IOException("http code " + response.getStatusCode());
                    }

                    data = response.getBody();
                    if (data == null || data.length() == 0) {
                        response = HttpClientUtil.postWithOrigin(urlForecast, Weather.this, sb,
                                getPackageName(), DeviceUtil.getDeviceId(Weather.this, null), origin);
                        if (response.getStatusCode() != 200) {
                            throw new IOException("http code " + response.getStatusCode());
                        }

                        data = response.getBody();
                    }

                    JSONObject json = new JSONObject(data);
                    // A missing "t" fails the parse, so nothing is cached.
                    long jsonTime = json.getLong("t");

                    long toSave = jsonTime;
                    // With the 90-minute window, data older than 85 minutes is saved as T-85
                    // minutes, so it refreshes within 5 minutes. Example: data 100 minutes old
                    // gives T+5 > T-10, so T-85 is saved.
                    if (time + 1000 * 60 * 5 > jsonTime + 1000 * 60 * 90) {
                        toSave = time - (1000 * 60 * 85);
                    }

                    Editor edit = preferences.edit();
                    // Identity check: this holds only for the default location, where onCreate
                    // made both references the same object.
                    if (preferences == globalPreferences) {
                        edit.putBoolean("weatherOnce", true);
                    }
                    edit.putLong("weatherForecastTime", toSave);
                    edit.putString("weatherForecast", data);
                    edit.apply();
                } catch (IOException e) {
                    if (HttpClientUtil.isTransientError(e)) {
                        ErrorReporter.getInstance().logError(e);
                    }
                } catch (JSONException e) {
                    String reason;
                    try {
                        ConnectivityManager m = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo i = m.getActiveNetworkInfo();
                        if (i != null) {
                            reason = "" + i.getType() + "-" + i.getSubtype();
                        } else {
                            reason = "null2";
                        }
                    } catch (Throwable t) {
                        reason = "exception " + t.toString();
                    }
                    ErrorReporter.getInstance().logError(new IllegalStateException(reason, e));
                }
                // a network fetch was attempted, so the response's "rp" value is applied below
                fromPrecise = false;
            } else {
                // The cache path does not touch getCurrentSync.
                data = preferences.getString("weatherForecast", null);
            }

            if (data == null) {
                return false;
            }

            try {
                JSONObject json = new JSONObject(data);

                // Fills items and attribution; a JSONException from any day or hour aborts the
                // whole result.
                addDays(json, time, 0);

                if (!fromPrecise) {
                    String rp = json.optString("rp", null);
                    if (rp != null) {
                        UnitPrefs.setForecastProvider(Weather.this, globalPreferences, rp);
                    }
                }

                return true;
            } catch (JSONException e) {
                ErrorReporter.getInstance().logError(e);
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (result) {
                attributionForecast = attribution;
                // If the current task has not finished, only the forecast attribution is shown for
                // now.
                if (attributionCurrent != null && !attributionCurrent.equals(attribution)) {
                    attribution = attributionCurrent + getText(StringIds.source_separator).toString() + attribution;
                }
                setBottomTickerText(attribution);

                forecastsAdapter.setDays(items);
                // Runs after setDays, so the adapter can find the target.
                applyPendingTarget(Weather.this);
            } else {
                showSnackBar(134);
            }
        }

        // retry is 1 when the days are rebuilt with the device's default time zone
        public void addDays(final JSONObject json, final long time, int retry) throws JSONException {
            // Builds one ClickableItem per entry in "is" with its date label, temperatures, icon
            // and sunrise or sunset details, then attaches its upcoming periods. The whole list is
            // rebuilt once in the device zone when a period's hour does not fit the expected grid.
            final DateFormat hours = DateFormat.getTimeInstance(DateFormat.SHORT);

            DecimalFormat format = new DecimalFormat("#.#");
            DecimalFormat format2 = new DecimalFormat("#.##");

            // Same zone fallback as the current task; each call offers its zone to the queue,
            // including the rebuild call.
            String tz = json.optString("tz", null);
            TimeZone timeZone = tz != null ? TimeZone.getTimeZone(tz) : null;
            if (timeZone == null || ((timeZone.getID().equals("GMT") && !tz.equals("GMT")))) {
                timeZone = TimeZone.getDefault();
            }
            if (timeZones != null)
                timeZones.offer(timeZone);
            hours.setTimeZone(timeZone);

            // "now" is set in the forecast's zone, so day differences follow that zone's calendar
            // days.
            Calendar now = Calendar.getInstance(timeZone);
            now.setTimeInMillis(time);

            JSONArray days = json.getJSONArray("is");

            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                Calendar dt = Calendar.getInstance(timeZone);
                dt.setTimeInMillis(day.getLong("t"));
                // The day's difference from today decides its label.
                int diff = getDayDifference(dt, now);
                String dateString;
                {
                    // -1, 0 and 1 get yesterday, today and tomorrow; any other difference up to 8,
                    // including values below -1, gets the full weekday name, and later days get an
                    // abbreviated numeric date.
                    if (diff == -1) {
                        dateString = Weather.this.getString(StringIds.weather_yesterday);
                    } else if (diff == 0) {
                        dateString = Weather.this.getString(StringIds.weather_today);
                    } else if (diff == 1) {
                        dateString = Weather.this.getString(StringIds.weather_tomorrow);
                    } else if (diff <= 8) {
                        dateString = dt.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                        if (Character.isLowerCase(dateString.charAt(0))) {
                            dateString = dateString.substring(0, 1).toUpperCase() + dateString.substring(1);
                        }
                    } else {
                        dateString = DateUtils.formatDateTime(Weather.this, dt.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE);
                    }
                    // High and low temperatures are converted and rounded; the low carries the
                    // suffix from getMinTemperatureSuffix.
                    String tempHi = (Math.round((float) UnitPrefs.convertTemperature(Weather.this, day.getDouble("tmx"))) + "\u00b0");
                    String tempLo = (Math.round((float) UnitPrefs.convertTemperature(Weather.this, day.getDouble("tmn"))) + getMinTemperatureSuffix());
                    Drawable icon = getId(Weather.this, day.getString("c"));
                    String conditionText = Weather.this.getString(getCodeText(day.getString("ct")));
                    long tf = day.getLong("t");
                    ClickableItem p = new ClickableItem(tf, dateString, tempHi, tempLo, icon, conditionText);

                    // The "sr" and "ss" times are formatted in the zone's short time format, with
                    // -1 shown as "-"; they fill the day's detail row.
                    long sr = day.getLong("sr");
                    long ss = day.getLong("ss");
                    String price1 = sr == -1 ? "-" : hours.format(new Date(sr));
                    String price2 = ss == -1 ? "-" : hours.format(new Date(ss));
                    p.setDetails(new ForecastDetailItem(p, price1, price2));
                    items.add(p);

                    // Only the first day added can be auto-expanded, and the flag is cleared so
                    // later loads leave expansion alone.
                    if (items.size() == 1 && expandInitial) {
                        p.setExpanded(true);
                        expandInitial = false;
                    }

                    // Each period's "tf" is its start and "tt" its end; only periods ending at or
                    // after now are attached, and k counts them.
                    JSONArray hs = day.getJSONArray("is");
                    BidiFormatter cr = BidiFormatter.getInstance();
                    int k = 0;
                    for (int l = 0; l < hs.length(); l++) {
                        JSONObject h = hs.getJSONObject(l);
                        long tfh = h.getLong("tf");
                        if (h.getLong("tt") >= time) {
                            Calendar calhh = Calendar.getInstance(timeZone);
                            calhh.setTimeInMillis(tfh);
                            int hh = calhh.get(Calendar.HOUR_OF_DAY);

                            String fromTo = String.format(Weather.this.getString(StringIds.weather_from), cr.unicodeWrap(hours.format(new Date(tfh))));

                            String generalHourText;
                            int generalHourIndex;

                            // The start hours 6, 12, 18 and 22 map to slots 0 to 3: morning, noon,
                            // evening and night.
                            if (hh == 6) {
                                generalHourText = Weather.this.getString(StringIds.weather_morning);
                                generalHourIndex = 0;
                            } else if (hh == 12) {
                                generalHourText = Weather.this.getString(StringIds.weather_noon);
                                generalHourIndex = 1;
                            } else if (hh == 18) {
                                generalHourText = Weather.this.getString(StringIds.weather_evening);
                                generalHourIndex = 2;
                            } else if (hh == 22) {
                                generalHourText = Weather.this.getString(StringIds.weather_night);
                                generalHourIndex = 3;
                            } else {

                                // Any other start hour may come from a zone mismatch. On the first
                                // pass, when a tz was given and its raw offset differs from the
                                // device's, "tz" is overwritten with the device zone, the items
                                // are cleared and the days are rebuilt once. The rebuild sets the
                                // attribution, so this pass stops here.
                                if (retry == 0 && tz != null && timeZone.getRawOffset() != TimeZone.getDefault().getRawOffset()) {
                                    items.clear();
                                    json.put("tz", TimeZone.getDefault().getID());
                                    addDays(json, time, 1);
                                    return;
                                }

                                // An hour one off a grid hour maps to that slot; for example, 5,
                                // 7, 11, 13, 17, 19, 21 or 23 fall on either side of 6, 12, 18 or
                                // 22.
                                if (hh + 1 == 6 || hh - 1 == 6) {
                                    generalHourText = Weather.this.getString(StringIds.weather_morning);
                                    generalHourIndex = 0;
                                } else if (hh + 1 == 12 || hh - 1 == 12) {
                                    generalHourText = Weather.this.getString(StringIds.weather_noon);
                                    generalHourIndex = 1;
                                } else if (hh + 1 == 18 || hh - 1 == 18) {
                                    generalHourText = Weather.this.getString(StringIds.weather_evening);
                                    generalHourIndex = 2;
                                } else if (hh + 1 == 22 || hh - 1 == 22) {
                                    generalHourText = Weather.this.getString(StringIds.weather_night);
                                    generalHourIndex = 3;
                                } else {
                                    // Any hour further off fails with a JSONException, so
                                    // doInBackground returns false and no forecast is shown.
                                    throw new JSONException("STILL unknown hod " + hh + " tz " + tz + " "
                                            + TimeZone.getDefault().getID() + " - " + tfh);
                                }
                            }

                            // Placed by slot index rather than by order, so a period that has
                            // already passed leaves its slot unset.
                            p.setChild(generalHourIndex, buildHourly(p, h, generalHourText, fromTo, format, format2, hours));
                            k++;
                        }
                    }

                    // A day whose periods have all ended is dropped; a day that had no periods at
                    // all is kept.
                    if (hs.length() > 0 && k == 0) {
                        items.remove(items.size() - 1);
                    }
                }
            }

            // Read last, so a missing "a" fails the parse after all the days were built.
            attribution = json.getString("a");
        }

        /**
         * Builds one period or hour item with its temperatures, icon, condition, wind, humidity
         * and precipitation text, and recurses into a nested "is" array for sub-items.
         */
        public PeriodItem buildHourly(ForecastItem parent, final JSONObject h, String generalHourText, String fromTo,
                                   DecimalFormat format, DecimalFormat format2, DateFormat hours) throws JSONException {
            float tmx = (float) UnitPrefs.convertTemperature(Weather.this, h.getDouble("tmx"));
            String tempHi = (Math.round(tmx) + "\u00b0");
            float tmn = (float) UnitPrefs.convertTemperature(Weather.this, h.getDouble("tmn"));

            String tempLo = null;
            // The low temperature is shown only when the converted values differ; equal values
            // show only the high.
            if (tmx != tmn) {
                tempLo = (Math.round(tmn) + getMinTemperatureSuffix());
            }
            Drawable icon = getId(Weather.this, h.getString("c"));
            String conditionText = Weather.this.getString(getCodeText(h.getString("ct")));
            BidiFormatter bf = BidiFormatter.getInstance();
            double windDirection = h.getDouble("wb");
            String wind = String.format(Weather.this.getString(StringIds.weather_wind),
                    bf.unicodeWrap(getDirection(Weather.this, windDirection)),
                    bf.unicodeWrap(format.format(UnitPrefs.convertWindSpeed(Weather.this, h.getDouble("ws")))),
                    bf.unicodeWrap(windUnit));

            double humidityV = h.getDouble("h");
            String humidityText = String.format(Weather.this.getString(StringIds.weather_humidity),
                    humidityV != -1 ? Long.toString(Math.round(humidityV)) : "-");
            double popV = h.optDouble("pp", -1);
            double popQ = h.optDouble("pa", -1);
            String resolvedPopText = null;
            // "pp" is a precipitation chance rounded to the nearest 5. For example, 37 → 7.4 → 7 →
            // 35 and 38 → 7.6 → 8 → 40; when "pp" is absent, no precipitation text is built.
            if (popV >= 0) {
                double invertedPopQV = Math.round(popV / 5) * 5;
                String invertedPopQVT = Long.toString(Math.round(invertedPopQV));

                // The amount is shown only when the rounded chance is above 0 and "pa" is present;
                // otherwise only the percentage is shown.
                if (invertedPopQV > 0 && popQ >= 0) {
                    double unscaledPopQ = UnitPrefs.convertPrecipitation(Weather.this, popQ);
                    NumberFormat nf;
                    // Amounts under 0.1 use two decimals and are raised to at least 0.01. For
                    // example, 0.004 shows as 0.01 and 0.05 as 0.05.
                    if (unscaledPopQ < 0.1) {
                        if (unscaledPopQ < 0.01) {
                            unscaledPopQ = 0.01;
                        }
                        nf = format2;
                    } else {
                        nf = format;
                        // Amounts from 0.1 up to 1.5 keep one decimal, for example 0.34 → 0.3;
                        // above 1.5 they are rounded to whole numbers, for example 2.6 → 3.
                        if (unscaledPopQ > 1.5) {
                            unscaledPopQ = Math.round(unscaledPopQ);
                        }
                    }
                    String unscaledPopQT = nf.format(unscaledPopQ);

                    resolvedPopText = String.format(Weather.this.getString(StringIds.weather_popAmount),
                            bf.unicodeWrap(invertedPopQVT),
                            bf.unicodeWrap(unscaledPopQT),
                            bf.unicodeWrap(precipitationUnit));
                } else {
                    resolvedPopText = String.format(Weather.this.getString(StringIds.weather_pop), invertedPopQVT);
                }
            }

            PeriodItem p = new PeriodItem(h.getLong("tf"), parent,
                    generalHourText,
                    tempHi, tempLo, icon, conditionText);

            p.setBelowItem(new DayForecastItem(fromTo, wind, humidityText, resolvedPopText));

            // Each nested item is labelled with its own start time and has no from/to line; its
            // children array is sized to the nested count.
            JSONArray o = h.optJSONArray("is");
            if (o != null && o.length() > 0) {
                p.setChildren(new PeriodItem[o.length()]);
                for (int i = 0; i < o.length(); i++) {
                    final JSONObject n = o.getJSONObject(i);
                    long tf = n.getLong("tf");
                    p.setChild(i, buildHourly(p, n, hours.format(new Date(tf)), null, format, format2, hours));
                }
            }
            return p;
        }

        @Override
        public void onPreExecute() {
            forecastsAdapter.setDays(null);
        }
    }

    /**
     * Starts a fresh set of tasks for the current location and preferences, cancelling any of the
     * same kind that are still pending or running.
     */
    public void startTasks() {
        // The warnings task is created first so that its time-zone queue exists before the other
        // two tasks receive it.
        if (urlUnwx != null) {
            if (getWarnings != null && (getWarnings.getStatus() == AsyncTask.Status.PENDING || getWarnings.getStatus() == AsyncTask.Status.RUNNING)) {
                getWarnings.cancel(true);
            }
            getWarnings = new WarningsTask(preferences, locationId);
            getWarnings.executeTask();
        }
        if (getCurrent != null && (getCurrent.getStatus() == AsyncTask.Status.PENDING || getCurrent.getStatus() == AsyncTask.Status.RUNNING)) {
            getCurrent.cancel(true);
        }
        // Both tasks share the new warnings task's queue, or null when warnings are disabled.
        BlockingQueue<TimeZone> timeZones = getWarnings == null ? null : getWarnings.getTimeZones();
        getCurrent = new CurrentWeatherTask(preferences, locationId, timeZones);
        getCurrent.executeTask();
        if (getForecast != null && (getForecast.getStatus() == AsyncTask.Status.PENDING || getForecast.getStatus() == AsyncTask.Status.RUNNING)) {
            getForecast.cancel(true);
        }
        timeZones = getWarnings == null ? null : getWarnings.getTimeZones();
        getForecast = new ForecastTask(preferences, locationId, timeZones);
        getForecast.executeTask();
    }
}
