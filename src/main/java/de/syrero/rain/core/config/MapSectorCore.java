/*
 * Runs a screen where the user picks a compass sector, on behalf of an AppCompatActivity that
 * forwards its lifecycle, menu and dialog callbacks here. onCreate wires the zoom and from/to step
 * buttons, restores the bounds and zoom from saved state or preferences, and picks a map location.
 * onResume builds the map through init, and onPause and onDestroy recycle it. setSector is the one
 * place that wraps the bounds, redraws the sector and rewrites the activity result, so OK only has
 * to finish. Press-and-hold repeats work through boolean flags that long-clicks set, that touch-up
 * or Enter key-up clear, and that runnables posted on Handlers poll.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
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

import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.MyVariant;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;
import unnamed.LocationHelper;

/**
 * The owning activity must call onCreate before anything else, because that call assigns the
 * preferences, the views, coords, radius and zoom that init, setSector and setTimeDark all read.
 */
public class MapSectorCore implements RainAConstants {
    /**
     * Bundle key that marks a progress message for loadHandler; its int value is the total count
     * used as the progress denominator.
     */
    public static final String KEY_MAX_LOADING = "maxLoading";
    /**
     * Bundle key whose presence makes loadHandler throw an OutOfMemoryError on the handler's
     * thread.
     */
    public static final String KEY_OUT_OF_MEMORY = "outOfMemory";
    ViewGroup additionalOverlay;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog; it lives in a different id
     * space from the menu item ids, so sharing the value 8 with MENU_OK does not clash.
     */
    private static final int  DIALOG_LOAD_EXCEPTION   = 8;
    /**
     * Menu item ids created in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int        MENU_CANCEL            = 7;
    private static final int        MENU_FULL              = 6;
    private static final int        MENU_OK                = 8;
    private TextView bottomTicker;
    /**
     * Preferences chosen by widgetId in onCreate; they stay null until then, so init must not run
     * before onCreate.
     */
    private SharedPreferences preferences;
    /**
     * Current map, created in init and recycled and nulled in init, onPause and onDestroy;
     * setSector and the dialog's Yes button check it for null because it is absent between a pause
     * and the next resume.
     */
    CoreMap mapx;

    ImageButton    fromMinus;
    ImageButton    fromPlus;
    ImageButton    toMinus;
    ImageButton    toPlus;
    /**
     * Hold flags for the four step buttons: a long-click sets one, and touch-up, touch-cancel or
     * Enter/DPAD-center key-up clears all four; handlerR keeps stepping while one is set.
     */
    boolean        long_fromMinus;
    boolean        long_fromPlus;
    boolean        long_toMinus;
    boolean        long_toPlus;

    /**
     * Set when a load failure is reported, so repeated reports do not stack dialogs; the dialog's
     * Yes button clears it.
     */
    boolean        loadException = false;
    private boolean centered = false;
    /**
     * Lock that serialises calls to imain.center from center().
     */
    private Object centeredLock = new Object();

