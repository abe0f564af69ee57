/*
 * Lets the user pick a location on a Google map, then returns it to the calling activity as a
 * result intent holding latitude, longitude and a place name. The starting point comes from saved
 * state, then the launching intent, then the current location, then a country default. Map taps,
 * marker drags, the location button and text search all feed the same path: the rain overlay is
 * given the new point, gotLocation stores it and refreshes the result, and a reverse-geocode task
 * fills in the name. The overlay is rebuilt in onResume and released in onPause, and loadHandler
 * tracks its tile loading to drive the progress bar and an error dialog.
 */
package de.syrero.rain.usa.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.gc.materialdesign.views.ProgressBarDeterminate;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import unnamed.BuildFlags;
import unnamed.StringRes;
import unnamed.LocationHelper;
import unnamed.AppConstants;
import unnamed.MapImage;
import unnamed.RainOverlay;
import unnamed.DrawableResources;
import unnamed.RainOverlay2;
import unnamed.DeviceUtil;
import unnamed.ViewIds;
import unnamed.Analytics;
import unnamed.LayoutIds;
import unnamed.AsyncTaskBase;

public class MapMaps extends AppCompatActivity implements AppConstants {
  public static final String KEY_OUT_OF_MEMORY = "outOfMemory";
  public static final String KEY_MAX_LOADING = "maxLoading";

  SharedPreferences globalPreferences;
  SharedPreferences preferences;
  DisplayMetrics metrics;

  /**
   * Set once a load failure is reported and cleared only by the dialog's positive button, so the
   * error dialog is offered at most once until the user retries.
   */
  private boolean loadException = false;
  private Object centeredLock = new Object();

  String locationId = null;

  /**
   * Coordinate pairs in this class are stored as {longitude, latitude}; they are swapped into
   * LatLng(latitude, longitude) wherever the map API is called.
   */
  double[] coords = new double[2];
  String coordsName = null;
  private float zoom = -1.0f;

  /**
   * Count of outstanding loads, changed by the message.what delta the overlay sends to
   * loadHandler; reset to 0 whenever the overlay is recycled or rebuilt.
   */
  AtomicInteger loadingCount = new AtomicInteger();

