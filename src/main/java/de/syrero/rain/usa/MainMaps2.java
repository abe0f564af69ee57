/*
 * Hosts the rain map on a Google Maps fragment and links it to a MainCore object. The activity
 * builds the map from stored preferences and passes lifecycle, dialog, key and permission events
 * to MainCore. It answers MainCore's IMain requests for centering, zooming, padding and overlays.
 * The map arrives asynchronously, so calls that need it do nothing, return null, or store their
 * input (padding, map type, overlay attachment) for onMapReady to apply. A touch flag holds back
 * camera-change updates during a gesture, and a Handler releases them once the finger lifts.
 * Exceptions from the platform lifecycle calls become numeric codes, and during start or resume
 * they replace the screen with a failure dialog.
 */
package de.syrero.rain.usa;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.rain.core.IMain;
import de.syrero.rain.core.MainCore;
import de.syrero.rain.core.MainCoreAds;
import de.syrero.rain.core.config.RainConfigureAdvancedFragment;
import de.syrero.rain.core.util.Utils;

import java.io.File;
import java.lang.reflect.Constructor;

import unnamed.AppConstants;
import unnamed.Analytics;
import unnamed.BuildFlags;
import unnamed.DeviceUtil;
import unnamed.DimenResources;
import unnamed.DrawableResources;
import unnamed.ErrorHandler;
import unnamed.ErrorReporter;
import unnamed.LocationHelper;
import unnamed.LocationPermissionDialog;
import unnamed.MapImage;
import unnamed.MapView;
import unnamed.RainOverlay;
import unnamed.RainOverlay2;
import unnamed.RawResources;
import unnamed.StringRes;
import unnamed.StyleResources;
import unnamed.ViewIds;