    /**
     * Stays -1 when the launching intent has no widgetId extra; it selects the preferences set in
     * onCreate.
     */
    private int                  widgetId = -1;
    /**
     * Running sum of msg.what from progress messages, reset to 0 whenever the map is recreated or
     * released so stale counts do not keep the bar visible.
     */
    int                     loadingCount = 0;
    /**
     * Built without a Looper argument, so it handles messages on the looper of the thread that
     * constructs this object, the same thread that touches progressBar and main.
     */
    private Handler          loadHandler  = new Handler(new Handler.Callback() {

                                         @Override
                                         public boolean handleMessage(Message msg) {
                                             Bundle b = msg.getData();
                                             if (b != null && b.containsKey(KEY_MAX_LOADING)) {
                                                 // Example: counts of 3 and then 1 arriving in
                                                 // msg.what leave loadingCount at 4.
                                                 loadingCount = loadingCount + msg.what;
                                                 int max = b.getInt(KEY_MAX_LOADING);

                                                 // A total of 0 would divide by zero in the progress
                                                 // formula, so it is treated as 1.
                                                 if (max == 0)
                                                     max = 1;
                                                 // Progress runs on a 0..10000 scale and rises as
                                                 // loads finish; with max 4 and loadingCount 1,
                                                 // integer arithmetic gives 10000 - 2500 = 7500, and
                                                 // with loadingCount 0 it gives 10000.
                                                 progressBar.setProgress(10000 - (loadingCount
                                                         * 10000 / max));

                                                 // A failure is reported when arg1 reaches arg2. The
                                                 // flag is set before the dialog is shown, so only
                                                 // the first such report opens it, and only while the
                                                 // window has focus.
                                                 if (msg.arg1 >= msg.arg2
                                                         && loadException == false) {
                                                     loadException = true;
                                                     if (main.hasWindowFocus())
                                                         main.showDialog(DIALOG_LOAD_EXCEPTION);
                                                 }
                                             } else if (b != null && b.containsKey(KEY_OUT_OF_MEMORY)) {
                                                 // propagate the reported out-of-memory condition
                                                 throw new OutOfMemoryError("out of memory");
                                             }

                                             // Visibility follows the count after every message,
                                             // including messages that carry neither key.
                                             if (loadingCount > 0) {
                                                 progressBar.setVisibility(View.VISIBLE);
                                             } else {
                                                 progressBar.setVisibility(View.GONE);
                                             }

                                             return true;
                                         }
                                     });
    private LinearLayout          mapHolder    = null;
    /**
     * Handler, button references and hold flags for repeated zooming while a zoom button is held.
     */
    Handler            zoomHandler   = new Handler();
    ImageButton            zoomInB;
    ImageButton            zoomOutB;
    boolean                zoomLong_plus;
    boolean                zoomLong_minus;
    /**
     * Zooms once every 750 ms while a hold flag is set. When the held button becomes disabled it
     * unpresses the button, clears the flag and stops without reposting. The plus flag is checked
     * first, so it wins if both are set.
     */
    Runnable               zoomHandlerR  = new Runnable() {

                                      @Override
                                      public void run() {
                                          if (zoomLong_plus) {
                                              if (!zoomInB.isEnabled()) {
                                                  zoomInB.setPressed(false);
                                                  zoomLong_plus = false;
                                                  return;
                                              }

                                              imain.onZoom(true);
                                              zoomHandler.postDelayed(this, 750);
                                          } else if (zoomLong_minus) {
                                              if (!zoomOutB.isEnabled()) {
                                                  zoomOutB.setPressed(false);
                                                  zoomLong_minus = false;
                                                  return;
                                              }

                                              imain.onZoom(false);
                                              zoomHandler.postDelayed(this, 750);
                                          }
                                      }
                                  };
    /**
     * Sector bounds in degrees; after setSector both lie in 0..359, and equal bounds are shown as
     * the full circle by format.
     */
    int sectorFrom;
    int sectorTo;
    /**
     * Read from the "radiusNew" preference (default 75) and passed as a float to viewRadius
     * whenever the sector is drawn.
     */
    private double radius;

    /**
     * Longitude at index 0 and latitude at index 1. onCreate may replace the whole array with the
     * country location, so callers of getCurrentLocation should not keep an earlier reference.
     */
    double[] coords = new double[2];
    private float zoom;
    /**
     * Set by the Cancel and OK menu items.
     */
    private boolean cancel = false;
    Handler handler = new Handler();
    /**
     * Steps the sector by one degree every 50 ms while a hold flag is set. The flags are checked
     * in a fixed order and only the first one that is set acts. With no flag set it returns
     * without reposting, which ends the repetition.
     */
    Runnable handlerR = new Runnable() {

        @Override
        public void run() {
            if (long_fromPlus) {
                setSector(sectorFrom + 1, sectorTo);
                handler.postDelayed(this, 50);
                return;
            }

            if (long_fromMinus) {
                setSector(sectorFrom - 1, sectorTo);
                handler.postDelayed(this, 50);
                return;
            }

            if (long_toPlus) {
                setSector(sectorFrom, sectorTo + 1);
                handler.postDelayed(this, 50);
                return;
            }

            if (long_toMinus) {
                setSector(sectorFrom, sectorTo - 1);
                handler.postDelayed(this, 50);
                return;
            }
        }
    };
    /**
     * Assigned near the end of onCreate; loadHandler uses it without a null check, so progress
     * messages must only arrive after onCreate.
     */
    ProgressBarDeterminate progressBar = null;

