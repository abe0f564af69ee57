/*
 * Shows a preference dialog that previews a map widget while the user picks its location, map
 * style and radius. The fragment reads the widget and location from its arguments and hands them
 * to ThemeDialogBuilder, which inflates the settings layout, wires three spinners and renders a
 * preview into a container sized like the widget. Each spinner change calls refresh, which cancels
 * the previous render, shows a loading state and submits a new render to a two-thread executor.
 * The result is posted to the main thread as a WidgetRefreshTask that fills the preview through
 * WidgetViews. OK copies the choices into the preference, and onDialogClosed saves them and shuts
 * the executor down.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.rain.core.MapWidgetUpdaterWorker;
import de.syrero.rain.core.config.MapWidgetThemeDialogPreference;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class MapWidgetThemeDialog extends BasePreferenceDialogFragment implements AppConstants, DialogInterface.OnClickListener {
    /**
     * Filled from the fragment arguments in onCreateDialog; null makes the builder use the global
     * preferences.
     */
    public String locationId = null;
    /**
     * Stays -1 when the arguments carry no realWidgetId; sent back as appWidgetId in the OK
     * result.
     */
    public int widgetId = -1;
    public Analytics settings;
    /**
     * When true, onDialogClosed sets a result on the hosting activity and finishes it.
     */
    public boolean closeActivity;
    /**
     * Built for each dialog in onCreateDialog and dropped in onDialogClosed once its executor is
     * shut down.
     */
    private ThemeDialogBuilder themeBuilder;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        settings = Analytics.getInstance(getContext());
        Bundle args = getArguments();

        // getArguments is used without a null check, so the fragment must be created with an
        // arguments bundle.
        locationId = args.getString("locationId");
        widgetId = args.getInt("realWidgetId", -1);
        closeActivity = args.getBoolean("closeActivity", false);

        // Order matters: the spinner position is stored as mapMode, and drawWidget gives positions
        // 0 and 2 the same icon colors.
        CharSequence[] mapEntries2 = {getText(StringRes.widget_map_basicDark),
                getText(StringRes.widget_map_basicLight),
                getText(StringRes.config_mapmode_satellite_normal)};
        ArrayAdapter<CharSequence> mapAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, mapEntries2) {
            @Override
            public boolean isEnabled(int position) {
                // Every entry is enabled, so getDropDownView always takes the white text branch.
                return true;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (!isEnabled(position)) {
                    // Set the disable item text color
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.WHITE);
                }
                return mView;
            }
        };
        mapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The fragment serves as the OK listener, the cancel listener and the view-ready hook at
        // the same time.
        themeBuilder = new ThemeDialogBuilder(getActivity(), locationId, widgetId, this, this, (MapWidgetThemeDialogPreference) getPreference(), this, mapAdapter);
        return themeBuilder.createDialog();
    }

    /**
     * Saves the theme if a positive result was returned and, if requested, finishes the hosting activity.
     *
     * @param positiveResult whether the user pressed ok or cancel.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        // shutdown lets a render that is already running finish but accepts no new ones; clearing
        // the field keeps a later close from repeating this.
        if (themeBuilder != null) {
            themeBuilder.executor.shutdown();
            themeBuilder = null;
        }
        // The preference is saved only here; the OK button only copies values into it.
        if (positiveResult) {
            ((MapWidgetThemeDialogPreference) getPreference()).save();
        }
        Activity activity = getActivity();
        // Without a host activity, or when closeActivity is false, no result is set and nothing is
        // finished.
        if (closeActivity && activity != null) {
            if (!positiveResult)
                activity.setResult(Activity.RESULT_CANCELED);
            else {
                Intent result = new Intent();
                // The widget id goes back under appWidgetId so the caller can tell which widget
                // was configured.
                result.putExtra("appWidgetId", widgetId);
                activity.setResult(Activity.RESULT_OK, result);
            }
            activity.finish();
        }
    }

    /**
     * Called by createDialog with the freshly inflated settings view before any spinner is wired;
     * the body is empty, so subclasses can override it.
     */
    public void onThemeViewReady(View mapView) {

    }

    /**
     * Holds the whole dialog state. The spinner callbacks write mapMode, locationId and radius,
     * and refresh reads them back to render the preview. createDialog must run before refresh
     * because it sets dialogSize, the layout flags and container.
     */
    public static class ThemeDialogBuilder {

        public boolean largeText;
        public String locationId;
        public SharedPreferences widgetPrefs;
        /**
         * Per-widget preferences; the source of the initial map mode and radius.
         */
        public SharedPreferences locationPrefs;
        public int widgetId;
        public Activity activity;
        public ArrayAdapter<CharSequence> mapAdapter;
        public Dialog dialog;
        public ViewGroup container;
        public DialogInterface.OnClickListener onOkListener;
        public DialogInterface.OnCancelListener onCancelListener;
        /**
         * Radius choices in the unit selected by units. The radius field itself holds kilometres.
         */
        public int[] radiusValues;
        public String[] locationIds;
        public MapWidgetThemeDialogPreference themePreference;
        public DisplayMetrics metrics;
        public boolean thinLayout;
        public boolean hasLocationOnly;
        public int mapMode = 0;
        public int units = 0;
        /**
         * Preview width and height in dp, after createDialog has clamped them.
         */
        public int[] dialogSize;
        /**
         * Kept in kilometres: a value picked from the miles list is multiplied by 1.609344 before
         * it is stored.
         */
        public float radius = 0;
        public SharedPreferences globalPrefs;
        public MapWidgetThemeDialog fragment;
        public CachedLoader themeProvider;

        /**
         * Runs preview renders off the main thread; the fragment shuts it down in onDialogClosed.
         */
        public ExecutorService executor;
        /**
         * The most recent render, cancelled when a newer refresh starts.
         */
        public Future<Void> pendingRefresh = null;
        /**
         * Render results are posted here because views may only be changed on the main thread.
         */
        public Handler mainHandler = new Handler(Looper.getMainLooper());
        public DateFormat timeFormat;

        public ThemeDialogBuilder(Activity activity, String locationId, int widgetId, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener, MapWidgetThemeDialogPreference themePreference, MapWidgetThemeDialog fragment, ArrayAdapter<CharSequence> mapAdapter) {
            super();
            this.activity = activity;
            this.locationId = locationId;
            this.widgetId = widgetId;
            this.onOkListener = onOkListener;
            this.onCancelListener = onCancelListener;
            this.themePreference = themePreference;
            this.fragment = fragment;

            globalPrefs = LocationHelper.getPreferences(activity, null);
            // Without a location id, the widget preferences are the global ones.
            this.widgetPrefs = locationId != null ? LocationHelper.getPreferences(activity, locationId) : globalPrefs;
            this.locationPrefs = WidgetIdLookup.locPrefs(activity, widgetId);
            this.mapAdapter = mapAdapter;

            metrics = activity.getResources().getDisplayMetrics();
            themeProvider = CachedLoader.getInstance(activity);
            timeFormat = android.text.format.DateFormat.getTimeFormat(activity);

            executor = Executors.newFixedThreadPool(2);
        }

        public Dialog createDialog() {
            // A non-positive size falls back to 152 dp, and a larger one is capped at two thirds
            // of the screen. For example, with density 2 and a 1080 px wide screen the cap is 720
            // px, so a width of 400 dp (800 px) becomes 360 dp.
            dialogSize = WidgetIdLookup.getWidgetSize(activity, widgetId);
            // Limit the preview to two thirds of the screen
            if (dialogSize[0] <= 0) {
                dialogSize[0] = 152;
            } else {
                if (dialogSize[0] * metrics.density > metrics.widthPixels * 0.6666667) {
                    dialogSize[0] = (int) (metrics.widthPixels * 0.6666667 / metrics.density);
                }
            }
            if (dialogSize[1] <= 0) {
                dialogSize[1] = 152;
            } else {
                if (dialogSize[1] * metrics.density > metrics.heightPixels * 0.6666667) {
                    dialogSize[1] = (int) (metrics.heightPixels * 0.6666667 / metrics.density);
                }
            }
            // These layout flags depend on the clamped size, so they are computed only after
            // clamping.
            thinLayout = WidgetIdLookup.isThin(dialogSize);
            hasLocationOnly = AlarmScheduler.isLocationOnly(dialogSize);
            largeText = AlarmScheduler.isLargeText(dialogSize);

            mapMode = locationPrefs.getInt("widget_map", 0);
            radius = locationPrefs.getFloat("widgetTheme_radius", Utils.getDefaultRadius(activity));

            String unitsStr;
            // units2 is stored as a string, and parseInt throws on a non-numeric value. Only 1
            // selects the miles list and label; every other value uses kilometres.
            units = Integer.parseInt(globalPrefs.getString("units2", "" + DeviceUtil.getDefaultUnits()));
            if (units == 1) {
                radiusValues = AppConstants.snowIntensityLevels;
                unitsStr = activity.getText(StringRes.unit_miles).toString();
            } else {
                radiusValues = AppConstants.rainIntensityLevels;
                unitsStr = activity.getText(StringRes.unit_km).toString();
            }

            // Inflate the layout
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View v;
            // When the inflater or the inflated layout is missing, the reason is reported and null
            // is returned, so no dialog is built.
            if (li != null) {
                v = li.inflate(LayoutIds2.map_widget_theme, null);
            } else {
                ErrorLog.report("li == null");
                return null;
            }
            if (v != null) {
                fragment.onThemeViewReady(v);
            } else {
                ErrorLog.report("v == null");
                return null;
            }

            final TableLayout settingsLayout = v.findViewById(ViewIds.table);
            // Column 1 may shrink but not stretch, so long spinner labels are narrowed instead of
            // widening the table.
            settingsLayout.setColumnShrinkable(1, true);
            settingsLayout.setColumnStretchable(1, false);

            Spinner locationSpinner = v.findViewById(ViewIds.location);
            // locationIds is kept in a field because the spinner callback maps positions back to
            // ids.
            CharSequence[] locationEntries = new CharSequence[(this.locationIds = LocationHelper.getLocationIds(activity)).length];
            int selected = 0;
            for (int i = 0; i < this.locationIds.length; i++) {
                // A null id matches a null locationId. With no match the first entry stays
                // selected; with several matches the last one wins.
                if ((this.locationIds[i] == null && locationId == null) ||
                        (this.locationIds[i] != null && this.locationIds[i].equals(locationId))) {
                    selected = i;
                }
                locationEntries[i] = LocationHelper.getName(activity, this.locationIds[i]);
            }

            ArrayAdapter<CharSequence> locationAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, locationEntries);
            locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            locationSpinner.setAdapter(locationAdapter);
            locationSpinner.setSelection(selected);
            locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Updates the field that the next background render reads, then starts a new
                    // render.
                    locationId = locationIds[position];
                    refresh(activity);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            Spinner mapSpinner = v.findViewById(ViewIds.map);
            mapSpinner.setAdapter(mapAdapter);
            // The stored mode is used directly as a position, so it must lie between 0 and 2.
            mapSpinner.setSelection(mapMode);
            mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mapMode = position;
                    refresh(activity);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            Spinner radiusSpinner = v.findViewById(ViewIds.radius);
            String[] radiusEntries = new String[radiusValues.length];
            int index = 0;
            // Picks the entry nearest the stored radius in km, converting miles entries before
            // comparing. Because the test is strictly less-than, a tie keeps the earlier entry.
            // For example, a stored 15 km against a 10-mile entry gives |15 - 16.09| = 1.09.
            float diff = Float.MAX_VALUE;
            DecimalFormat format = new DecimalFormat("##0.#");
            for (int i = 0; i < radiusValues.length; i++) {
                int value = radiusValues[i];
                float valueX = (float) value;
                if (units == 1) {
                    // miles to km
                    valueX *= 1.609344F;
                }

                float diffNow = Math.abs(radius - valueX);
                if (diffNow < diff) {
                    diff = diffNow;
                    index = i;
                }

                // The label shows the value in its own unit, not the converted kilometres.
                radiusEntries[i] = String.format(activity.getString(StringRes.config_alarm_radiusValue),
                        format.format(value), unitsStr);
            }

            ArrayAdapter<CharSequence> radiusAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, radiusEntries);
            radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            radiusSpinner.setAdapter(radiusAdapter);
            radiusSpinner.setSelection(index);
            radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    radius = radiusValues[position];
                    if (units == 1) {
                        // Converts back to kilometres so the radius field keeps one unit whatever
                        // list is shown.
                        radius *= 1.609344F;
                    }
                    refresh(activity);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            container = v.findViewById(ViewIds.viewx);
            // The container gets the widget size in pixels; for example, 152 dp at density 2 is
            // 304 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (dialogSize[0] * metrics.density), (int) (dialogSize[1] * metrics.density));
            container.setLayoutParams(params);
            // First render. The spinner selections above may start further refreshes, and each one
            // cancels the render before it.
            refresh(activity);

            String title = AlarmScheduler.getTitle(activity, widgetId);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            // There is no negative button; dismissal goes through the cancel listener.
            builder.setOnCancelListener(onCancelListener).setTitle(title).
                    setIcon(DrawableResources.ic_mode_edit_white_24dp).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choices reach the preference only on OK, before the fragment's listener
                    // sees the positive click.
                    themePreference.setValues(mapMode, locationId, radius);
                    onOkListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }).setView(v);

            dialog = builder.create();

            return dialog;
        }

        /**
         * Re-renders with the current field values. It touches views, so it must run on the main
         * thread.
         */
        public void refresh(Context context) {
            drawWidget(context, radius, container, mapMode, dialogSize);
        }

        /**
         * Shows a loading state at once, then renders the map on the executor. The radius,
         * container, map and size parameters shadow the fields of the same name, but locationId,
         * thinLayout and the other flags are read from the fields when the task runs.
         */
        public final void drawWidget(Context context, float radius, ViewGroup container, int map, int[] size) {
            WidgetViews widgetView = new WidgetViews(context, container, thinLayout ? LayoutIds2.widget_map_thin : LayoutIds2.widget_map);
            boolean blackWeatherIcon = false;

            // Map modes 0 and 2 set blackWeatherIcon, which selects the white icon variants; any
            // other mode gets the black ones.
            switch (map) {
                case 0:
                case 2:
                    blackWeatherIcon = true;
                    break;
            }

            widgetView.setVisibility2(ViewIds.topbar, View.GONE);
            widgetView.setImageResource2(ViewIds.widget_icon2, blackWeatherIcon ? DrawableResources.ic_autorenew_white_48dp : DrawableResources.ic_autorenew_black_48dp);
            widgetView.setVisibility2(ViewIds.widget_icon, View.VISIBLE);

            // cancel(true) interrupts a render that is still running, but a result that task has
            // already posted to mainHandler is still applied.
            if (pendingRefresh != null) {
                pendingRefresh.cancel(true);
            }

            // Render the map in the background, then update the views on the main thread
            pendingRefresh = executor.submit(() -> {
                float fontsP = 1;
                String timeText = null;
                Bitmap backgroundMap = null;
                Calendar updateTime = null;
                // Out-parameters that createMapBitmap fills: the loading flag, the weather icon
                // result, the sources and the update time.
                AtomicBoolean loadingE = new AtomicBoolean(false);
                WidgetRefreshTask task;
                BitmapResult weatherRet = new BitmapResult();
                int[] sizeP = new int[2];

                // The display density doubles as the font scale and is passed on as textSize.
                fontsP = metrics.density;

                double[] location = LocationHelper.getLastLocation(context, locationId);
                // Pixel size; for example, 152 dp at density 2.625 rounds to 399 px.
                sizeP[0] = Math.round(size[0] * fontsP);
                sizeP[1] = Math.round(size[1] * fontsP);

                if (ConnectivityUtil.isConnected(context)) {
                    boolean useLastLocForWeather = LocationHelper.isValidLocation(location);

                    // When the last location is not valid, the map is centred on the country
                    // location instead.
                    if (!useLastLocForWeather) {
                        location = LocationHelper.getCountryLocation(context);
                    }
                    ArrayList<String> sources = new ArrayList<>();

                    updateTime = Calendar.getInstance();
                    // Epoch 0 marks a missing time; WidgetRefreshTask treats 0 as unset and uses
                    // the current time when nothing is loading.
                    updateTime.setTimeInMillis(0);
                    Bitmap mapBitmap = MapWidgetUpdaterWorker.createMapBitmap(context, locationId, location, radius, sizeP, fontsP, themeProvider, useLastLocForWeather, map, thinLayout, hasLocationOnly, largeText, sources, updateTime, loadingE, weatherRet);

                    if (mapBitmap == null) {
                        // Without a bitmap nothing is posted, so the preview keeps the loading
                        // icon that drawWidget showed.
                        return null;
                    }

                    backgroundMap = MapWidgetUpdaterWorker.roundCorners(mapBitmap, context.getResources().getDimensionPixelSize(DimenResources.widget_background_radius));

                    timeText = String.join(context.getText(StringRes.source_separator), sources);
                }

                // When offline, the text, time and background stay null and the weather result is
                // empty; run takes its lock-icon branch if the device is still offline then.
                task = new WidgetRefreshTask(container, map, timeText, updateTime, loadingE, backgroundMap, weatherRet, fontsP, sizeP);
                mainHandler.post(task);

                return null;
            });
        }

        /**
         * Runs on the main thread with the results of one render and applies them to the preview
         * views. It is an inner class so it can read the builder's activity, layout flags and
         * timeFormat.
         */
        public class WidgetRefreshTask implements Runnable {

            public int mapMode;
            public String locationText;
            public Calendar updateTime;
            public Bitmap background;
            public BitmapResult weatherInfo;
            public float textSize;
            public int[] iconSizes;
            public ViewGroup container;
            public AtomicBoolean loading;

            public WidgetRefreshTask(ViewGroup container, int mapMode, String locationText, Calendar updateTime, AtomicBoolean loading, Bitmap background, BitmapResult weatherInfo, float textSize, int[] iconSizes) {
                this.container = container;
                this.mapMode = mapMode;
                this.locationText = locationText;
                this.updateTime = updateTime;
                this.loading = loading;
                this.background = background;
                this.weatherInfo = weatherInfo;
                this.textSize = textSize;
                this.iconSizes = iconSizes;
            }

            @Override
            public void run() {
                // The container already holds the layout that drawWidget inflated, so this only
                // looks views up.
                WidgetViews widgetView = new WidgetViews(activity, container, thinLayout ? LayoutIds2.widget_map_thin : LayoutIds2.widget_map);
                boolean blackWeatherIcon = false;

                switch (mapMode) {
                    case 0:
                    case 2:
                        blackWeatherIcon = true;
                        break;
                }
                // Connectivity is checked again here, so this branch can differ from the one taken
                // during rendering.
                boolean connected = ConnectivityUtil.isConnected(activity);
                int iconSizePx = -1;
                int timeSizePx = -1;
                Bitmap out;

                if (connected) {
                    widgetView.setVisibility2(ViewIds.topbar, View.VISIBLE);
                    if (!loading.get()) {
                        widgetView.setVisibility2(ViewIds.widget_icon, View.GONE);
                        if (updateTime == null || updateTime.getTimeInMillis() == 0) {
                            // Round the current time down to five minutes
                            updateTime = Calendar.getInstance();
                            int min = updateTime.get(Calendar.MINUTE);
                            min %= 5;
                            updateTime.add(Calendar.MINUTE, -min);
                        }
                    } else {
                        // A render that reported loading shows the sync-problem icon instead of
                        // hiding it.
                        widgetView.setImageResource2(ViewIds.widget_icon2, blackWeatherIcon ? DrawableResources.ic_sync_problem_white_48dp : DrawableResources.ic_sync_problem_black_48dp);
                        widgetView.setVisibility2(ViewIds.widget_icon, View.VISIBLE);
                    }
                    if (weatherInfo.getWeatherIcon() != null) {
                        widgetView.setImage(ViewIds.weather, weatherInfo.getWeatherIcon());
                        widgetView.setVisibility2(ViewIds.weather, View.VISIBLE);
                    } else {
                        widgetView.setVisibility2(ViewIds.weather, View.GONE);
                    }
                    widgetView.setImage(android.R.id.background, background);
                } else {
                    widgetView.setVisibility2(ViewIds.topbar, View.GONE);
                    widgetView.setImageResource2(ViewIds.widget_icon2, blackWeatherIcon ? DrawableResources.baseline_lock_outline_white_48 : DrawableResources.baseline_lock_outline_black_48);
                    widgetView.setVisibility2(ViewIds.widget_icon, View.VISIBLE);
                    // Offline, a plain shape replaces the map bitmap as the background.
                    widgetView.setImageResource2(android.R.id.background, blackWeatherIcon ? DrawableResources.shape_material : DrawableResources.shape_material_white);
                }

                widgetView.setText2(ViewIds.copyright, locationText);
                widgetView.setTextSize2(ViewIds.copyright, TypedValue.COMPLEX_UNIT_DIP, thinLayout || hasLocationOnly ? 5 : 6);
                // setMaxLines is reached by reflection; any failure is only printed.
                widgetView.invokeIntMethod(ViewIds.copyright, "setMaxLines", largeText ? 2 : 1);
                widgetView.setTextColor2(ViewIds.copyright, ContextCompat.getColor(activity, blackWeatherIcon ? ColorResources.discrete_light : ColorResources.discrete_dark));
                // The time bitmap is drawn only for a positive update time; otherwise the time
                // view is cleared with null.
                if (updateTime != null && updateTime.getTimeInMillis() > 0) {

                    int targetcolor = blackWeatherIcon ? Color.WHITE : Color.BLACK;
                    String timeTextValue;
                    // Scales the density by 6 for thin layouts, 12 for large text without
                    // location-only, and 8 otherwise; for example, 16 px at density 2.
                    float textSizen = textSize * (thinLayout ? 6 : (largeText && !hasLocationOnly ? 12 : 8));

                    timeTextValue = timeFormat.format(updateTime.getTime());

                    Paint paint;
                    Rect timeTextBounds;
                    Rect weatherIconBounds;

                    // Height of the time bitmap: 18 or 12 times the density, for example 24 px at
                    // density 2.
                    iconSizePx = (int) (textSize * (largeText && !hasLocationOnly ? 18 : 12));
                    timeSizePx = iconSizePx;
                    if (weatherInfo != null && weatherInfo.getBounds() != null) {
                        // The weather result's text size and bounds replace the defaults so the
                        // time lines up with the weather icon.
                        textSizen = weatherInfo.getTextSize();
                        weatherIconBounds = weatherInfo.getBounds();
                    } else {
                        weatherIconBounds = new Rect(0, 0, iconSizePx, iconSizePx);
                    }

                    paint = new Paint();
                    paint.setColor(targetcolor);
                    paint.setAntiAlias(true);
                    paint.setTextSize(textSizen);
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                    timeTextBounds = new Rect();
                    paint.getTextBounds(timeTextValue, 0, timeTextValue.length(), timeTextBounds);

                    // Draw the update time
                    Rect boundsToUse = (weatherInfo == null || weatherInfo.getBounds() == null) ? timeTextBounds : weatherIconBounds;

                    int timeWidthPx = timeTextBounds.width();
                    int timeWidthPx2 = timeTextBounds.right;
                    // Uses the larger of the bounds width and its right edge, since text bounds
                    // need not start at zero.
                    timeWidthPx = timeWidthPx2 > timeWidthPx ? timeWidthPx2 : timeWidthPx;
                    out = Bitmap.createBitmap(timeWidthPx, timeSizePx, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(out);
                    int canvasOffset = (boundsToUse.bottom - boundsToUse.top);
                    int bottomOffset = boundsToUse.bottom;
                    // Centres the bounds box vertically. With a 24 px bitmap and bounds from -12
                    // to 3 (height 15), the baseline is 24 - 4 - 3 = 17, so the glyphs span 5 to
                    // 20.
                    canvas.drawText(timeTextValue, 0, iconSizePx - ((iconSizePx - canvasOffset) / 2) - bottomOffset, paint);

                    // Hide the weather icon if it does not fit beside the time
                    if (connected && weatherInfo.getWeatherIcon() != null) {
                        // Half the preview width left beside the time, minus 1.5 inner radii;
                        // bottomOffset is reused to hold that radius. For example, 400 px wide
                        // with an 80 px time and a 16 px radius gives 160 - 24 = 136, so an icon
                        // 140 px wide is hidden.
                        float freeWidth = (iconSizes[0] - out.getWidth()) / 2.0F;
                        bottomOffset = activity.getResources().getDimensionPixelSize(DimenResources.widget_inner_radius);
                        int scale = 3;
                        int scale2 = 2;
                        if (freeWidth - ((float) scale / (float) scale2) * bottomOffset < weatherInfo.getWeatherIcon().getWidth()) {
                            widgetView.setVisibility2(ViewIds.weather, View.GONE);
                        }
                    }

                } else {
                    out = null;
                }
                widgetView.setImage(ViewIds.time, out);

                int refreshIconId;

                // Thin layouts always use the 12 px refresh icon; other layouts use 24 px only
                // with large text.
                if (thinLayout) {
                    refreshIconId = blackWeatherIcon ? DrawableResources.baseline_refresh_white_12 : DrawableResources.baseline_refresh_black_12;
                } else
                    refreshIconId = largeText ? (blackWeatherIcon ? DrawableResources.baseline_refresh_white_24 : DrawableResources.baseline_refresh_black_24) : (blackWeatherIcon ? DrawableResources.baseline_refresh_white_12 : DrawableResources.baseline_refresh_black_12);
                widgetView.setImageResource2(ViewIds.refresh, refreshIconId);

                ImageView refresh = container.findViewById(ViewIds.refresh);
                // The listener is set again on each run; a click re-renders the preview with the
                // current settings.
                refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refresh(activity);
                    }
                });
            }
        }
    }

    /**
     * Helper over one container. The first construction inflates the layout into the empty
     * container and later ones reuse it, so the layout id matters only the first time. Each setter
     * finds its view by id under root and uses it as the view type it expects.
     */
    public static class WidgetViews {
        public View root;

        public WidgetViews(Context context, ViewGroup container, @LayoutRes int layoutId) {
            root = container;
            // A filled container is left as is, which keeps repeated refreshes from stacking
            // copies of the layout.
            if (container.getChildCount() == 0) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(layoutId, container);
            }
        }

        public void setImage(@IdRes int id, android.graphics.Bitmap image) {
            ImageView view = root.findViewById(id);
            view.setImageBitmap(image);
        }

        public void setImageResource2(@IdRes int id, @DrawableRes int resId) {
            ImageView view = root.findViewById(id);
            view.setImageResource(resId);
        }

        // Calls a view method taking one int argument by reflection
        public void invokeIntMethod(@IdRes int id, String method, int param) {
            View target = root.findViewById(id);
            try {
                // getMethod finds only public methods, inherited ones included; any exception,
                // such as a missing method, is printed and ignored.
                target.getClass().getMethod(method, int.class).invoke(target, param);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void setTextColor2(@IdRes int id, @ColorInt int color) {
            ((TextView) root.findViewById(id)).setTextColor(color);
        }

        public void setText2(@IdRes int id, CharSequence text) {
            ((TextView) root.findViewById(id)).setText(text);
        }

        public void setTextSize2(@IdRes int id, int unit, float size) {
            ((TextView) root.findViewById(id)).setTextSize(unit, size);
        }

        public void setVisibility2(@IdRes int id, int visibility) {
            root.findViewById(id).setVisibility(visibility);
        }

    }
}