  private Handler loadHandler = new Handler(
      new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
          // Runs on the main thread. A message whose data holds maxLoading updates the count and
          // progress; one holding outOfMemory rethrows an OutOfMemoryError here.
          int val = loadingCount.get();
          Bundle data = message.getData();
          if (data != null && data.containsKey(KEY_MAX_LOADING)) {
            // The counter is changed only in this branch, so any other message just refreshes the
            // progress bar's visibility from the current count.
            val = loadingCount.addAndGet(message.what);
            int max = data.getInt(KEY_MAX_LOADING);
            // Guards the division below. With max 4 and 1 load still pending, progress is 10000 -
            // 1*10000/4 = 7500 of the 10000 scale set in onCreate.
            if (max == 0) max = 1;
            try {
              progressBar.setProgress(10000 - ((val) * 10000 / max));
            } catch (ClassCastException ex) {
              // ignored
            }
            // When the overlay reports arg1 reaching arg2, the load-exception dialog is raised,
            // but only the first time, and only while the window has focus.
            if (message.arg1 >= message.arg2) {
              if (!isLoadException(MapMaps.this)) {
                setLoadException(MapMaps.this, true);
                if (hasWindowFocus()) {
                  showDialog(DIALOG_LOAD_EXCEPTION);
                }
              }
            }
          } else if (data != null && data.containsKey(KEY_OUT_OF_MEMORY)) {
            throw new OutOfMemoryError("out of memory");
          }

          // The bar is shown only while loads remain; a count of 0 or less hides it.
          if (val > 0) {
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
   * Repeats a one-level zoom every 750 ms while a zoom button is long-pressed. It stops once the
   * button is disabled, which checkZoomButtons does at the zoom limit, or once the touch and key
   * listeners in onCreate clear the flags.
   */
  Runnable zoomHandlerR =
      new Runnable() {
        public void run() {
          if (zoomLong_plus) {
            if (zoomInB.isEnabled()) {
              onZoom(true);
              zoomHandler.postDelayed(this, 750);
            } else {
              zoomInB.setPressed(false);
              zoomLong_plus = false;
            }
          } else if (zoomLong_minus) {
            if (zoomOutB.isEnabled()) {
              onZoom(false);
              zoomHandler.postDelayed(this, 750);
            } else {
              zoomOutB.setPressed(false);
              zoomLong_minus = false;
            }
          }
        }
      };

  private boolean touchscreen = false;
  boolean moving = false;

  @SuppressWarnings("unused")
  private boolean cancel = false;

  ProgressBarDeterminate progressBar = null;
  MaterialProgressBar indeterminateProgress = null;

  private static final int DIALOG_LOAD_EXCEPTION = 8;

  boolean created = false;

  double[] coords_original = new double[2];

  GoogleMap.OnMarkerDragListener markerDrag =
      new GoogleMap.OnMarkerDragListener() {
        public void onMarkerDrag(Marker marker) {}

        // A dragged marker is handled like a map tap: the overlay gets the new point first,
        // because center() reads the overlay's location and not coords. The name is cleared and
        // then looked up again asynchronously.
        public void onMarkerDragEnd(Marker marker) {
          LatLng pos = marker.getPosition();
          double[][] newCoords = new double[1][];
          newCoords[0] = new double[] {pos.longitude, pos.latitude};
          getMapImpl(MapMaps.this).setLocations(newCoords, 0);
          gotLocation(newCoords[0], null);
          searchName(newCoords[0]);
        }

        public void onMarkerDragStart(Marker marker) {}
      };

  Analytics appTracker = null;

  /**
   * The zoomAnim argument is not read; each call simply rebuilds the overlay through init().
   */
  private void guard(boolean zoomAnim) {
    init();
  }

  private void init() {
    // Recycles any previous overlay before making the new one, so at most one overlay stays bound
    // to the map. The load counter is reset because the old overlay's pending loads no longer
    // count.
    if (mapImage != null) {
      mapImage.recycle();
      mapImage = null;
      loadingCount.set(0);
    }
    mapImage =
        createMap(
            coords,
            loadHandler,
            metrics.density,
            zoom,
            globalPreferences.getInt("transparency", 30));
    checkZoomButtons(null);

    // Centers only with window focus. Otherwise onWindowFocusChanged does the centering once focus
    // arrives.
    if (hasWindowFocus() && (getWindow() != null)) center();
  }

  /**
   * Static accessors that the anonymous handlers and tasks use to reach the private state of the
   * enclosing activity.
   */
  public static boolean isLoadException(MapMaps mapMaps) {
    return mapMaps.loadException;
  }

  public static MapImage getMapImpl(MapMaps mapMaps) {
    return mapMaps.mapImage;
  }

  public static float getZoom(MapMaps mapMaps) {
    return mapMaps.zoom;
  }

  public static void setLoadException(MapMaps mapMaps, boolean loadException) {
    mapMaps.loadException = loadException;
  }

  public static void reinit(MapMaps mapMaps) {
    mapMaps.init();
  }

  public void center() {
    // Locked so overlapping center requests from focus changes, map readiness and location updates
    // animate the camera one at a time.
    synchronized (centeredLock) {
      if (mapImage != null && map != null) {
        double[] coords = mapImage.getLocation(0);
        // Falls back to the country location when the overlay has no valid first location, so the
        // camera always gets a target once both the overlay and the map exist.
        if (!LocationHelper.isValidLocation(coords)) coords = LocationHelper.getCountryLocation(this);
        CameraUpdate camUpdate =
            CameraUpdateFactory.newLatLng(new LatLng(coords[1], coords[0]));
        map.animateCamera(camUpdate);
      }
    }
  }

  public void checkZoomButtons(CameraPosition pos) {
    if (map == null) return;
    if (pos == null) pos = map.getCameraPosition();
    // Zoom-in is capped at 15 as well as the map's own maximum, matching getMaxZoom. At zoom 15
    // the plus button is disabled, which also ends a long-press repeat.
    zoomInB.setEnabled(pos.zoom < map.getMaxZoomLevel() && pos.zoom < 15);
    zoomOutB.setEnabled(pos.zoom > map.getMinZoomLevel());
  }

  MaterialButton zoomInB;
  MaterialButton zoomOutB;
  boolean zoomLong_plus;
  boolean zoomLong_minus;

  ViewGroup additionalOverlay;

  /**
   * Creates the current map instance.
   */
  public MapImage createMap(
      double[] coords,
      Handler loadingHandler,
      float density,
      float frameColor,
      int transparency) {
    MapImage img;
    // The build flag chooses which overlay class is created; both receive the same arguments,
    // including the map view and the bottom ticker they can write status text into.
    if (BuildFlags.rainOverlay2Enabled) {
      img =
          new RainOverlay2(
              this,
              coords,
              loadingHandler,
              density,
              0,
              mapView.getView(),
              transparency,
              false,
              bottomTicker,
              map,
              false,
              Utils.getOverlayMode(globalPreferences));
    } else {
      img =
          new RainOverlay(
              this,
              coords,
              loadingHandler,
              density,
              0,
              mapView.getView(),
              transparency,
              false,
              bottomTicker,
              map,
              false,
              Utils.getOverlayMode(globalPreferences));
    }
    img.setDarkMode(!DeviceUtil.isDarkTheme(this, "0"));
    return img;
  }

  /**
   * Returns the pixel center of the map fragment's view; for a 1080 by 1920 view this is {540,
   * 960}.
   */
  public int[] getCurrentCenter() {
    int[] center = new int[2];
    final View view = mapView.getView();
    int w = view.getWidth();
    int h = view.getHeight();
    center[0] = w / 2;
    center[1] = h / 2;
    return center;
  }

  public int getMaxZoom() {
    return 15;
  }

  /**
   * Null locations are ignored. Otherwise the point is copied into coords, the name stored (null
   * until a lookup answers), the activity result refreshed through set(), and the camera
   * recentered.
   */
  public void gotLocation(double[] location, String name) {
    if (location != null) {
      coords[0] = location[0];
      coords[1] = location[1];

      coordsName = name;
      set();

      center();
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    // If the first super.onCreate throws a NullPointerException or BadParcelableException, it is
    // called a second time with the same state.
    try {
      super.onCreate(savedInstanceState);
    } catch (NullPointerException npe) {
      super.onCreate(savedInstanceState);
    } catch (BadParcelableException ex) {
      super.onCreate(savedInstanceState);
    }

    setTitle("");
    touchscreen = Util.hasTouchscreen(this);

    setContentView(LayoutIds.map_core);
    DeviceUtil.setEdgeToEdge(
        findViewById(android.R.id.content), true, false, true, true);
    metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    topBar = findViewById(ViewIds.topbar);
    setSupportActionBar(topBar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Pushes the toolbar below the status bar and any display cutout by setting its top margin to
    // the inset height. Returning CONSUMED keeps these insets from being applied again further
    // down.
    ViewCompat.setOnApplyWindowInsetsListener(
        topBar,
        (v, windowInsets) -> {
          Insets insets =
              windowInsets.getInsets(
                  WindowInsetsCompat.Type.systemBars()
                      | WindowInsetsCompat.Type.displayCutout());
          ViewGroup.MarginLayoutParams mlp =
              (ViewGroup.MarginLayoutParams) v.getLayoutParams();
          mlp.topMargin = insets.top;
          v.setLayoutParams(mlp);
          return WindowInsetsCompat.CONSUMED;
        });

    appTracker = Analytics.getInstance(this);

    Intent i = getIntent();
    locationId = i.getStringExtra("locationId");

    preferences = LocationHelper.getPreferences(this, locationId);
    // With a location id, per-location preferences and global preferences are separate stores;
    // without one, both fields point to the same preferences.
    globalPreferences =
        (locationId != null) ? LocationHelper.getPreferences(this, null) : preferences;

    // This pair stays unchanged only if neither the saved state nor the intent supplies both
    // coordinates, and then the validity check below sends it on to the next source.
    double[] newCoords = new double[] {-360, -360};
    if (savedInstanceState != null
        && savedInstanceState.containsKey("longitude_new")
        && savedInstanceState.containsKey("latitude_new")) {
      // Saved state holds the coordinates as strings, written that way in onSaveInstanceState, so
      // they are parsed back here. The intent carries them as doubles instead.
      newCoords[0] =
          Double.parseDouble(savedInstanceState.getString("longitude_new"));
      newCoords[1] =
          Double.parseDouble(savedInstanceState.getString("latitude_new"));
      if (savedInstanceState.containsKey("name"))
        coordsName = savedInstanceState.getString("name");
    } else if (i.hasExtra("longitude_new") && i.hasExtra("latitude_new")) {
      newCoords[0] = i.getDoubleExtra("longitude_new", -360);
      newCoords[1] = i.getDoubleExtra("latitude_new", -360);
    }

    if (!LocationHelper.isValidLocation(newCoords))
      newCoords = LocationHelper.queryCurrentLocation(this, locationId);

    if (!LocationHelper.isValidLocation(newCoords)) {
      coords = LocationHelper.getCountryLocation(this);
    } else {
      coords[0] = newCoords[0];
      coords[1] = newCoords[1];
    }

    // Keeps the starting point so the location button can return the pin to it later.
    coords_original[0] = coords[0];
    coords_original[1] = coords[1];

    set();

    bottomTicker = findViewById(ViewIds.bottom_ticker);
    bottomTicker.setSelected(true);
    // On the first layout the ticker's measured size is fixed as explicit width and height with
    // weight 0. The listener then removes itself, so later text changes cannot resize the layout.
    bottomTicker.addOnLayoutChangeListener(
        new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(
              View view,
              int left,
              int top,
              int right,
              int bottom,
              int oldLeft,
              int oldTop,
              int oldRight,
              int oldBottom) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.width = right - left;
            params.height = bottom - top;
            params.weight = 0;
            view.removeOnLayoutChangeListener(this);
            view.setLayoutParams(params);
          }
        });
    mapHolder = findViewById(ViewIds.mapmapmap);

    ((ImageButton) findViewById(ViewIds.locationB)).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The saved starting point goes through the same steps as a map tap: overlay update
            // when the overlay exists, then gotLocation and a reverse lookup.
            double[] location = new double[] {coords_original[0], coords_original[1]};
            double[][] newCoords = new double[1][];
            newCoords[0] = location;
            if (getMapImpl(MapMaps.this) != null)
              getMapImpl(MapMaps.this).setLocations(newCoords, 0);
            gotLocation(newCoords[0], null);
            searchName(newCoords[0]);
          }
        });