    /**
     * One result Intent reused for the whole screen; each setSector overwrites its extras and sets
     * it again as the activity result.
     */
    private Intent result = new Intent();

    private boolean dark = false;
    AppCompatActivity main;
    IMapRadiusCore imain;
    private TextView sectorTV;

    /**
     * Only stores the references; views, preferences and the map do not exist until onCreate and
     * onResume.
     */
    public MapSectorCore(AppCompatActivity main, IMapRadiusCore imain) {
        this.main = main;
        this.imain = imain;
    }

    /**
     * Delegates centering to imain while holding centeredLock.
     */
    private void center() {
        synchronized (centeredLock) {
            imain.center();
        }
    }

    /**
     * Delegates to init; onResume calls it to rebuild the map.
     */
    private void guard(boolean null_) {

        init();
    }

    /**
     * Recycles any existing map first and zeroes loadingCount, so progress from the old map does
     * not carry over. It then builds a new map from coords, the display density, zoom and the
     * "transparency" preference, and draws the current sector on it. Centering happens here only
     * when the window already has focus; otherwise onWindowFocusChanged does it later.
     */
    final void init() {
        if (mapx != null) {
            mapx.recycle();
            mapx = null;
            loadingCount = 0;
        }

        Display display = main.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        mapx = imain.createMap(coords, loadHandler, metrics.density, zoom,
                preferences.getInt("transparency", MyVariant.getInstance(main).getDefaultTransparency()));

        // Draws the current bounds at once so that a rebuilt map shows the sector that setSector
        // last applied.
        mapx.viewRadius((float) radius, 204, sectorFrom, sectorTo);

        // Lets imain update the zoom buttons for the new map; they start disabled in onCreate.
        imain.checkZoomButtons();

        if (main.hasWindowFocus() && main.getWindow() != null)
            center();
    }

    /**
     * Refreshes the label from the current bounds; setSector and onCreate call it after changing
     * them.
     */
    private void updateSectorValue() {
        sectorTV.setText(format(main, sectorFrom, sectorTo));
    }

    /**
     * Equal bounds give the full-circle text. Otherwise the format string receives from, to and
     * the clockwise span, e.g. from 300 to 60 gives 60 - 300 = -240, which becomes 120.
     */
    public static String format(Context main, int sectorFrom, int sectorTo) {
        String value;
        if (sectorFrom == sectorTo)
            value = main.getText(R.string.config_sectorValueFull).toString();
        else {
            String fmt = main.getText(R.string.config_sectorValue).toString();
            int v = sectorTo - sectorFrom;
            // A negative span means the sector crosses 0 degrees, so one full turn is added.
            if (v < 0)
                v += 360;

            value = String.format(fmt, sectorFrom, sectorTo, v);
        }

        return value;
    }

    /**
     * @return the additionalOverlay
     */
    public ViewGroup getAdditionalOverlay() {
        return additionalOverlay;
    }

    /**
     * @return the bottomTicker
     */
    public TextView getCopyrightHolder() {
        return bottomTicker;
    }

    /**
     * @return the coords
     */
    public double[] getCurrentLocation() {
        // Returns the live array, not a copy, so changes by the caller affect the map built by the
        // next init.
        return coords;
    }

