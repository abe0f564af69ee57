/*
 * Drives a screen where the user picks a radius around a location on a map and hands it back as
 * the activity result. The host activity forwards its lifecycle, menu and dialog callbacks here,
 * and the IMapRadiusCore callback builds, zooms and centers the map. onCreate settles radius,
 * location and zoom from saved state, the intent and preferences. onResume builds the map through
 * init and onPause recycles it, so mapx is null between those calls. The plus/minus and zoom
 * buttons step once on click and repeat on long press through posted runnables until released,
 * while loadHandler turns map load messages into progress and an error dialog.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarDeterminate;

import de.syrero.mutil.MMath;
import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;
import unnamed.LocationHelper;

public class MapRadiusCore implements RainAConstants {

    /**
     * Dialog id passed to showDialog by loadHandler and answered by onCreateDialog.
     */
    private static final int DIALOG_LOAD_EXCEPTION = 8;

    /**
     * Bundle key whose presence marks a progress message for loadHandler; its int value is the
     * total used as the divisor.
     */
    public static final String KEY_MAX_LOADING = "maxLoading";

    public static final String KEY_OUT_OF_MEMORY = "outOfMemory";

    /**
     * Upper bound for the radius; together with MIN_RADIUS it is enforced in both onCreate and
     * setRadiusReal, and the label colour ramp in updateRadiusValue assumes this range.
     */
    protected static final int MAX_RADIUS = 300;

    private static final int MENU_CANCEL = Menu.FIRST + 6;

    private static final int MENU_OK = Menu.FIRST + 7;

    protected static final int MIN_RADIUS = 20;
    /**
     * Press-and-hold flags: set by the long-click listeners and cleared by touch up/cancel or a
     * DPAD_CENTER/ENTER key up, which ends the matching repeat runnable.
     */
    ViewGroup additionalOverlay;
    private TextView bottomTicker;
    boolean long_minus;
    boolean long_plus;
    CoreMap mapx;
    ImageButton minus;
    ImageButton plus;
    private SharedPreferences preferences;
    double radius;
    private TextView radiusTV;
    private int sectorFrom;
    private int sectorTo;
    private float zoom;
    ImageButton zoomInB;
    boolean zoomLong_minus;
    boolean zoomLong_plus;
    ImageButton zoomOutB;
    /**
     * Stays true from the first reported failure until the dialog's positive button, so the error
     * dialog is shown at most once per failure.
     */
    boolean loadException = false;

    private boolean centered = false;
    private Object centeredLock = new Object();
    /**
     * Selects which preference set Util.getPreferences returns; -1 unless the starting intent
     * carries "widgetId".
     */
    private int widgetId = -1;

    /**
     * Net outstanding map loads, summed from msg.what of progress messages; reset whenever the map
     * is recycled so counts from an old map do not carry over.
     */
    int loadingCount = 0;

    private Handler loadHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();

            if (data != null && data.containsKey(KEY_MAX_LOADING)) {
                // msg.what is added as is, so a negative what lowers the count.
                loadingCount += msg.what;

                int max = data.getInt(MapRadiusCore.KEY_MAX_LOADING);
                // A zero total would divide by zero below, so it is treated as 1.
                if (max == 0)
                    max = 1;

                // Integer math on a 0..10000 scale that fills as loads finish: with max 8 and
                // loadingCount 2 the bar shows 10000 - 2500 = 7500.
                progressBar.setProgress(10000 - (10000 * loadingCount / max));

                // Once arg1 reaches arg2 the error dialog is requested, but only if no failure is
                // already pending and the window has focus.
                if (msg.arg1 >= msg.arg2 && !loadException) {
                    loadException = true;

                    if (main.hasWindowFocus())
                        main.showDialog(DIALOG_LOAD_EXCEPTION);
                }
            } else if (data != null && data.containsKey(KEY_OUT_OF_MEMORY)) {
                // The error is thrown on the handler's thread, so it escapes handleMessage and is
                // not caught here.
                throw new OutOfMemoryError("out of memory");
            }

            // The bar is shown only while loads are outstanding and hidden again once the count
            // drops to zero or below.
            if (loadingCount > 0) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            return true;

        }
    });

    private LinearLayout mapHolder = null;
    Handler zoomHandler = new Handler();
    /**
     * Repeats a zoom step every 750 ms while a zoom button is held; it stops when the flag is
     * cleared or the button becomes disabled, in which case the pressed state and the flag are
     * also reset.
     */
    Runnable zoomHandlerR = new Runnable() {

        @Override
        public void run() {
            if (zoomLong_plus) {
                if (!zoomInB.isEnabled()) {
                    zoomInB.setPressed(false);
                    zoomLong_plus = false;
                } else {
                    imain.onZoom(true);
                    zoomHandler.postDelayed(this, 750);
                }
            } else if (zoomLong_minus) {
                if (!zoomOutB.isEnabled()) {
                    zoomOutB.setPressed(false);
                    zoomLong_minus = false;
                } else {
                    imain.onZoom(false);
                    zoomHandler.postDelayed(this, 750);
                }
            }
        }
    };

    /**
     * Longitude at index 0, latitude at index 1; onCreate may replace the whole array with the
     * country location, and init hands it to the map.
     */
    private double coords[] = new double[2];

    private boolean cancel = false;

    Handler handler = new Handler();

    /**
     * Steps the radius by 1 every 50 ms (20 per second) while plus or minus is held; at a bound
     * setRadiusReal clamps, so it keeps posting without changing the value until release.
     */
    Runnable handlerR = new Runnable() {

        @Override
        public void run() {
            if (long_plus) {
                setRadiusReal(radius + 1);
                handler.postDelayed(this, 50);
            } else if (long_minus) {
                setRadiusReal(radius - 1);
                handler.postDelayed(this, 50);
            }
        }
    };

    ProgressBarDeterminate progressBar = null;

    /**
     * Holds "radiusNew" and is re-sent with RESULT_OK on every radius change, so finishing through
     * OK or Home returns the latest value.
     */
    private Intent result = new Intent();

    AppCompatActivity main = null;

    IMapRadiusCore imain = null;

    public MapRadiusCore(AppCompatActivity activity, IMapRadiusCore iactivity) {
        main = activity;
        imain = iactivity;
    }

    private void center() {
        synchronized (centeredLock) {
            imain.center();
        }
    }

    /**
     * The argument is ignored; this only rebuilds the map through init.
     */
    private void guard(boolean both) {
        init();
    }

    /**
     * Builds a fresh map, recycling any previous one first, and wires loadHandler into it so its
     * load progress reaches the bar and the error dialog. preferences, coords, zoom and radius
     * must already be set, which onCreate guarantees before onResume calls this.
     */
    final void init() {
        if (mapx != null) {
            mapx.recycle();
            mapx = null;

            loadingCount = 0;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Transparency comes from the preferences, falling back to the variant default; density
        // comes from the display metrics read above.
        mapx = imain.createMap(coords, loadHandler, metrics.density, zoom,
                preferences.getInt("transparency",
                        MyVariant.getInstance(main).getDefaultTransparency()));

        // Redraws the radius and sector stored in this object, so a radius changed while no map
        // existed is shown once the map is rebuilt.
        mapx.viewRadius((float) radius, 204, sectorFrom, sectorTo);

        imain.checkZoomButtons();

        // Centering waits for window focus; without it onWindowFocusChanged centers later.
        if (main.hasWindowFocus() && main.getWindow() != null) {
            center();
        }
    }

    /**
     * Writes the radius in the user's unit and colours it from red at 20 through green at 35 back
     * to red at 300.
     */
    private void updateRadiusValue() {
        radiusTV.setText(String.format(main.getText(R.string.config_radiusValue).toString(),
                MMath.round(Util.getValue(preferences, radius)), Util.getUnit(main, preferences)));
        int red = 0;
        int green = 0xff;
        // Below 35, red falls and green rises over 20..35: radius 20 gives red 255, green 0;
        // radius 27.5 gives about 128 for each. The clamps keep a radius under 20 from making a
        // negative channel.
        if (radius < 35) {
            double tmp = 35 - radius;
            if (tmp < 0)
                tmp = 0;

            red = MMath.round(tmp * 0xff / 15.0);
            tmp = radius - 20;
            if (tmp < 0)
                tmp = 0;

            green = MMath.round(tmp * 0xff / 15.0);
        } else if (radius > 35) {
            double tmp = 300 - radius;
            if (tmp < 0)
                tmp = 0;

            green = MMath.round(tmp * 0xff / 265.0);
            tmp = radius - 35;
            if (tmp < 0)
                tmp = 0;

            red = MMath.round(tmp * 0xff / 265.0);
        }
        radiusTV.setTextColor(Color.rgb(red, green, 0));
    }

    public ViewGroup getAdditionalOverlay() {
        return additionalOverlay;
    }

    public TextView getCopyrightHolder() {
        return bottomTicker;
    }

    public double[] getCurrentLocation() {
        return coords;
    }

    public LinearLayout getMapHolder() {
        return mapHolder;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public double getRadius() {
        return radius;
    }

    public float getZoom() {
        return zoom;
    }

    public ImageButton getZoomInButton() {
        return zoomInB;
    }

    public ImageButton getZoomOutButton() {
        return zoomOutB;
    }

    public boolean isCentered() {
        return centered;
    }

    /**
     * Must run before the other callbacks: it loads the preferences and finds every view that the
     * listeners, setTimeDark and init use.
     */
    public void onCreate(Bundle savedInstanceState) {
        Util.prepareCatcher(main);

        main.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        main.setContentView(R.layout.map_radius_core);

        Intent intent = main.getIntent();
        if (intent.hasExtra("widgetId")) {
            widgetId = intent.getIntExtra("widgetId", widgetId);
        }

        preferences = Util.getPreferences(main, widgetId);

        sectorFrom = preferences.getInt("sectorFrom", 0);
        sectorTo = preferences.getInt("sectorTo", 0);

        bottomTicker = main.findViewById(R.id.bottom_ticker);
        bottomTicker.setSelected(true);

        mapHolder = main.findViewById(R.id.mapmapmap);

        zoomInB = main.findViewById(R.id.zoomIn);
        zoomOutB = main.findViewById(R.id.zoomOut);

        zoomInB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imain.onZoom(true);
            }
        });

        zoomOutB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imain.onZoom(false);
            }
        });

        // Both zoom buttons start disabled; init later calls imain.checkZoomButtons.
        zoomInB.setEnabled(false);
        zoomOutB.setEnabled(false);

        OnLongClickListener zoomLongListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (v == zoomInB) {
                    zoomLong_plus = true;
                    zoomHandler.post(zoomHandlerR);
                } else if (v == zoomOutB) {
                    zoomLong_minus = true;
                    zoomHandler.post(zoomHandlerR);
                }
                return true;
            }
        };

        zoomInB.setOnLongClickListener(zoomLongListener);
        zoomOutB.setOnLongClickListener(zoomLongListener);

        OnKeyListener zoomKeyListener = new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    zoomLong_plus = false;
                    zoomLong_minus = false;
                }

                return false;
            }
        };

        zoomInB.setOnKeyListener(zoomKeyListener);
        zoomOutB.setOnKeyListener(zoomKeyListener);

        OnTouchListener zoomTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    zoomLong_plus = false;
                    zoomLong_minus = false;
                }

                return false;
            }
        };

        zoomInB.setOnTouchListener(zoomTouchListener);
        zoomOutB.setOnTouchListener(zoomTouchListener);

        additionalOverlay = main.findViewById(R.id.main_additionalOverlay);

        radiusTV = main.findViewById(R.id.config_radius_radius);

        OnLongClickListener longListener = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (v == plus) {
                    long_plus = true;
                    handler.post(handlerR);
                } else if (v == minus) {
                    long_minus = true;
                    handler.post(handlerR);
                }
                return true;
            }
        };

        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == plus) {
                    setRadiusReal(radius + 1);
                } else if (v == minus) {
                    setRadiusReal(radius - 1);
                }
            }
        };

        OnKeyListener keyListener = new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    long_plus = false;
                    long_minus = false;
                }

                return false;
            }
        };

        OnTouchListener touchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    long_plus = false;
                    long_minus = false;
                }

                return false;
            }
        };

        plus = main.findViewById(R.id.config_radius_plus);

        plus.setOnTouchListener(touchListener);
        plus.setOnKeyListener(keyListener);
        plus.setOnClickListener(listener);
        plus.setOnLongClickListener(longListener);

        minus = main.findViewById(R.id.config_radius_minus);
        minus.setOnTouchListener(touchListener);
        minus.setOnKeyListener(keyListener);
        minus.setOnClickListener(listener);
        minus.setOnLongClickListener(longListener);

        // Initial focus goes to the minus button.
        minus.requestFocus();

        main.setVolumeControlStream(preferences.getInt("volumeStream",
                AudioManager.STREAM_NOTIFICATION));

        DisplayMetrics metrics = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A saved instance state wins over the caller's "radius" and the stored preferences so
        // rotation keeps unsaved edits. The fallback is 75.
        if (savedInstanceState != null && savedInstanceState.containsKey("radiusNew")) {
            radius = savedInstanceState.getFloat("radiusNew", 75);
        } else {
            radius = intent.getFloatExtra("radius", preferences.getFloat("radiusNew", 75));
        }
        // Clamps the loaded value: 10 becomes 20 and 500 becomes 300. No map exists yet, so only
        // the label is updated.
        if (radius < MIN_RADIUS) {
            radius = MIN_RADIUS;
        } else if (radius > MAX_RADIUS) {
            radius = MAX_RADIUS;
        }
        updateRadiusValue();

        float longitude;
        float latitude;
        // With either automatic location source enabled, the main location as LocationHelper reads
        // it (stored as text or number) is used. Otherwise the manually set location is used.
        if (preferences.getBoolean("gpsLocation", true)
                || preferences.getBoolean("networkLocation", true)) {
            double[] xy = LocationHelper.queryCurrentLocation(main, null);
            longitude = (float) xy[0];
            latitude = (float) xy[1];
        } else {
            double[] xy = LocationHelper.queryManualLocation(preferences);
            longitude = (float) xy[0];
            latitude = (float) xy[1];
        }
        // A position outside longitude ±180 or latitude ±85 is replaced by the country location
        // from Util.
        if (longitude < -180 || longitude > 180 || latitude < -85 || latitude > 85) {
            coords = Util.getCountryLocation(main);
        } else {
            coords[0] = longitude;
            coords[1] = latitude;
        }

        float defaultZoom = Util.getDefaultZoom(main);
        if (savedInstanceState != null && savedInstanceState.containsKey("zoomF")) {
            zoom = savedInstanceState.getFloat("zoomF", defaultZoom);
        } else {
            zoom = preferences.getFloat("zoomF", defaultZoom);
        }
        // Zoom is capped only from above; no lower bound is applied here.
        if (zoom > imain.getMaxZoom())
            zoom = imain.getMaxZoom();

        progressBar = main.findViewById(R.id.progressDeterminate);

        // RESULT_OK with the starting radius is set at once, so leaving without touching the
        // buttons still returns a radius.
        result.putExtra("radiusNew", (float) radius);
        main.setResult(Activity.RESULT_OK, result);
    }

    /**
     * Builds only the load-error dialog; any other id yields null. Each button calls removeDialog,
     * so the next showDialog builds a new instance.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_LOAD_EXCEPTION:
                AlertDialog.Builder builder = new AlertDialog.Builder(main);
                builder.setMessage(R.string.main_loadException)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                main.removeDialog(DIALOG_LOAD_EXCEPTION);

                                // Clearing the flag lets a later failure show the dialog again;
                                // reset reloads an existing map, while init builds one if none is
                                // present.
                                loadException = false;

                                if (mapx != null) {
                                    mapx.reset();
                                } else {
                                    init();
                                }

                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining leaves loadException set, so no further error dialog
                                // appears until a failure is cleared through the positive button.
                                main.removeDialog(DIALOG_LOAD_EXCEPTION);

                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        }).setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        main.removeDialog(DIALOG_LOAD_EXCEPTION);

                        if (dialog != null)
                            dialog.dismiss();
                    }
                }).setTitle(android.R.string.dialog_alert_title)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The OK item has order Menu.NONE (0) and Cancel has Menu.FIRST (1), so OK is placed
        // before Cancel.
        MenuItem item = menu.add(Menu.NONE, MENU_CANCEL, Menu.FIRST, android.R.string.cancel)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(Menu.NONE, MENU_OK, Menu.NONE, android.R.string.ok).setIcon(
                android.R.drawable.ic_menu_save);
        Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    public void onDestroy() {
        if (mapx != null)
            mapx.recycle();

        mapx = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Home finishes without touching the result, so it returns RESULT_OK with the current
        // radius just like OK.
        if (item.getItemId() == Util.HOME) {
            main.finish();
        } else {
            switch (item.getItemId()) {
                case MENU_OK:
                    // the result is already set whenever the radius changes
                    cancel = false;
                    main.finish();
                    break;
                case MENU_CANCEL:
                    cancel = true;
                    // Cancel replaces the result with RESULT_CANCELED and no radius extra.
                    main.setResult(Activity.RESULT_CANCELED);
                    main.finish();
                    break;
                default:
                    // Unknown items return false so the host activity can handle them.
                    ret = false;
                    break;
            }
        }

        return ret;
    }

    public void onPause() {
        if (main.isFinishing() && !cancel) {
        }

        // The map is released on every pause and rebuilt by onResume through guard/init, so mapx
        // is null while paused.
        if (mapx != null)
            mapx.recycle();
        mapx = null;

        loadingCount = 0;
    }

    public void onResume() {
        loadingCount = 0;

        guard(true);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, where the saved radius takes precedence over the intent and the
        // preferences.
        outState.putFloat("radiusNew", (float) radius);
        outState.putFloat("zoomF", zoom);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            center();
        }
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Converts a map-specific value through the current map; while no map exists the call does
     * nothing.
     */
    public void setRadius(int value) {
        if (mapx == null)
            return;
        double radiusL = mapx.convertRadius(value);
        setRadiusReal(radiusL);
    }

    /**
     * Sets the radius, clamped to MIN_RADIUS..MAX_RADIUS, and updates map, label and result.
     */
    public void setRadiusReal(double radius) {
        if (radius < MIN_RADIUS) {
            radius = MIN_RADIUS;
        } else if (radius > MAX_RADIUS) {
            radius = MAX_RADIUS;
        }
        this.radius = radius;
        // With no map, only the stored radius, label and result change; init draws the radius when
        // the map is rebuilt.
        if (mapx != null)
            mapx.viewRadius((float) radius, 204, sectorFrom, sectorTo);
        updateRadiusValue();

        result.putExtra("radiusNew", (float) radius);
        main.setResult(Activity.RESULT_OK, result);
    }

    /**
     * Dark mode uses light button backgrounds with black icons; otherwise dark backgrounds with
     * white icons. The buttons come from onCreate, so it must have run first.
     */
    public void setTimeDark(boolean dark) {
        if (dark) {
            zoomInB.setBackgroundResource(R.drawable.btn_md_up_light);
            zoomOutB.setBackgroundResource(R.drawable.btn_md_down_light);
            minus.setBackgroundResource(R.drawable.btn_md_left_light);
            plus.setBackgroundResource(R.drawable.btn_md_right_light);

            zoomInB.setImageResource(R.drawable.zoom_plus_black);
            zoomOutB.setImageResource(R.drawable.zoom_minus_black);
            minus.setImageResource(R.drawable.ic_minus_black);
            plus.setImageResource(R.drawable.ic_plus_black);
        } else {
            zoomInB.setBackgroundResource(R.drawable.btn_md_up_dark);
            zoomOutB.setBackgroundResource(R.drawable.btn_md_down_dark);
            minus.setBackgroundResource(R.drawable.btn_md_left_dark);
            plus.setBackgroundResource(R.drawable.btn_md_right_dark);

            zoomInB.setImageResource(R.drawable.zoom_plus_white);
            zoomOutB.setImageResource(R.drawable.zoom_minus_white);
            minus.setImageResource(R.drawable.ic_minus_white);
            plus.setImageResource(R.drawable.ic_plus_white);
        }
    }

    /**
     * Only stores the value; it takes effect when init next builds the map and is saved by
     * onSaveInstanceState.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