    ((ImageButton) findViewById(ViewIds.doneB)).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // When no place name has been resolved yet but the user typed text, the done button
            // runs a forward search instead of closing. Otherwise it finishes with the result
            // already prepared by set().
            if (coordsName == null
                && topbarEdit.getText() != null
                && topbarEdit.getText().length() > 0) searchLocation();
            else finish();
          }
        });

    zoomInB = findViewById(ViewIds.zoomIn);
    Utils.applyDensity(zoomInB, metrics.density);
    zoomOutB = findViewById(ViewIds.zoomOut);
    Utils.applyDensity(zoomOutB, metrics.density);
    zoomInB.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "zoom_in");
            appTracker.logEvent("click", bundle);

            onZoom(true);
          }
        });
    zoomOutB.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "zoom_out");
            appTracker.logEvent("click", bundle);

            onZoom(false);
          }
        });
    // Both zoom buttons stay disabled until onMapReady calls checkZoomButtons.
    zoomInB.setEnabled(false);
    zoomOutB.setEnabled(false);
    View.OnLongClickListener oLC =
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            // A long press sets the flag for the pressed button and starts the repeating zoom
            // runnable; returning true stops a normal click from following the long press.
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
    zoomInB.setOnLongClickListener(oLC);
    zoomOutB.setOnLongClickListener(oLC);
    View.OnKeyListener keyListener =
        new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Releasing the centre or enter key stops a key-driven long-press zoom. Returning
            // false leaves the normal key handling in place.
            if (event.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER)) {
              zoomLong_plus = false;
              zoomLong_minus = false;
            }
            return false;
          }
        };
    zoomInB.setOnKeyListener(keyListener);
    zoomOutB.setOnKeyListener(keyListener);
    View.OnTouchListener onTouchListener =
        new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent event) {
            // Lifting or cancelling the touch stops the long-press repeat, and returning false
            // still lets the button handle the click.
            if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
              zoomLong_plus = false;
              zoomLong_minus = false;
            }
            return false;
          }
        };
    zoomInB.setOnTouchListener(onTouchListener);
    zoomOutB.setOnTouchListener(onTouchListener);
    // Giving the zoom container a click listener makes it clickable, so taps on it are handled
    // there.
    findViewById(ViewIds.main_zoom).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {}
        });

    additionalOverlay = findViewById(ViewIds.main_additionalOverlay);

    // The zoom level comes from saved state first, then the preferences, with 8 as the default. It
    // is then clamped to 15, so a stored 17 becomes 15, and a NaN value is reset to 8.
    if (savedInstanceState != null && savedInstanceState.containsKey("zoomF"))
      zoom = savedInstanceState.getFloat("zoomF", 8f);
    else zoom = preferences.getFloat("zoomF", 8f);

    if (zoom > getMaxZoom()) zoom = getMaxZoom();
    if (Float.isNaN(zoom)) zoom = 8f;

    progressBar = findViewById(ViewIds.progressDeterminate);
    // Matches the 10000 scale that loadHandler uses when it computes progress.
    progressBar.setMax(10000);

    indeterminateProgress = findViewById(ViewIds.progressIndeterminate);
    topbarEdit = findViewById(ViewIds.topbar_edit);
    topbarEdit.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Any editor action, not only the search key, starts a forward search.
            searchLocation();
            return true;
          }
        });

    // Without a geocoder, typed search can't work, so the field is disabled and shows a
    // manual-entry hint.
    if (!Geocoder.isPresent()) {
      topbarEdit.setEnabled(false);
      topbarEdit.setHint(StringRes.config_location_manual);
    }

    setVolumeControlStream(DeviceUtil.getVolumeStream(preferences));

    mapHolder.setOnTouchListener(
        new View.OnTouchListener() {
          public LatLng lastTarget = null;
          public float lastZoom = -1;

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Camera target and zoom are recorded at touch-down. At release, the additional
            // overlay is shown again only when both are unchanged, meaning a tap rather than a pan
            // or zoom. It is hidden during any move, and returning false passes every event on to
            // the map.
            final GoogleMap map = MapMaps.this.map;
            if (map == null) return false;

            switch (event.getActionMasked()) {
              case MotionEvent.ACTION_DOWN:
                {
                  CameraPosition pos = map.getCameraPosition();
                  lastTarget = pos.target;
                  lastZoom = pos.zoom;
                  break;
                }
              case MotionEvent.ACTION_POINTER_DOWN:
                break;
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_OUTSIDE:
                {
                  CameraPosition pos = map.getCameraPosition();
                  if (pos.zoom == lastZoom && pos.target.equals(lastTarget))
                    additionalOverlay.setVisibility(View.VISIBLE);
                  break;
                }
              case MotionEvent.ACTION_POINTER_UP:
                break;
              case MotionEvent.ACTION_MOVE:
                {
                  additionalOverlay.setVisibility(View.GONE);
                  break;
                }
            }
            return false;
          }
        });

    FragmentManager fragmentManager = this.getSupportFragmentManager();
    // After a recreation the retained fragment is found by its tag and reused; a new one is
    // created and added only when none exists.
    mapView = (SupportMapFragment) fragmentManager.findFragmentByTag("mapmapmap");
    if (mapView == null) {
      // Marks that the camera is already set from the options below, so onMapReady does not apply
      // the zoom a second time.
      created = true;
      double[] location = coords;

      GoogleMapOptions options = new GoogleMapOptions();
      options.zoomControlsEnabled(false);
      options.compassEnabled(false);
      options.rotateGesturesEnabled(false);
      options.tiltGesturesEnabled(false);
      options.useViewLifecycleInFragment(true);
      options.mapType(GoogleMap.MAP_TYPE_NORMAL);
      options.mapColorScheme(DeviceUtil.isDarkTheme(this, "0") ? 1 : 0);

      LatLng latLng;
      if (LocationHelper.isValidLocation(location))
        latLng = new LatLng(location[1], location[0]);
      else {
        location = LocationHelper.getCountryLocation(this);
        latLng = new LatLng(location[1], location[0]);
      }
      // The initial camera is built from the resolved coordinates, or the country location, at the
      // clamped zoom.
      options.camera(CameraPosition.fromLatLngZoom(latLng, zoom));

      mapView = SupportMapFragment.newInstance(options);
      mapView.setRetainInstance(true);
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(ViewIds.mapmapmap, mapView, "mapmapmap");
      fragmentTransaction.commit();
    }
    mapView.getMapAsync(
        new OnMapReadyCallback() {
          @Override
          public void onMapReady(GoogleMap googleMap) {
            MapMaps.this.map = googleMap;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.setMapColorScheme(DeviceUtil.isDarkTheme(MapMaps.this, "0") ? 1 : 0);
            // For a reused fragment the stored zoom is applied once here; an IllegalStateException
            // from moveCamera is ignored.
            if (!created) {
              try {
                map.moveCamera(CameraUpdateFactory.zoomTo(MapMaps.getZoom(MapMaps.this)));
              } catch (IllegalStateException ex) {
              }
              created = true;
            }
            // Binds the overlay to the map with the marker-drag listener. The overlay may not
            // exist yet if the map is ready before onResume runs.
            if (getMapImpl(MapMaps.this) != null) {
              getMapImpl(MapMaps.this)
                  .setMapListeners(
                      MapMaps.this.map, null, MapMaps.this.markerDrag);
              getMapImpl(MapMaps.this).setSourceShown(false);
            }
            MapMaps.this.map.setOnMapClickListener(
                new GoogleMap.OnMapClickListener() {
                  @Override
                  public void onMapClick(LatLng latLng) {
                    // A tap on the map converts the LatLng into the {longitude, latitude} order
                    // the rest of this class uses, then moves the point and the name the same way
                    // the drag listener does.
                    double[] location = new double[] {latLng.longitude, latLng.latitude};
                    double[][] newCoords = new double[1][];
                    newCoords[0] = location;
                    if (getMapImpl(MapMaps.this) != null)
                      getMapImpl(MapMaps.this).setLocations(newCoords, 0);
                    gotLocation(newCoords[0], null);
                    searchName(newCoords[0]);
                  }
                });
            // Centers and enables the zoom buttons now that a map exists; both calls do nothing
            // while map is null.
            center();
            checkZoomButtons(null);
          }
        });
  }

  @Override
  public Dialog onCreateDialog(int id) {
    Dialog ret = null;
    switch (id) {
      case DIALOG_LOAD_EXCEPTION:
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder
            .setMessage(StringRes.main_loadException)
            .setPositiveButton(
                android.R.string.yes,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {

                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "loadException_yes");
                    appTracker.logEvent("click", bundle);

                    // The positive button clears the failure flag so later failures can raise the
                    // dialog again. It then asks the current overlay to reset, or rebuilds the
                    // overlay when none exists.
                    removeDialog(DIALOG_LOAD_EXCEPTION);
                    setLoadException(MapMaps.this, false);
                    if (getMapImpl(MapMaps.this) != null)
                      getMapImpl(MapMaps.this).reset();
                    else reinit(MapMaps.this);
                    if (dialog != null) dialog.dismiss();
                  }
                })
            .setNegativeButton(
                android.R.string.no,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {

                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "loadException_no");
                    appTracker.logEvent("click", bundle);

                    // The negative and cancel paths remove the dialog but leave the failure flag
                    // set, so loadHandler shows no further load dialogs in this activity.
                    removeDialog(DIALOG_LOAD_EXCEPTION);
                    if (dialog != null) dialog.dismiss();
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "loadException_cancel");
                    appTracker.logEvent("click", bundle);

                    removeDialog(DIALOG_LOAD_EXCEPTION);
                    if (dialog != null) dialog.dismiss();
                  }
                })
            .setTitle(android.R.string.dialog_alert_title)
            .setIcon(DrawableResources.ic_report_problem_white_24dp);

        Bundle bundle = new Bundle();
        bundle.putString("item_id", "loadException");
        appTracker.logEvent("dialog", bundle);

        ret = builder.create();
        break;
      default:
    }
    return ret;
  }

  /**
   * The offset above Menu.FIRST keeps this item id apart from the home item and any items added by
   * superclasses.
   */
  private static final int MENU_ID_SEARCH = Menu.FIRST + 32;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // The search action is offered only when a geocoder is present, matching the disabled text
    // field in onCreate.
    if (Geocoder.isPresent())
      menu.add(0, MENU_ID_SEARCH, 0, StringRes.config_location)
          .setIcon(DrawableResources.search_24dp)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mapImage != null) mapImage.recycle();

    mapImage = null;
  }

  private MapImage mapImage = null;

  GoogleMap map;
  SupportMapFragment mapView;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Bundle bundle = new Bundle();
      bundle.putString("item_id", "home");
      appTracker.logEvent("menu", bundle);

      finish();
      return true;
    } else if (item.getItemId() == MENU_ID_SEARCH) {
      // Starts a search and then falls through to the superclass, whose return value is passed
      // back.
      searchLocation();
    }
    return super.onOptionsItemSelected(item);
  }

  public void onPause() {
    super.onPause();

    if (isFinishing()) {
    }

    // Pausing releases the overlay, resets the load counter and clears everything drawn on the
    // map; onResume builds it all again through guard().
    if (mapImage != null) mapImage.recycle();
    mapImage = null;
    loadingCount.set(0);
    if (map != null) {
      map.clear();
    }
    // Any unfinished reverse or forward geocode is cancelled, so no lookup started before the
    // pause goes on running while the activity is in the background.
    if (searchingName != null
        && (!searchingName.isCancelled())
        && (searchingName.getStatus() != AsyncTask.Status.FINISHED))
      searchingName.cancel(true);
    if (searching != null
        && (!searching.isCancelled())
        && (searching.getStatus() != AsyncTask.Status.FINISHED))
      searching.cancel(true);
  }

  public void onResume() {
    super.onResume();

    // The counter is reset before the rebuild so the progress bar starts from an empty count.
    loadingCount.set(0);
    guard(true);
  }

  public void onSaveInstanceState(Bundle oldState) {
    super.onSaveInstanceState(oldState);

    // Coordinates are saved as strings, which onCreate parses back. The zoom is clamped and
    // NaN-checked here the same way as on load.
    oldState.putString("longitude_new", Double.toString(coords[0]));
    oldState.putString("latitude_new", Double.toString(coords[1]));
    if (coordsName != null) oldState.putString("name", coordsName);
    if (zoom > getMaxZoom()) zoom = getMaxZoom();
    if (Float.isNaN(zoom)) zoom = 8.0f;
    oldState.putFloat("zoomF", zoom);
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Covers the case where init ran without window focus and therefore skipped centering.
    if (hasFocus) center();
  }

  /**
   * A single result intent reused by set(), which overwrites its extras each time the location
   * changes.
   */
  private Intent result = new Intent();

  private TextView bottomTicker;
  Toolbar topBar;

  public void onZoom(boolean plus) {
    if (map != null) {
      // Hides the additional overlay while zooming. Before the map is ready, the call does
      // nothing.
      additionalOverlay.setVisibility(View.GONE);
      map.animateCamera(plus ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut());
    }
  }

  EditText topbarEdit;

  ReverseGeocodeTask searchingName = null;
  SearchLocationTask searching = null;

  public void searchLocation() {
    // A forward search that is still running blocks a new request; requests are not queued.
    if (searching != null
        && (!searching.isCancelled())
        && (searching.getStatus() != AsyncTask.Status.FINISHED)) return;
    searching = new SearchLocationTask();
    searching.launch(new Void[] {});
  }

  public void searchName(double[] means) {
    // Unlike forward search, reverse lookups cancel any unfinished earlier lookup before starting
    // a new one.
    if (searchingName != null
        && (!searchingName.isCancelled())
        && (searchingName.getStatus() != AsyncTask.Status.FINISHED))
      searchingName.cancel(true);
    searchingName = new ReverseGeocodeTask();
    searchingName.launch(new double[][] {means});
  }

  public void set() {
    // An invalid location yields RESULT_CANCELED. A valid one yields RESULT_OK with latitude and
    // longitude as strings and the name, which may be null.
    if (!LocationHelper.isValidLocation(coords)) {
      setResult(Activity.RESULT_CANCELED);
    } else {
      result.putExtra("latitude_new", Double.toString(coords[1]));
      result.putExtra("longitude_new", Double.toString(coords[0]));
      result.putExtra("name", coordsName);
      setResult(Activity.RESULT_OK, result);
    }
  }

  public class SearchLocationTask extends AsyncTaskBase<Void, Void, Void> {
    public double[][] points;
    public String errorMessage;
    public String foundName;

    public SearchLocationTask() {
      super();
    }

    @Override
    public Void doInBackground(Void... arg0) {
      if (Geocoder.isPresent()) {
        Geocoder fwd = new Geocoder(MapMaps.this);
        String name = topbarEdit.getText().toString();
        try {
          List<Address> as = fwd.getFromLocationName(name, 1);
          if (as != null && as.size() > 0) {
            Address a = as.get(0);
            points = new double[1][];
            points[0] = new double[] {a.getLongitude(), a.getLatitude()};
            foundName = a.getFeatureName();
            // The name falls back from feature name, to locality, to the trimmed query. For
            // example, an empty feature name with a null locality and the query " Springfield "
            // gives "Springfield".
            if (foundName == null
                || foundName.length() == 0
                || !LocationHelper.isSubValid(foundName)) foundName = a.getLocality();
            if (foundName == null || foundName.length() == 0) foundName = name.trim();
          } else {
            // No match produces an error built from the not-available text; an IOException puts
            // its own message into the same error format.
            errorMessage =
                String.format(
                    getString(StringRes.diagnose_location_valid_error),
                    getString(StringRes.main_notAvailable));
          }
        } catch (IOException ex) {
          errorMessage =
              String.format(
                  getString(StringRes.diagnose_location_valid_error), ex.getMessage());
        }
      }
      return null;
    }

    @Override
    public void onPostExecute(Void arg0) {
      super.onPostExecute(arg0);
      // On success the overlay is moved before gotLocation, because center() reads the overlay's
      // location. On failure the error is shown on the search field.
      if (points != null) {
        if (getMapImpl(MapMaps.this) != null)
          getMapImpl(MapMaps.this).setLocations(points, 0);
        gotLocation(points[0], foundName);
      } else topbarEdit.setError(errorMessage);

      indeterminateProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
      indeterminateProgress.setVisibility(View.VISIBLE);
    }
  }

  public class ReverseGeocodeTask extends AsyncTaskBase<double[], Void, Void> {
    public double[][] points;
    public String placeName = "";

    @Override
    public Void doInBackground(double[]... arg0) {
      // The argument array is kept as given, so points[0] is the {longitude, latitude} pair being
      // looked up, passed to the geocoder as latitude then longitude.
      points = arg0;
      Geocoder fwd = new Geocoder(MapMaps.this);
      try {
        double[] location = arg0[0];
        List<Address> as = fwd.getFromLocation(location[1], location[0], 1);

        if (as != null && as.size() > 0) {
          Address a = as.get(0);
          // A feature name is used only when it is non-empty and passes isSubValid; otherwise the
          // locality is used, even when that is null.
          placeName = a.getFeatureName();
          if (placeName == null
              || placeName.length() == 0
              || !LocationHelper.isSubValid(placeName)) placeName = a.getLocality();
        }
      } catch (IOException ex) {
      }
      // Failed or empty lookups end with an empty name, not null. The done button therefore closes
      // directly afterwards instead of running a forward search.
      if (placeName == null) placeName = "";

      return null;
    }

    @Override
    public void onPostExecute(Void arg0) {
      super.onPostExecute(arg0);
      // Re-applies the same point with the resolved name. The name is also written into the search
      // field, replacing whatever the user had typed.
      if (getMapImpl(MapMaps.this) != null)
        getMapImpl(MapMaps.this).setLocations(points, 0);
      gotLocation(points[0], placeName);
      topbarEdit.setText(placeName);
      indeterminateProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
      indeterminateProgress.setVisibility(View.VISIBLE);
    }
  }
}