    /**
     * @return the mapHolder
     */
    public LinearLayout getMapHolder() {
        return mapHolder;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * @return the radius
     */
    public double getRadius() {
        return radius;
    }

    /**
     * @return the sectorFrom
     */
    public int getSectorFrom() {
        return sectorFrom;
    }

    /**
     * @return the sectorTo
     */
    public int getSectorTo() {
        return sectorTo;
    }

    /**
     * @return the zoom
     */
    public float getZoom() {
        return zoom;
    }

    /**
     * @return the zoomInB
     */
    public ImageButton getZoomInButton() {
        return zoomInB;
    }

    /**
     * @return the zoomOutB
     */
    public ImageButton getZoomOutButton() {
        return zoomOutB;
    }

    /**
     * @return the centered
     */
    public boolean isCentered() {
        return centered;
    }

    /**
     * The order matters: widgetId must be read before the preferences are chosen, and the
     * preferences must be loaded before the sector, location, radius and zoom are read from them.
     */
    public void onCreate(Bundle savedInstanceState) {
        Util.prepareCatcher(main);

        ActionBar ab = main.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        main.setContentView(R.layout.map_sector_core);

        Intent intent = main.getIntent();
        if (intent.hasExtra("widgetId"))
            widgetId = intent.getIntExtra("widgetId", widgetId);

        preferences = Util.getPreferences(main, widgetId);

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
        // Both zoom buttons start disabled until init calls imain.checkZoomButtons for the built
        // map.
        zoomInB.setEnabled(false);
        zoomOutB.setEnabled(false);

        // Returning true consumes the long press, so the button's plain click does not also fire
        // when a hold ends.
        OnLongClickListener listener = new OnLongClickListener() {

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
        zoomInB.setOnLongClickListener(listener);
        zoomOutB.setOnLongClickListener(listener);
        // Returns false so the button's normal key handling, including the click, still runs after
        // the hold flags are cleared.
        OnKeyListener keyL = new OnKeyListener() {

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
        zoomInB.setOnKeyListener(keyL);
        zoomOutB.setOnKeyListener(keyL);
        // Returns false so the button still gets its press state and click after the flags are
        // cleared.
        OnTouchListener touchL = new OnTouchListener() {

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
        zoomInB.setOnTouchListener(touchL);
        zoomOutB.setOnTouchListener(touchL);

        additionalOverlay = main.findViewById(R.id.main_additionalOverlay);

        sectorTV = main.findViewById(R.id.config_sector_sector);

        OnLongClickListener listener2 = new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (v == fromPlus) {
                    long_fromPlus = true;
                    handler.post(handlerR);
                } else if (v == fromMinus) {
                    long_fromMinus = true;
                    handler.post(handlerR);
                } else if (v == toPlus) {
                    long_toPlus = true;
                    handler.post(handlerR);
                } else if (v == toMinus) {
                    long_toMinus = true;
                    handler.post(handlerR);
                }

                return true;
            }
        };

        // Single one-degree steps; setSector wraps them, e.g. fromMinus at 0 gives -1, which
        // becomes 359.
        OnClickListener listener3 = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == fromPlus) {
                    setSector(sectorFrom + 1, sectorTo);
                } else if (v == fromMinus) {
                    setSector(sectorFrom - 1, sectorTo);
                } else if (v == toPlus) {
                    setSector(sectorFrom, sectorTo + 1);
                } else if (v == toMinus) {
                    setSector(sectorFrom, sectorTo - 1);
                }
            }
        };

        OnKeyListener keyL2 = new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {

                    long_fromPlus = false;
                    long_fromMinus = false;
                    long_toPlus = false;
                    long_toMinus = false;
                }