public class MainMaps2 extends AppCompatActivity implements AppConstants,
                                                            IMain, MainCore.CoreHolder,
                                                            ActivityCompat.OnRequestPermissionsResultCallback,
                                                            LocationPermissionDialog.LocationPermissionListener {

    /**
     * Request code passed to the Play services error dialog when the missing services can be
     * installed or updated.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Dialog id for the map failure dialog; onCreateDialog builds this one even while no map is
     * ready.
     */
    public static final int DIALOG_GM_FAIL = 141;
    /**
     * Upper zoom bound, used both as the map's max zoom preference and as the cap for enabling the
     * zoom-in button.
     */
    public static final int MAX_ZOOM = 15;

    /**
     * Map type currently applied or waiting to be applied. It is read from the "map_type2"
     * preference in onCreate and may hold the custom value 5, which is not a GoogleMap constant.
     */
    int map_type   = GoogleMap.MAP_TYPE_TERRAIN;

    /**
     * True once the camera has its starting position: either set through new map options, or
     * zoomed to the core's zoom in onMapReady. setNotCreated clears it so the next onMapReady
     * applies the zoom again.
     */
    boolean created = false;
    /**
     * Set while a finger-driven gesture is in progress that the GestureDetector did not consume;
     * while set, camera changes are only noted, not forwarded.
     */
    boolean touch = false;
    /**
     * Records that at least one camera change arrived during the current touch, so the release
     * handler knows it must forward the final camera state itself.
     */
    boolean onCameraChanged = false;

    /**
     * Camera listener handed to the overlay in attach(). It pushes the zoom into the core and
     * refreshes the zoom buttons.
     */
    GoogleMap.OnCameraChangeListener onCameraChange = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition camera) {
            // During a touch the update is deferred; the touchUp handler later calls this listener
            // again with touch cleared, so the same code path forwards the final position once.
            if (!touch) {
                float zoom = camera.zoom;

                coreMain.setZoom(zoom);
                checkZoomButtons(camera);
            } else {
                onCameraChanged = true;
            }
        }
    };

    /**
     * Gesture detector plus the camera target and zoom captured at ACTION_DOWN. touchUp compares
     * the camera against these start values to tell whether the gesture moved the map.
     */
    GestureDetector touchGestures       = null;
    LatLng          touchLocStart       = null;
    float           touchZoomStart      = -1;
    /**
     * Message 1 on this handler marks the end of a touch. It is sent immediately on finger up, or
     * after 500 ms for a single tap. The same handler also carries the delayed map-ready check
     * from onCreate.
     */
    Handler touchUp = new Handler(new Handler.Callback(){

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1 && map != null) {
                touch = false;
                CameraPosition camera = map.getCameraPosition();
                // If the camera moved but no change event was seen yet, nothing is forwarded here,
                // because with touch now cleared the pending change event will reach the listener
                // directly. Otherwise the current position is forwarded, which also covers a
                // gesture that left the camera unchanged.
                if (!onCameraChanged && (camera.zoom != touchZoomStart || !camera.target.equals(touchLocStart)) ) {
                    return true;
                } else {
                    onCameraChange.onCameraChange(camera);
                }
                return true;
            }
            return false;
        }
    });

    /**
     * Top and bottom padding requested before the map existed; onMapReady applies it and resets
     * this to null. Only the latest request is kept.
     */
    int mapPadding[] = null;

    /**
     * Straight-line pixel distance between two screen points, used by center() to skip moves
     * smaller than one pixel.
     */
    public static double calculateDistance(Point point1, Point point2) {
        double result = 0.0;

        int x = point2.x - point1.x;
        int y = point2.y - point1.y;

        // Each difference is widened to double before squaring, so large pixel offsets cannot
        // overflow int. Example: (0,0) to (3,4) gives sqrt(9+16) = 5.0.
        result = Math.sqrt((double) x * x + (double) y * y);

        return result;
    }

    SupportMapFragment mapView;

    GoogleMap          map;
    MapImage           overlayGm;
    MapView            overlay;

    MainCore coreMain;

    /**
     * The first successful centering jumps the camera without animation; later ones animate.
     */
    private boolean firstCenter = true;

    /**
     * Runs after an animated centering; on finish it sets the centered flag from whether the
     * overlay's location at the current index is valid. Cancelling changes nothing, so the flag
     * keeps the value center() set.
     */
    GoogleMap.CancelableCallback onCenterCallback = new GoogleMap.CancelableCallback() {

        @Override
        public void onFinish() {
            if (overlayGm != null)
                coreMain.setCentered(LocationHelper.isValidLocation(overlayGm.getLocation(coreMain.getLocationIdIndex())));
        }

        @Override
        public void onCancel() {
        }
    };

    @Override
    public void setNotCreated() {
        created = false;
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the resolution
     * dialog for fixable errors, or finishes the activity, and onCreate then skips requesting the
     * map.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                                         PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w("RainAlarm", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * paused is set by onPause and never cleared here. gmFailCode holds the last lifecycle failure
     * code, with -1 meaning none; onResume uses both to restore the buttons.
     */
    boolean paused     = false;
    int     gmFailCode = -1;

    /**
     * Switches the screen into failure mode: hides the map buttons, resets the title, stores the
     * code for the dialog message and asks the core to show DIALOG_GM_FAIL.
     */
    private void noGoogleMaps(int code) {
        findViewById(ViewIds.main_buttonsOverlay).setVisibility(View.GONE);

        setTitle(Utils.getAppTitle(this));
        gmFailCode = code;
        coreMain.showSingletonDialog(DIALOG_GM_FAIL);
    }

    @Override
    public boolean isOsm() {
        return false;
    }

    /**
     * Returns {longitude, latitude}, or null before the map exists. It converts the middle pixel
     * of the core's map holder view through the map projection; for a 1080x1920 holder that is
     * pixel (540, 960).
     */
    @Override
    public double[] getCenter() {
        if ( map == null )
            return null;

        // Live map center when centered on the location or when no earlier center is stored;
        // otherwise the stored previous center from the core.
        if ( coreMain.isCentered() || coreMain.getPreviousCenter() == null ) {
            View main = coreMain.getMapHolder();

            int w = main.getWidth();
            int h = main.getHeight();
            Point center = new Point(w / 2, h / 2);
            Projection p = map.getProjection();
            LatLng l = p.fromScreenLocation(center);
            return new double[] { l.longitude, l.latitude };
        } else {
            return coreMain.getPreviousCenter();
        }
    }

    @Override
    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    /**
     * Moves the camera to a target location, but only while the map is not already centered and
     * both map and overlay exist. Returns true only when a camera move was issued.
     */
    @Override
    public boolean center(boolean force) {
        if (!coreMain.isCentered() && overlayGm != null && map != null) {
            map.stopAnimation();
            // Target order: the stored previous center (skipped when force is true), then the
            // overlay's location for the core's location index, then a country-wide fallback.
            double[] loc = force ? null : coreMain.getPreviousCenter();
            boolean nw = false;

            if (loc == null)
                loc = overlayGm.getLocation(coreMain.getLocationIdIndex());

            if (!LocationHelper.isValidLocation(loc)) {
                loc = LocationHelper.getCountryLocation(this);
                // nw marks the country fallback; the centered flag then stays false, so a later
                // call can still move to a real location.
                nw = true;
            }

            try {
                final LatLng  t = new LatLng(loc[1], loc[0]);
                Projection prj = map.getProjection();

                // if pixel distance is less than 1, don't move
                if (calculateDistance(prj.toScreenLocation(t), prj.toScreenLocation(map.getCameraPosition().target)) > 1) {

                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(t, coreMain.getZoom());
                    // The first move is instant, so the initial view does not animate; later moves
                    // animate and report completion through onCenterCallback.
                    if (firstCenter) {
                        map.moveCamera(update);
                        firstCenter = false;
                    } else {
                        map.animateCamera(update, onCenterCallback);
                    }

                    coreMain.setCentered(!nw);
                    return true;
                } else {
                    // Under one pixel away counts as already centered: no camera move, but the
                    // first-center flag and centered state are still updated.
                    if (firstCenter)
                        firstCenter = false;
                    coreMain.setCentered(!nw);
                }
            } catch (IllegalStateException e) {
                // ignore
            }
        }

        return false;
    }

    /**
     * Stores the type and, once the map exists, applies it with the matching light or dark scheme.
     * Before the map exists only the field changes, and onMapReady calls this again with the
     * stored value.
     */
    public void mapTypeChanged(int mapType) {
        this.map_type = mapType;

        if(map != null) {
            boolean night = DeviceUtil.isNightMode(this, "0");

            // type 5 is a normal map with the grey style applied
            map.setMapType(mapType == 5 ? GoogleMap.MAP_TYPE_NORMAL : mapType);
            // 1 = dark, 0 = light color scheme
            map.setMapColorScheme(night ? 1 : 0);

            if (mapType == 5) {
                int style = night
                            ? RawResources.mapstyle_grey_night
                            : RawResources.mapstyle_grey;
                try {
                    if (!map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, style))) {
                        Log.e("RainAlarm", "Style parsing failed.");
                    }
                } catch (Resources.NotFoundException e) {
                    Log.e("RainAlarm", "Can't find style.", e);
                }
            } else {
                // Any other type removes a custom style left over from an earlier switch to type
                // 5.
                map.setMapStyle(null);
            }

            // The overlay's source display is turned off after each type switch, matching what
            // onMapReady does after attaching it.
            if (overlayGm != null)
                overlayGm.setSourceShown(false);
        }
    }

    // Converts a LatLng to a double[] with longitude first.
    public static double[] latLngToDoubleLngLat(LatLng point) {
        return new double[] {point.longitude, point.latitude};
    }

    public void checkStatusBarColor() {
    }

    /**
     * Order matters: the theme is set before super.onCreate, the core must exist before the touch
     * handler and map options read from it, and the map fragment is added before getMapAsync is
     * requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // One-time cleanup guarded by the "fixed" key in its own preference file: three map
            // data files in the app's files directory are deleted, then the key is written so
            // later launches skip this. Errors are reported and start-up continues.
            final SharedPreferences prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if (!prefs.contains("fixed")) {
                File file = new File(getFilesDir(), "ZoomTables.data");
                file.delete();
                file = new File(getFilesDir(), "SavedClientParameters.data.cs");
                file.delete();
                file = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                file.delete();
                prefs.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().logError(e);
        }

        DeviceUtil.applyDefaults(this, "0");

        setTheme(StyleResources.AppBaseTheme2Material_NoActionBar);
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException|BadParcelableException npe) {
            // retry once when restoring the saved state fails
            super.onCreate(savedInstanceState);
        }
        setResult(RESULT_OK);

        Intent i = getIntent();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(Color.TRANSPARENT);
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Ad-free installs get a plain MainCore; others get MainCoreAds built through its
        // (AppCompatActivity, IMain) constructor. If that construction throws, the error is
        // handled and onCreate returns before any map setup.
        if (Utils.isAdFree(this)) {
            coreMain = new MainCore(this, this);
        } else {
            try {
                Class<?>[] paramTypes = { AppCompatActivity.class, IMain.class };
                Constructor<?> constr = MainCoreAds.class.getConstructor(paramTypes);
                coreMain = (MainCore) constr.newInstance(this, this);
            } catch (Exception e) {
                ErrorHandler.handle(e);
                return;
            }
        }

        coreMain.onCreate(savedInstanceState);

        View main = coreMain.getMapHolder();

        SharedPreferences prefs = coreMain.getGlobalPreferences();

        // The preference is stored as a string; the current field value, as text, is the default.
        map_type = Integer.parseInt(prefs.getString("map_type2", map_type + ""));

        /*Set touch gesture handling*/

        touchGestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            // A confirmed single tap sends the touch release right away; if no confirmation comes,
            // the message queued here fires after 500 ms.
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                touch = false;

                touchUp.sendEmptyMessageDelayed(1, 500);

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                touchUp.removeMessages(1);

                touchUp.sendEmptyMessage(1);

                return true;
            }

            // A double tap cancels the pending release and clears both flags. The zoom it causes
            // then reaches the camera listener directly, because touch is false.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                touchUp.removeMessages(1);

                touch = false;
                onCameraChanged = false;

                return true;
            }
        });

        // Watches raw touches on the map holder without consuming them, since it returns false, so
        // the map still receives every gesture.
        main.setOnTouchListener(new View.OnTouchListener() {

            // handled remembers whether the detector consumed any event of the current gesture; it
            // is reset when the gesture ends.
            boolean handled = false;

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                handled = touchGestures.onTouchEvent(e) || handled;

                switch (e.getActionMasked()) {
                    // Captures the starting camera and starts deferring camera updates, unless the
                    // detector already took the gesture.
                    case MotionEvent.ACTION_DOWN: {
                        if (map != null) {
                            CameraPosition c = map.getCameraPosition();
                            touchLocStart  = c.target;
                            touchZoomStart = c.zoom;
                            if (!handled)
                                touch = true;
                            onCameraChanged = false;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP: {
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE: {

                        // At gesture end the release is sent immediately, dropping any delayed
                        // one, unless the detector handled the gesture through its own callbacks.
                        if (!handled) {
                            touchUp.removeMessages(1);
                            touchUp.sendEmptyMessage(1);
                        }
                        handled = false;
                        break;
                    }
                }
                return false;
            }
        });

        FragmentManager fm = getSupportFragmentManager();

        // A fragment found under this tag is reused, for example one retained across recreation,
        // and keeps its own camera; created then stays false so onMapReady re-applies the core's
        // zoom.
        mapView = (SupportMapFragment) fm.findFragmentByTag("mapmapmap");
        if ( mapView == null ) {
            created = true;

            double[] loc = coreMain.getCurrentLocation();

            GoogleMapOptions options = new GoogleMapOptions();

            options.zoomControlsEnabled(false);
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.tiltGesturesEnabled(false);
            options.useViewLifecycleInFragment(true);

            options.minZoomPreference(1);
            options.maxZoomPreference(MAX_ZOOM);

            boolean night = DeviceUtil.isNightMode(this, "0");

            // Type 5 starts as a normal map; mapTypeChanged applies the grey style once the map is
            // ready.
            options.mapType(map_type == 5
                            ? GoogleMap.MAP_TYPE_NORMAL
                            : map_type);

            // 1 = dark, 0 = light color scheme
            options.mapColorScheme(night ? 1 : 0);

            LatLng l;
            // The initial camera uses the core's current location when valid, else the country
            // fallback, both given as {longitude, latitude}.
            if (LocationHelper.isValidLocation(loc)) {
                l = new LatLng(loc[1], loc[0]);
            } else {
                double[] countryLoc = LocationHelper.getCountryLocation(this);
                l = new LatLng(countryLoc[1], countryLoc[0]);
            }

            options.camera(CameraPosition.fromLatLngZoom(l, coreMain.getZoom()));

            mapView = SupportMapFragment.newInstance(options);

            // Retaining the fragment keeps the map alive through configuration changes, which is
            // why the tag lookup above can succeed.
            mapView.setRetainInstance(true);

            FragmentTransaction ft = fm.beginTransaction();

            ft.add(ViewIds.mapmapmap, mapView, "mapmapmap");

            ft.commit();
        }

        if (checkPlayServices()) {
            mapView.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The map field is set before anything else, because mapTypeChanged,
                    // setMapPadding and center all return early or store input while it is null.
                    map = googleMap;

                    mapTypeChanged(map_type);
                    checkStatusBarColor();

                    if (mapPadding != null) {
                        setMapPadding(mapPadding[0], mapPadding[1]);
                        mapPadding = null;
                    }

                    if (!created) {
                        try {
                            map.moveCamera(CameraUpdateFactory.zoomTo(coreMain.getZoom()));
                        } catch (IllegalStateException e) {
                            // ignore
                        }
                        created = true;
                    }

                    // Attaches an overlay that createMap built before the map was ready; createMap
                    // attaches it itself when the map already exists.
                    if (overlayGm != null) {
                        overlayGm.attach(map, onCameraChange, null, coreMain);
                        overlayGm.setSourceShown(false);
                    }

                    // A plain tap goes to the core; a tap on a point of interest adds it with its
                    // name, and a long press adds the pressed spot with a null name. Both pass
                    // {longitude, latitude}.
                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                        @Override
                        public void onMapClick(LatLng point) {
                            coreMain.onSingleTapConfirmed(false);
                        }
                    });

                    map.setOnPoiClickListener(new GoogleMap.OnPoiClickListener() {

                        @Override
                        public void onPoiClick(@NonNull PointOfInterest point) {
                            coreMain.addPoi(point.name, latLngToDoubleLngLat(point.latLng));
                        }
                    });

                    map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                        @Override
                        public void onMapLongClick(@NonNull LatLng point) {
                            coreMain.addPoi(null, latLngToDoubleLngLat(point));
                        }
                    });

                    // The initial centering uses the stored previous center if one exists.
                    center(false);

                    checkZoomButtons();
                }
            });

            // If the map is still not ready after 3 s, the advanced settings with the OSM switch
            // are opened. onPause removes this runnable along with any pending release, so it only
            // fires while the activity stays in front.
            touchUp.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if(map == null) {
                        Intent intent = new Intent(MainMaps2.this, MainFragmentActivity.class);
                        intent.setAction("none");
                        intent.putExtra("class", RainConfigureAdvancedFragment.class);
                        intent.putExtra("className", RainConfigureAdvancedFragment.class.getName());
                        startActivity(intent);
                    }
                }

            }, 3000);
        } else {
            Log.w("RainAlarm", "No valid Google Play Services found.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Request code 1 re-reads the map type preference and applies it only if it changed. On
        // SDK 23 or lower the activity is also recreated.
        switch(requestCode) {
        case 1: {
            SharedPreferences prefs = coreMain.getGlobalPreferences();
            int mapType = Integer.parseInt(prefs.getString("map_type2", map_type + ""));
            if(map_type != mapType) {
                mapTypeChanged(mapType);
                checkStatusBarColor();
                if (DeviceUtil.getSdkVersion() <= 23)
                    recreate();
            }
            break;
        }
        }

        // Every result, including code 1, is then passed on to the core.
        coreMain.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // While the map is missing, only the failure dialog can be built; any other id returns
        // null.
        if (map == null && id != DIALOG_GM_FAIL)
            return null;

        switch(id) {
        case DIALOG_GM_FAIL: {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            // The message shows the stored failure code. The neutral button opens the Play
            // services store page and closes this activity.
            builder.setMessage(String.format(getString(StringRes.main_gmFail), gmFailCode + ""))
                   .setNeutralButton(StringRes.main_gmFail_library, new DialogInterface.OnClickListener() {

                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           coreMain.endDialog(DIALOG_GM_FAIL);
                           try {
                               Intent intentView = new Intent(android.content.Intent.ACTION_VIEW);
                               intentView.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                               startActivity(intentView);
                               finish();
                           } catch (android.content.ActivityNotFoundException e) {
                               // With no activity to open the store page, the code becomes 7, a
                               // snackbar is shown and the failure dialog is requested again.
                               gmFailCode = 7;
                               coreMain.showSnackBar(134);
                               coreMain.showSingletonDialog(DIALOG_GM_FAIL);
                           }
                       }

                   })
                   .setTitle(android.R.string.dialog_alert_title)
                   .setIcon(DrawableResources.ic_report_problem_white_24dp)
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                           coreMain.endDialog(DIALOG_GM_FAIL);
                       }
                   });

            // Each creation of the failure dialog logs a "dialog" event with item_id "gmFail".
            Analytics analytics = Analytics.get(this);
            Bundle dialogImpression = new Bundle();
            dialogImpression.putString("item_id", "gmFail");
            analytics.logEvent("dialog", dialogImpression);

            return builder.create();
        }
        default:
            // All other dialog ids are built by the core.
            return coreMain.onCreateDialog(id);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        coreMain.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onDestroy() {
        // A failing super.onDestroy only records a code, so the core is still destroyed.
        try {
            super.onDestroy();
        } catch (NullPointerException e) {
            gmFailCode = 36;
        } catch (IllegalStateException e) {
            gmFailCode = 38;
        }

        coreMain.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The core sees every key first; only keys it does not handle reach the default activity
        // handling.
        boolean handled = coreMain.onKeyDown(keyCode, event);
        if (!handled)
            return super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    public void onManual() {
        coreMain.onManual();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The core receives the new intent before setIntent runs, so during that call getIntent()
        // still returns the previous one.
        coreMain.onNewIntent(intent);

        setIntent(intent);
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (NoClassDefFoundError ncdfe) {
            gmFailCode = 25;
        } catch (StackOverflowError soe) {
            gmFailCode = 27;
        } catch (RuntimeException rte) {
            gmFailCode = 30;
        }
        // Drops every pending touch release and the delayed map-ready check, so neither runs while
        // the activity is in the background.
        touchUp.removeCallbacksAndMessages(null);

        coreMain.onPause();

        // A share overlay is released on pause and rebuilt by the next getShareMap call.
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        paused = true;
    }

    @Override
    public void onPostResume() {
        // Each exception from super.onPostResume maps to its own failure code and ends in the
        // failure dialog instead of a crash.
        try {
            super.onPostResume();
        } catch (Resources.NotFoundException nfe) {
            noGoogleMaps(16);
            return;
        } catch (NoSuchFieldError nsfe) {
            noGoogleMaps(18);
            return;
        } catch (IllegalStateException ise) {
            noGoogleMaps(20);
            return;
        } catch (NoClassDefFoundError ncdfe) {
            noGoogleMaps(21);
            return;
        } catch (StackOverflowError soe) {
            noGoogleMaps(22);
            return;
        } catch (NullPointerException npe) {
            noGoogleMaps(26);
            return;
        } catch (RuntimeException rte) {
            // The narrower catches come first, as Java requires, so only other runtime exceptions
            // reach this message check; any message other than the matched text is rethrown.
            String message = rte.getMessage();
            if (message != null && message.startsWith("Attempting to create multiple DataRequestDispatchers"))
                noGoogleMaps(29);
            else
                throw rte;
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (coreMain != null)
            coreMain.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch(IllegalStateException e) {
            noGoogleMaps(15);
            return;
        }

        // After a pause, a recorded failure code with a working map counts as recovered: the code
        // is cleared and the map buttons are shown again.
        if (map != null && paused && gmFailCode != -1) {
            gmFailCode = -1;

            findViewById(ViewIds.main_buttonsOverlay).setVisibility(View.VISIBLE);
        }

        // D-pad arrows scroll the map by pixels through the core's additional overlay view; other
        // keys and key-up events are left unhandled.
        coreMain.getAdditionalOverlay().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    int x = 0;
                    int y = 0;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN: {
                            y = 1;
                            break;
                        }
                        case KeyEvent.KEYCODE_DPAD_UP: {
                            y = -1;
                            break;
                        }
                        case KeyEvent.KEYCODE_DPAD_LEFT: {
                            x = -1;
                            break;
                        }
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            x = 1;
                            break;
                        }
                    }

                    // Step size grows with how long the key has been held: under 250 ms it is 1
                    // px, and from 250, 500, 1000, 2000 and 4000 ms it is 2, 5, 10, 20 and 50 px.
                    // Example: held 1200 ms, DPAD_LEFT scrolls by (-10, 0).
                    long time = event.getEventTime() - event.getDownTime();

                    if (time >= 4000) {
                        x *= 50;
                        y *= 50;
                    } else if (time >= 2000) {
                        x *= 20;
                        y *= 20;
                    } else if (time >= 1000) {
                        x *= 10;
                        y *= 10;
                    } else if (time >= 500) {
                        x *= 5;
                        y *= 5;
                    } else if (time >= 250) {
                        x *= 2;
                        y *= 2;
                    }

                    if(map != null)
                        map.moveCamera(CameraUpdateFactory.scrollBy(x, y));

                    return true;
                }
                return false;
            }
        });
        checkStatusBarColor();

        coreMain.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A failing save only records code 31; the core still saves its own state.
        try {
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException e) {
            gmFailCode = 31;
        }
        coreMain.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Each exception from super.onStart maps to its own failure code; on failure the method
        // returns before coreMain.onStart runs.
        try {
            super.onStart();
        } catch (Resources.NotFoundException nfe) {
            noGoogleMaps(8);
            return;
        } catch (NullPointerException e) {
            noGoogleMaps(9);
            return;
        } catch (IllegalStateException e) {
            noGoogleMaps(10);
            return;
        } catch (ExceptionInInitializerError e) {
            noGoogleMaps(11);
            return;
         } catch (StackOverflowError e) {
            noGoogleMaps(12);
            return;
        } catch (NoSuchMethodError e) {
            noGoogleMaps(14);
            return;
        } catch (NoSuchFieldError e) {
            noGoogleMaps(17);
            return;
        } catch (NoClassDefFoundError e) {
            noGoogleMaps(19);
            return;
        } catch (ArrayIndexOutOfBoundsException e) {
            noGoogleMaps(28);
            return;
        } catch (SecurityException e) {
            noGoogleMaps(33);
            return;
        }
        coreMain.onStart();
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
        } catch (NoClassDefFoundError e) {
            gmFailCode = 32;
        } catch (IllegalStateException e) {
            gmFailCode = 34;
        } catch (StackOverflowError e) {
            gmFailCode = 35;
        } catch (NullPointerException e) {
            gmFailCode = 37;
        }

        // The overlay image is recycled and the map cleared on stop, so a new overlay has to be
        // created through createMap afterwards.
        coreMain.onStop();

        if (overlayGm != null) {
            overlayGm.recycle();
            overlayGm = null;
        }

        if(map != null)
            map.clear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (coreMain != null)
            coreMain.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAbort(boolean abort) {
        coreMain.onAbort(abort);
    }

    @Override
    public void checkZoomButtons() {
        checkZoomButtons(null);
    }

    /**
     * Updates the zoom buttons for a camera position, or for the map's current one when c is null;
     * nothing happens before the map exists.
     */
    public void checkZoomButtons(CameraPosition c) {
        if (map == null)
            return;

        if (c == null)
            c = map.getCameraPosition();

        View zoomIn = coreMain.getZoomInButton();
        View zoomOut = coreMain.getZoomOutButton();

        // Zoom-in needs room below both the map's own max and MAX_ZOOM. Example: at zoom 15 it is
        // disabled even if the map allows 21.
        zoomIn.setEnabled(c.zoom < map.getMaxZoomLevel() && c.zoom < MAX_ZOOM);
        try {
            // If the minimum zoom lookup throws a NullPointerException, zoom-out is disabled.
            zoomOut.setEnabled(c.zoom > map.getMinZoomLevel());
        } catch (NullPointerException e) {
            zoomOut.setEnabled(false);
        }
    }

    @Override
    public void afterShare() {
        // Ends sharing: releases the share overlay and empties and hides its container, but only
        // if a share overlay exists.
        if (overlay != null) {
            overlay.release();
            overlay = null;
            ViewGroup ao = coreMain.getAdditionalOverlay();
            ao.removeAllViews();
            ao.setVisibility(View.GONE);
        }
    }

    @Override
    public MainCore getCoreMain() {
        return coreMain;
    }

    @Override
    public void onZoom(boolean in) {
        if(map != null)
            map.animateCamera(in ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut());
    }

    @Override
    public void onZoomBy(float delta) {
        if(map != null)
            map.animateCamera(CameraUpdateFactory.zoomBy(delta));
    }

    /**
     * Horizontal padding is the floating action button padding, and bottom padding never drops
     * below it. Example: padding 16 px with bottom 0 gives 16, bottom 100 stays 100. Without a map
     * the values are stored for onMapReady.
     */
    @Override
    public void setMapPadding(int top, int bottom) {
        if (map != null) {
            int padding = (int) getResources().getDimension(DimenResources.floating_action_button_padding);
            map.setPadding(padding, top, padding, bottom < padding ? padding : bottom);
        } else {
            mapPadding = new int[] {top, bottom};
        }
    }

    /**
     * Builds the share overlay once and returns the same instance until it is released. Returns
     * null until both the map and the rain overlay exist.
     */
    @Override
    public MapView getShareMap(int type, float mx, float my) {
        if (map == null || overlayGm == null)
            return null;

        if (overlay != null)
            return overlay;

        double loc[] = coreMain.getCurrentLocation();

        // The overlay is built from the current location, the rain overlay's layer count, zoom
        // interval and density, the overlay mode and the transparency preference (default 30).
        overlay = new MapView(this, loc, null, 5, overlayGm.getLayerCount(), overlayGm.getZoomInterval(), overlayGm.getDensity(), Utils.getOverlayMode(coreMain.getGlobalPreferences()), type, mapView.getView(), coreMain.getGlobalPreferences().getInt("transparency", 30), mx, my);

        if (map != null)
            overlay.setMap(map);

        // The share overlay replaces whatever the additional overlay container held and makes the
        // container visible.
        ViewGroup ao = coreMain.getAdditionalOverlay();
        ao.removeAllViews();
        ao.addView(overlay);
        ao.setVisibility(View.VISIBLE);

        return overlay;
    }

    /**
     * Replaces overlayGm with a new rain overlay of the type chosen by the build flag. The alpha
     * flag is passed inverted, and time10 becomes 0 (true) or 1 (false).
     */
    @Override
    public MapImage createMap(double[][] loc, int index, Handler uiHandler, int step, int zoomEnd, boolean alpha, int look, float transparency, int fate, int timeSteps, Handler handler, boolean queue, int pixels, boolean time10, boolean sourceShown, int totalTimeSteps) {
        if (BuildFlags.useRainOverlay2)
            overlayGm = new RainOverlay2(this, loc, index, uiHandler, step, zoomEnd, !alpha, look, transparency, fate, mapView.getView(), timeSteps, handler, queue, false, coreMain.getCopyrightHolder(), map, pixels, (time10 ? 0 : 1), sourceShown, totalTimeSteps, coreMain);
        else
            overlayGm = new RainOverlay(this, loc, index, uiHandler, step, zoomEnd, !alpha, look, transparency, fate, mapView.getView(), timeSteps, handler, queue, false, coreMain.getCopyrightHolder(), map, pixels, (time10 ? 0 : 1), sourceShown, totalTimeSteps, coreMain);

        // light background: neither satellite imagery nor a road map in night mode
        int map_type = this.map_type;
        boolean satellite = map_type == GoogleMap.MAP_TYPE_HYBRID || map_type == GoogleMap.MAP_TYPE_SATELLITE;
        boolean darkRoadMap = (map_type == GoogleMap.MAP_TYPE_NORMAL || map_type == GoogleMap.MAP_TYPE_TERRAIN || map_type == 5)
                              && DeviceUtil.isNightMode(this, "0");
        overlayGm.setLightBackground(!satellite && !darkRoadMap);

        // Without a map the overlay stays detached until onMapReady attaches it.
        if (map != null)
            overlayGm.attach(map, onCameraChange, null, coreMain);

        return overlayGm;
    }

    /**
     * Assets are taken from this activity's Resources object.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }
}