                return false;
            }
        };

        OnTouchListener touchL2 = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP) {
                    long_fromPlus = false;
                    long_fromMinus = false;
                    long_toPlus = false;
                    long_toMinus = false;
                }

                return false;
            }
        };

        fromPlus = main.findViewById(R.id.config_sector_from_plus);
        fromPlus.setOnTouchListener(touchL2);
        fromPlus.setOnKeyListener(keyL2);
        fromPlus.setOnClickListener(listener3);
        fromPlus.setOnLongClickListener(listener2);
        fromMinus = main.findViewById(R.id.config_sector_from_minus);
        fromMinus.setOnTouchListener(touchL2);
        fromMinus.setOnKeyListener(keyL2);
        fromMinus.setOnClickListener(listener3);
        fromMinus.setOnLongClickListener(listener2);
        toPlus = main.findViewById(R.id.config_sector_to_plus);
        toPlus.setOnTouchListener(touchL2);
        toPlus.setOnKeyListener(keyL2);
        toPlus.setOnClickListener(listener3);
        toPlus.setOnLongClickListener(listener2);
        toMinus = main.findViewById(R.id.config_sector_to_minus);
        toMinus.setOnTouchListener(touchL2);
        toMinus.setOnKeyListener(keyL2);
        toMinus.setOnClickListener(listener3);
        toMinus.setOnLongClickListener(listener2);
        // Gives a starting focus so D-pad users can reach the step buttons.
        toMinus.requestFocus();

        // Makes the hardware volume keys control the stream stored in "volumeStream".
        main.setVolumeControlStream(preferences.getInt("volumeStream", 5));

        Display display = main.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The saved state is used only when it holds both bounds; otherwise the preferences are
        // used, with default 0 and 0, which format shows as the full circle.
        if (savedInstanceState != null && savedInstanceState.containsKey("sectorFrom")
                && savedInstanceState.containsKey("sectorTo")) {
            sectorFrom = savedInstanceState.getInt("sectorFrom", 0);
            sectorTo = savedInstanceState.getInt("sectorTo", 0);
        } else {
            sectorFrom = preferences.getInt("sectorFrom", 0);
            sectorTo = preferences.getInt("sectorTo", 0);
        }

        updateSectorValue();

        float longitude;
        float latitude;
        // The stored manual location is used only when both GPS and network location are turned
        // off. Otherwise the main location as LocationHelper reads it (as text or number).
        if (!preferences.getBoolean("gpsLocation", true)
                && !preferences.getBoolean("networkLocation", true)) {
            double[] xy = LocationHelper.queryManualLocation(preferences);
            longitude = (float) xy[0];
            latitude = (float) xy[1];
        } else {
            double[] xy = LocationHelper.queryCurrentLocation(main, null);
            longitude = (float) xy[0];
            latitude = (float) xy[1];
        }

        // A longitude outside ±180 or a latitude outside ±85 is treated as unusable, e.g.
        // longitude 200, and the country location is used instead.
        if (longitude < -180 || longitude > 180 || latitude < -85 || latitude > 85) {
            coords = Util.getCountryLocation(main);
        } else {
            coords[0] = longitude;
            coords[1] = latitude;
        }

        radius = preferences.getFloat("radiusNew", 75.0F);

        // Saved state wins over the preference, and the result is capped at imain.getMaxZoom so
        // init never builds a map beyond the allowed zoom.
        float def = Util.getDefaultZoom(main);
        if (savedInstanceState != null && savedInstanceState.containsKey("zoomF"))
            zoom = savedInstanceState.getFloat("zoomF", def);
        else
            zoom = preferences.getFloat("zoomF", def);

        if (zoom > imain.getMaxZoom())
            zoom = imain.getMaxZoom();

        progressBar = main.findViewById(R.id.progressDeterminate);

        // Sets an OK result with the loaded bounds at once, so leaving by Home or Back returns
        // them even if nothing was changed.
        result.putExtra("sectorFrom", sectorFrom);
        result.putExtra("sectorTo", sectorTo);
        main.setResult(Activity.RESULT_OK, result);
    }

    /**
     * Builds the load-failure dialog; any other id returns null.
     */
    public Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_LOAD_EXCEPTION:
                AlertDialog.Builder builder = new AlertDialog.Builder(main);
                builder.setMessage(R.string.main_loadException)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // removeDialog discards the cached dialog so the next
                                        // showDialog builds a fresh one. Yes then clears the
                                        // failure flag and reloads, by resetting the existing map
                                        // or by building one if none exists.
                                        main.removeDialog(DIALOG_LOAD_EXCEPTION);
                                        loadException = false;
                                        if (mapx != null)
                                            mapx.reset();
                                        else
                                            init();

                                        if (dialog != null)
                                            dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // No and cancel only discard the dialog and leave
                                        // loadException set.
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
            default:
                break;
        }

        return dialog;
    }

    /**
     * The order values 1, 2 and 3 place Full first, OK second and Cancel third.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.add(0, MENU_FULL, 1, R.string.config_sectorValueFull).setIcon(
                android.R.drawable.ic_menu_rotate);
        Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM | Util.SHOW_AS_ACTION_WITH_TEXT);
        item = menu.add(0, MENU_CANCEL, 3, android.R.string.cancel).setIcon(
                android.R.drawable.ic_menu_close_clear_cancel);
        Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(0, MENU_OK, 2, android.R.string.ok).setIcon(
                android.R.drawable.ic_menu_save);
        Util.setShowAsAction(item, Util.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    public void onDestroy() {
        if (mapx != null)
            mapx.recycle();
        mapx = null;
    }

    /**
     * Home finishes with the result last set, which is OK with the current bounds. Full sets both
     * bounds to sectorFrom, which format shows as the full circle. Only Cancel replaces the result
     * with RESULT_CANCELED before finishing.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == Util.HOME) {
            main.finish();
        } else {
            switch (item.getItemId()) {
                case MENU_FULL:
                    setSector(sectorFrom, sectorFrom);
                    break;
                case MENU_CANCEL:
                    cancel = true;
                    main.setResult(Activity.RESULT_CANCELED);
                    main.finish();
                    break;
                case MENU_OK:
                    cancel = false;
                    main.finish();
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    /**
     * Releases the map on every pause and zeroes the counter; onResume builds a new one through
     * init.
     */
    public void onPause() {
        if (main.isFinishing()) {
            if (!cancel) {

            }
        }

        if (mapx != null)
            mapx.recycle();
        mapx = null;
        loadingCount = 0;
    }

    /**
     * Zeroes the counter before the map is rebuilt so the progress bar starts empty.
     */
    public void onResume() {
        loadingCount = 0;

        guard(true);
    }

    /**
     * Uses the same keys that onCreate checks when restoring.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("sectorFrom", sectorFrom);
        outState.putInt("sectorTo", sectorTo);
        outState.putFloat("zoomF", zoom);
    }

    /**
     * Covers the case where init ran before the window had focus and so skipped centering.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            center();

    }

    /**
     * @param centered
     *            the centered to set
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Sets the sector, wrapping both bounds into 0..359 degrees.
     */
    public void setSector(int sectorFrom, int sectorTo) {
        if (sectorFrom < 0)
            sectorFrom += 360;
        else if (sectorFrom >= 360)
            sectorFrom -= 360;

        if (sectorTo < 0)
            sectorTo += 360;
        else if (sectorTo >= 360)
            sectorTo -= 360;

        if (mapx != null)
            mapx.viewRadius((float) radius, 204, sectorFrom, sectorTo);

        this.sectorFrom = sectorFrom;
        this.sectorTo = sectorTo;

        updateSectorValue();
        result.putExtra("sectorFrom", sectorFrom);
        result.putExtra("sectorTo", sectorTo);
        main.setResult(Activity.RESULT_OK, result);
    }

    /**
     * dark selects light button backgrounds with black icons, and otherwise dark backgrounds with
     * white icons. Must be called after onCreate, because the buttons are looked up there.
     */
    public void setTimeDark(boolean dark) {
        this.dark = dark;

        if (dark) {
            zoomInB.setBackgroundResource(R.drawable.btn_md_up_light);
            zoomOutB.setBackgroundResource(R.drawable.btn_md_down_light);
            fromMinus.setBackgroundResource(R.drawable.btn_md_left_light);
            fromPlus.setBackgroundResource(R.drawable.btn_md_right_light);
            toMinus.setBackgroundResource(R.drawable.btn_md_left_light);
            toPlus.setBackgroundResource(R.drawable.btn_md_right_light);
            zoomInB.setImageResource(R.drawable.zoom_plus_black);
            zoomOutB.setImageResource(R.drawable.zoom_minus_black);
            fromMinus.setImageResource(R.drawable.ic_minus_black);
            fromPlus.setImageResource(R.drawable.ic_plus_black);
            toMinus.setImageResource(R.drawable.ic_minus_black);
            toPlus.setImageResource(R.drawable.ic_plus_black);
        } else {
            zoomInB.setBackgroundResource(R.drawable.btn_md_up_dark);
            zoomOutB.setBackgroundResource(R.drawable.btn_md_down_dark);
            fromMinus.setBackgroundResource(R.drawable.btn_md_left_dark);
            fromPlus.setBackgroundResource(R.drawable.btn_md_right_dark);
            toMinus.setBackgroundResource(R.drawable.btn_md_left_dark);
            toPlus.setBackgroundResource(R.drawable.btn_md_right_dark);
            zoomInB.setImageResource(R.drawable.zoom_plus_white);
            zoomOutB.setImageResource(R.drawable.zoom_minus_white);
            fromMinus.setImageResource(R.drawable.ic_minus_white);
            fromPlus.setImageResource(R.drawable.ic_plus_white);
            toMinus.setImageResource(R.drawable.ic_minus_white);
            toPlus.setImageResource(R.drawable.ic_plus_white);
        }
    }

    /**
     * @param zoom
     *            the zoom to set
     */
    public void setZoom(float zoom) {
        // Only stores the value; it takes effect the next time init builds the map and is also
        // written by onSaveInstanceState.
        this.zoom = zoom;
    }
}
