/*
 * Hosts a Google Maps fragment under a rain overlay and hands most lifecycle, menu and dialog work
 * to a MainCore, which in turn calls back through IMainCore for centering, zooming, overlay
 * creation and sharing. onCreate picks the MainCore, reads the stored map type, installs the touch
 * listener and adds the map fragment when none exists yet. onResume requests the map
 * asynchronously, and onMapReady stores it, wires the camera and D-pad listeners, and only then
 * resumes the core. The touch, onCameraChanged and touchUp state together delay zoom saving and
 * overlay display until a gesture has ended. Lifecycle failures are kept as numeric codes in
 * gmFailCode and shown in the DIALOG_GM_FAIL dialog.
 */
package de.syrero.rain.usa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import de.syrero.mutil.MMath;
import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.IMainCore;
import de.syrero.rain.core.MainCore;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;

public class MainMaps extends AppCompatActivity implements IMainCore, RainAConstants, OnMapReadyCallback {

	/**
	 * Dialog ids are passed to coreMain.showSingletonDialog and built in onCreateDialog; any other
	 * id is left to coreMain.
	 */
	public static final int DIALOG_GM_FAIL = 141;

	/**
	 * Upper zoom bound. A camera zoomed past it is animated back, and it also caps the zoom-in
	 * button.
	 */
	public static final int MAX_ZOOM = 15;

	public static final int DIALOG_MAP_TYPE = 142;
	
	private static final int MENU_ID_MAP_MODE = 9;

	SupportMapFragment mapView;
	/**
	 * Null until onMapReady, so most methods below check it before use.
	 */
	GoogleMap map;
	MyOverlay overlay;
	OsmOverlay osm;

	/**
	 * Holds a GoogleMap.MAP_TYPE_* value and is persisted under "map_type". The initial 3 is
	 * MAP_TYPE_TERRAIN, used when no preference exists.
	 */
	int map_type = 3;

	/**
	 * True once the map type and zoom are in effect: set when this instance builds the fragment
	 * with options, or by onMapReady when a retained fragment is reused.
	 */
	boolean created = false;

	/**
	 * touch is true while a finger gesture is in progress. onCameraChanged records that the camera
	 * moved during that gesture, so touchUp can replay the change afterwards.
	 */
	boolean touch = false;
	boolean onCameraChanged = false;

	MainCore coreMain;

	/**
	 * During a gesture only the flag is set. Otherwise it shows the overlay, clamps zoom, updates
	 * the buttons and saves the zoom. Example: a pinch ends at 16.3, so 15 is stored, the overlay
	 * is hidden and the camera is animated to 15. That animation then causes another camera change
	 * at 15, which shows the overlay again.
	 */
	GoogleMap.OnCameraChangeListener onCameraChange = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition pos) {
			if (overlay != null) {
				overlay.changed();
			}
			if (!touch) {
				coreMain.getAdditionalOverlay().setVisibility(View.VISIBLE);

				if (overlay != null) {
					overlay.lazyInvalidate();
				}

				float zoom = pos.zoom;

				if (zoom > MAX_ZOOM) {
					zoom = MAX_ZOOM;
					coreMain.getAdditionalOverlay().setVisibility(View.GONE);
					map.animateCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM));
				}

				coreMain.setZoom(zoom);

				checkZoomButtons(pos);

				SharedPreferences.Editor editor = coreMain.getEditor();
				editor.putFloat("zoomF", zoom);
				Util.commit(editor);
			} else {
				onCameraChanged = true;
			}
		}
	};

    /**
     * Runs on the main looper after center() animates. Message 1 checks whether the camera has
     * reached the requested target (exact LatLng equality). If so it schedules message 2 for 500
     * ms later, and message 2 shows the overlay if the camera is still there.
     */
    Handler onAnimateCameraCallback = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            LatLng target = (LatLng) msg.obj;
            if (target.equals(map.getCameraPosition().target)) {
                if (msg.what == 1) {
                    // Drops any earlier pending message 2 so that only the latest arrival shows
                    // the overlay.
                    onAnimateCameraCallback.removeMessages(2);
                    onAnimateCameraCallback.sendMessageDelayed(onAnimateCameraCallback.obtainMessage(2, target), 500);
                } else if (msg.what == 2) {
                    coreMain.getAdditionalOverlay().setVisibility(View.VISIBLE);
                }
            }
            return true;
        }
    });

	GestureDetector touchGestures = null;

	/**
	 * Camera target and zoom at ACTION_DOWN, compared in touchUp to detect a touch that did not
	 * move the map.
	 */
	LatLng touchLocStart = null;
	float touchZoomStart = -1;

	/**
	 * Created without an explicit looper, so it uses the looper of the thread constructing the
	 * activity. Message 1 marks the end of a touch.
	 */
	Handler touchUp = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1 && map != null) {
				touch = false;
				coreMain.setTouch(touch);

				CameraPosition cameraPosition = map.getCameraPosition();

				// The camera handling is replayed if the camera moved during the touch, or if it
				// did not move at all (a plain tap). If it moved but no callback has arrived yet,
				// that callback will come with touch already false.
				if (onCameraChanged || (cameraPosition.zoom == touchZoomStart && cameraPosition.target.equals(touchLocStart))) {
					onCameraChange.onCameraChange(cameraPosition);
				}
				return true;
			}
			return false;
		}
	});

	/**
	 * The first centering jumps without animation; later ones animate.
	 */
	private boolean firstCenter = true;

	boolean paused = false;

	/**
	 * -1 means no failure. Other values are codes formatted into the DIALOG_GM_FAIL message.
	 */
	int gmFailCode = -1;

	/**
	 * Whether the overlay drew its own map before beforeShare forced it on, so afterShare can
	 * restore it.
	 */
	boolean wasShowOsm = false;
	
	/**
	 * Disables and hides the map controls and the status view, resets the title, then shows the
	 * failure dialog with the given code.
	 */
	private void noGoogleMaps(int code) {
		View controlView = coreMain.getControlOverlay();
		controlView.setEnabled(false);
		controlView.setVisibility(View.GONE);
		findViewById(R.id.status).setVisibility(View.GONE);
		setTitle(Util.getAppName(this));
		gmFailCode = code;
		coreMain.showSingletonDialog(DIALOG_GM_FAIL);
	}

	@Override
	public void afterShare() {
		if (overlay != null) {
			overlay.setShowMap(wasShowOsm);
			overlay.setShareMode(false);
		}
	}

	@Override
	public void beforeShare() {
		if (overlay != null) {
			// The overlay's own map is forced on for the share image and switched back in
			// afterShare.
			wasShowOsm = overlay.isShowMap();
			if (!wasShowOsm) {
				overlay.setShowMap(true);
			}
			overlay.setShareMode(true);
		}
	}

	@Override
	public boolean center(boolean force) {
		if (!coreMain.isCentered() && overlay != null && map != null) {
			double[] boundaries = overlay.getLocation();
			double[] locA = boundaries;
			if (!force) {
				double[] loc = coreMain.getPreviousCenter();
				if (loc != null) {
					locA = loc;
				}
			}

			// Longitude outside ±180 or latitude outside ±85 counts as invalid, and the country
			// location is used instead.
			boolean error = locA[0] < -180 || locA[0] > 180 || locA[1] < -85 || locA[1] > 85;
			if (error) {
				locA = Util.getCountryLocation(this);
			}

			CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(locA[1], locA[0]));
			if (firstCenter) {
				map.moveCamera(cu);
				firstCenter = false;
			} else {
				LatLng loc = map.getCameraPosition().target;
				// The overlay is hidden only when the target differs from the current center after
				// both are scaled by 100 and passed to MMath.round. A negligible move leaves it
				// visible.
				if (MMath.round(loc.latitude * 100) != MMath.round(locA[1] * 100) || MMath.round(loc.longitude * 100) != MMath.round(locA[0] * 100)) {
					coreMain.getAdditionalOverlay().setVisibility(View.GONE);
				}
				map.animateCamera(cu);
				Message msg = onAnimateCameraCallback.obtainMessage(1, new LatLng(locA[1], locA[0]));
				onAnimateCameraCallback.sendMessageDelayed(msg, 500);
			}
			// After a fallback to the country location the map is not marked centered, so a later
			// call tries again.
			coreMain.setCentered(!error);
			return true;
		}
		return false;
	}

	@Override
	public void checkZoomButtons() {
		checkZoomButtons(null);
	}

	public void checkZoomButtons(CameraPosition position) {
		if (map != null) {
			if (position == null) {
				position = map.getCameraPosition();
			}

			ImageButton zoomIn = coreMain.getZoomInButton();
			ImageButton zoomOut = coreMain.getZoomOutButton();

			// Zoom-in is enabled only while below both the map's maximum and MAX_ZOOM.
			zoomIn.setEnabled(position.zoom < map.getMaxZoomLevel() && position.zoom < MAX_ZOOM);

			try {
				zoomOut.setEnabled(position.zoom > map.getMinZoomLevel());
			} catch (NullPointerException ex) {
				zoomOut.setEnabled(false);
			}
		}
	}

	@Override
	public CoreMap createMap(double[] location, Handler fetchHandler, int owmOnly, int onlineMapsOnly, int opacity,
			float opacityF, boolean useAnimation, int mapProvider, float density, boolean isShare, int size,
			Handler repaintHandler, boolean drawText) {
		// The last constructor flag tells the overlay to draw its own map when the map type is
		// MAP_TYPE_NONE.
		overlay = new MyOverlay(this, location, fetchHandler, owmOnly, onlineMapsOnly, opacity, opacityF, useAnimation, mapProvider,
				mapView.getView(), map, isShare, size, repaintHandler, !Util.hasTouchscreen(this), drawText, map_type == GoogleMap.MAP_TYPE_NONE, coreMain.getCopyrightHolder());

		// Satellite and hybrid imagery get light text and a dark time display; every other type
		// gets black text.
		boolean useDark = map_type == GoogleMap.MAP_TYPE_HYBRID || map_type == GoogleMap.MAP_TYPE_SATELLITE;

		overlay.setBlackText(!useDark);

		coreMain.setTimeDark(useDark);

		ViewGroup overlayContainer = coreMain.getAdditionalOverlay();
		// Any previous overlay view is removed, so the container holds only the new one.
		overlayContainer.removeAllViews();
		overlayContainer.addView(overlay);
		overlayContainer.setVisibility(View.VISIBLE);

		return overlay;
	}

	@Override
	public double[] getCenter() {
		if (map == null) {
			return null;
		} else {
			double[] loc = null;
			if (coreMain.isCentered() || coreMain.getPreviousCenter() == null) {
				View mapView = coreMain.getMapHolder();
				int x = mapView.getWidth();
				int y = mapView.getHeight();

				Point centerPx = new Point(x / 2, y / 2);
				LatLng centerLoc = map.getProjection().fromScreenLocation(centerPx);
				loc = new double[] { centerLoc.longitude, centerLoc.latitude };
			} else {
				loc = coreMain.getPreviousCenter();
			}
			return loc;
		}
	}

	@Override
	public View getMapView() {
		return overlay;
	}

	@Override
	public int getMaxZoom() {
		return MAX_ZOOM;
	}

	@Override
	public boolean hasShare() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// coreMain gets the result first; the activity sees it only when the core does not handle
		// it.
		if (!coreMain.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		coreMain.onBackPressed();

		// An IllegalStateException from the framework back handling is swallowed after coreMain
		// has already processed the press.
		try {
			super.onBackPressed();
		} catch (IllegalStateException ex) {
			// ignored
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the first super.onCreate throws a NullPointerException or BadParcelableException it
		// is called once more; a second failure propagates.
		try {
			super.onCreate(savedInstanceState);
		} catch (NullPointerException ex) {
			super.onCreate(savedInstanceState);
		} catch (BadParcelableException ex) {
			super.onCreate(savedInstanceState);
		}

		setResult(RESULT_OK);

		getIntent();

		getWindow();

		// Plus builds not built locally use the base MainCore. Other builds load a MainCore
		// subclass by reflection, and any failure there aborts creation with an
		// IllegalStateException.
		if (Util.isPlus(this) && !Util.isSelfBuild(this)) {
			coreMain = new MainCore(this, this);
		} else if (Util.isSamsungBuild(this)) {
			try {
				coreMain = (MainCore) Class.forName("de.syrero.rain.core.MainCoreSamsung")
						.getConstructor(new Class[] { AppCompatActivity.class, IMainCore.class }).newInstance(this, this);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else {
			try {
				coreMain = (MainCore) Class.forName("de.syrero.rain.core.MainCoreAds")
						.getConstructor(new Class[] { AppCompatActivity.class, IMainCore.class }).newInstance(this, this);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		// Must come before the getMapHolder and preference calls below.
		coreMain.onCreate(savedInstanceState);

		LinearLayout rootView = coreMain.getMapHolder();

		SharedPreferences prefs = coreMain.getPreferences();

		// Converts the older boolean "mapmode" once: true becomes hybrid, false becomes terrain,
		// and the result is stored under "map_type" so later starts read it directly.
		if (!prefs.contains("map_type") && prefs.contains("mapmode")) {
			boolean mapmode = prefs.getBoolean("mapmode", Util.isTablet(this) && !Util.isGoogleTV(this));
			map_type = mapmode ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_TERRAIN;
			SharedPreferences.Editor editor = coreMain.getEditor();
			editor.putInt("map_type", map_type);
			Util.commit(editor);
		} else {
			map_type = prefs.getInt("map_type", map_type);
		}

		// A double tap hides the overlay and cancels any pending touch end. A confirmed single tap
		// ends the touch at once, and a tap-up ends it 500 ms later.
		touchGestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				touchUp.removeMessages(1);

				touch = false;
				coreMain.setTouch(touch);

				coreMain.getAdditionalOverlay().setVisibility(View.GONE);

				onCameraChanged = false;

				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				touchUp.removeMessages(1);
				touchUp.sendEmptyMessage(1);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent ev) {
				touch = false;
				coreMain.setTouch(touch);
				touchUp.sendEmptyMessageDelayed(1, 500);
				return true;
			}
		});
		rootView.setOnTouchListener(new View.OnTouchListener() {
			// Set when the gesture detector consumed any event of the current gesture, so the
			// final up does not post a second touch end. It is cleared on up, cancel or outside.
			boolean skip = false;

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				skip = touchGestures.onTouchEvent(ev) || skip;

				View controlOverlay = coreMain.getControlOverlay();
				if (controlOverlay != null) {
					controlOverlay.setVisibility(View.VISIBLE);
				}

				switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					coreMain.getAdditionalOverlay().setVisibility(View.GONE);
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					if (!skip) {
						touchUp.removeMessages(1);
						touchUp.sendEmptyMessage(1);
					}
					skip = false;
					break;

				case MotionEvent.ACTION_DOWN:
					if (map != null) {
						CameraPosition cameraPosition = map.getCameraPosition();
						touchLocStart = cameraPosition.target;
						touchZoomStart = cameraPosition.zoom;

						if (!skip) {
							touch = true;
							coreMain.setTouch(touch);
						}
						// Cleared on every down so that only camera changes from this gesture are
						// recorded.
						onCameraChanged = false;
					}
					break;
				}

				// Returns false, so the event is not consumed here.
				return false;
			}
		});

		FragmentManager fm = getSupportFragmentManager();
		// The fragment is retained, so after recreation it is found by tag and reused. created
		// then stays false, and onMapReady applies the map type and zoom itself.
		mapView = (SupportMapFragment) fm.findFragmentByTag("mapmapmap");

		if (mapView == null) {
			created = true;

			double[] location = coreMain.getCurrentLocation();

			GoogleMapOptions options = new GoogleMapOptions();
			options.zoomControlsEnabled(false);
			options.compassEnabled(false);
			options.rotateGesturesEnabled(false);
			options.tiltGesturesEnabled(false);
			options.useViewLifecycleInFragment(true);
			options.mapType(map_type);

			LatLng loc;

			// An absent or out-of-range location falls back to the country location; coordinates
			// are stored [longitude, latitude].
			if (location == null || location[0] < -180 || location[0] > 180 || location[1] < -85 || location[1] > 85) {
				double[] locA = Util.getCountryLocation(this);

				loc = new LatLng(locA[1], locA[0]);
			} else {
				loc = new LatLng(location[1], location[0]);
			}
			options.camera(CameraPosition.fromLatLngZoom(loc, coreMain.getZoom()));

			mapView = SupportMapFragment.newInstance(options);
			mapView.setRetainInstance(true);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.mapSpace, mapView, "mapmapmap");
			ft.commit();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Every dialog except the failure dialog needs the map, so null is returned until it
		// exists.
		if (map == null && id != DIALOG_GM_FAIL) {
			return null;
		}

		switch (id) {
		case DIALOG_MAP_TYPE:
			AlertDialog.Builder mapMenu = new AlertDialog.Builder(this);
			CharSequence mapTypes[] = new CharSequence[] { getText(R.string.map_normal), getText(R.string.map_terrain),
					getText(R.string.map_satellite), getText(R.string.map_hybrid), getText(R.string.map_none)};

			int mInd = 0;
			// Any type that is not normal, satellite, hybrid or none preselects index 1 (terrain).
			if (map_type != GoogleMap.MAP_TYPE_NORMAL) {
				mInd = 1;
				if (map_type == GoogleMap.MAP_TYPE_SATELLITE) {
					mInd = 2;
				} else if (map_type == GoogleMap.MAP_TYPE_HYBRID) {
					mInd = 3;
				} else if (map_type == GoogleMap.MAP_TYPE_NONE) {
					mInd = 4;
				}
			}

			// Set the dialog title
			mapMenu.setTitle(R.string.mapmode_title).setSingleChoiceItems(mapTypes, mInd, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface d, int id) {
					int new_map_type = map_type;

					// List indices map back to map types in the order of mapTypes.
					switch (id) {
					case 0:
						new_map_type = GoogleMap.MAP_TYPE_NORMAL;
						break;
					case 1:
						new_map_type = GoogleMap.MAP_TYPE_TERRAIN;
						break;
					case 2:
						new_map_type = GoogleMap.MAP_TYPE_SATELLITE;
						break;
					case 3:
						new_map_type = GoogleMap.MAP_TYPE_HYBRID;
						break;
					case 4:
						new_map_type = GoogleMap.MAP_TYPE_NONE;
						break;
					}

					if (map_type != new_map_type) {
						map_type = new_map_type;

						map.setMapType(new_map_type);

						// MAP_TYPE_NONE makes the app draw its own tiles through an OsmOverlay and
						// turns on the overlay's map. Leaving it recycles the OsmOverlay.
						if (new_map_type == GoogleMap.MAP_TYPE_NONE) {
							osm = new OsmOverlay(map, MainMaps.this, getResources().getDisplayMetrics().density, mapView.getView());
							overlay.setShowMap(true);
						} else if (osm != null) {
							osm.recycle();
							osm = null;
							overlay.setShowMap(false);
						}

						boolean useDark = map_type == GoogleMap.MAP_TYPE_HYBRID || map_type == GoogleMap.MAP_TYPE_SATELLITE;
						
						overlay.setBlackText(!useDark);
						
						coreMain.setTimeDark(useDark);

						SharedPreferences.Editor editor = coreMain.getEditor();
						editor.putInt("map_type", map_type);
						Util.commit(editor);
					}
					// Called whether or not the type changed, so the core's singleton tracking is
					// released.
					coreMain.endDialog(DIALOG_MAP_TYPE);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					coreMain.endDialog(DIALOG_MAP_TYPE);
				}
			});
			dialog = mapMenu.create();
			break;

		case DIALOG_GM_FAIL:
			AlertDialog.Builder gmsMissing = new AlertDialog.Builder(this);
			gmsMissing.setMessage(String.format(getString(R.string.maps_error), gmFailCode)).setPositiveButton(R.string.maps_error_playstore,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							coreMain.endDialog(DIALOG_GM_FAIL);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW);
							// Opens the Play Store page of Google Play services and finishes the
							// activity if that starts.
							browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
							try {
								startActivity(browserIntent);
								finish();
							} catch (ActivityNotFoundException ex) {
								// With no app able to open the link, code 7 is set, dialog 134 is
								// requested from coreMain, and then this dialog is shown again.
								gmFailCode = 7;
								coreMain.showSingletonDialog(134);
								coreMain.showSingletonDialog(DIALOG_GM_FAIL);
							}
						}
					}).setNeutralButton(R.string.map_none, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							coreMain.endDialog(DIALOG_GM_FAIL);
							SharedPreferences prefs = coreMain.getGlobalPreferences();
							SharedPreferences.Editor editor = prefs.edit();
							// Stores 1 in the global "mapsImpl" preference and tells the core to
							// switch to that maps implementation.
							editor.putInt("mapsImpl", 1);
							Util.commit(editor);
							coreMain.onMapsImplChanged(1);
						}
					}).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							coreMain.endDialog(DIALOG_GM_FAIL);
						}
					});
			dialog = gmsMissing.create();
			break;

		default:
			dialog = coreMain.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		coreMain.onCreateOptionsMenu(menu);

		// Map type selection
		MenuItem miMapMode = menu.add(Menu.NONE, MENU_ID_MAP_MODE, 2, R.string.mapmode_title);
		Util.setShowAsAction(miMapMode, Util.SHOW_AS_ACTION_IF_ROOM);
		miMapMode.setIcon(android.R.drawable.ic_menu_mapmode);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Exceptions from super are stored as a failure code and do not stop coreMain from being
		// notified. onPause, onSaveInstanceState and onStop do the same.
		try {
			super.onDestroy();
		} catch (NullPointerException ex) {
			gmFailCode = 36;
		} catch (IllegalStateException ex) {
			gmFailCode = 38;
		}
		coreMain.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean value = coreMain.onKeyDown(keyCode, event);

		if (!value) {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		coreMain.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = coreMain.onOptionsItemSelected(item);

		if (!value && item != null){
	        switch (item.getItemId()) {
	        case MENU_ID_MAP_MODE:
	        	coreMain.showSingletonDialog(DIALOG_MAP_TYPE);
				value = true;
	            break;
	        }
		}
	        
		if (!value) {
			value = super.onOptionsItemSelected(item);
		}
		return value;
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
		} catch (NoClassDefFoundError e) {
			gmFailCode = 25;
		} catch (StackOverflowError e) {
			gmFailCode = 27;
		} catch (RuntimeException e) {
			gmFailCode = 30;
		}
		coreMain.onPause();
		if (osm != null) {
			// The OsmOverlay is released on pause; onMapReady creates a new one after the map is
			// fetched again.
			osm.recycle();
			osm = null;
		}
		// Lets onMapReady clear an earlier failure once a map arrives after a pause.
		paused = true;
	}

	@Override
	protected void onPostResume() {
		try {
			super.onPostResume();
		} catch (Resources.NotFoundException e) {
			noGoogleMaps(16);
		} catch (NoSuchFieldError e) {
			noGoogleMaps(18);
		} catch (IllegalStateException e) {
			noGoogleMaps(20);
		} catch (NoClassDefFoundError e) {
			noGoogleMaps(21);
		} catch (StackOverflowError e) {
			noGoogleMaps(22);
		} catch (NullPointerException e) {
			noGoogleMaps(26);
		} catch (RuntimeException e) {
			// Among other runtime exceptions only the one with this message prefix is treated as a
			// maps failure (code 29); all others are rethrown.
			String msg = e.getMessage();
			if (msg != null && msg.startsWith("Attempting to create multiple DataRequestDispatchers")) {
				noGoogleMaps(29);
			} else {
				throw e;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the menu until the map is ready.
		if (map == null) {
			return false;
		} else {
			coreMain.onPrepareOptionsMenu(menu);
			return super.onPrepareOptionsMenu(menu);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * The map is fetched again on every resume; it arrives in onMapReady, which never comes without
	 * Google Play services. An earlier failure code is cleared only after a pause with a working
	 * map.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
		} catch (IllegalStateException ex) {
			noGoogleMaps(15);
			return;
		}
		
		// Any result other than SUCCESS ends here with code 13, so getMapAsync is not called.
		if (MapsInitializer.initialize(this) != ConnectionResult.SUCCESS) {
			noGoogleMaps(13);
			return;
		}

		mapView.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		if (paused && gmFailCode != -1) {
			gmFailCode = -1;
			coreMain.getControlOverlay().setEnabled(true);
			findViewById(R.id.status).setVisibility(View.VISIBLE);
		}

		if (!created) {
			map.setMapType(map_type);
			map.moveCamera(CameraUpdateFactory.zoomTo(coreMain.getZoom()));
			created = true;
		}

		// The camera listener is registered on every map delivery.
		map.setOnCameraChangeListener(onCameraChange);

		if (map_type == GoogleMap.MAP_TYPE_NONE) {
			osm = new OsmOverlay(map, MainMaps.this, getResources().getDisplayMetrics().density, mapView.getView());
			if (overlay != null) {
				overlay.setShowMap(true);
			}
		} else if (overlay != null) {
			overlay.setShowMap(false);
		}

		coreMain.getAdditionalOverlay().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent e) {
				boolean value = false;

				// D-pad presses scroll the map by pixels, faster the longer the key is held. For
				// example, RIGHT held for 2500 ms gives 20 px per event, and held for 4000 ms or
				// more gives 50 px.
				if (e.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
					int deltaX = 0;
					int deltaY = 0;
					long deltaTime = e.getEventTime() - e.getDownTime();

					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_DOWN:
						deltaY++;
						break;
					case KeyEvent.KEYCODE_DPAD_UP:
						deltaY--;
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						deltaX--;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						deltaX++;
						break;
					}

					if (deltaTime >= 4000) {
						deltaX *= 50;
						deltaY *= 50;
					} else if (deltaTime >= 2000) {
						deltaX *= 20;
						deltaY *= 20;
					} else if (deltaTime >= 1000) {
						deltaX *= 10;
						deltaY *= 10;
					} else if (deltaTime >= 500) {
						deltaX *= 5;
						deltaY *= 5;
					} else if (deltaTime >= 250) {
						deltaX *= 2;
						deltaY *= 2;
					}

					// The overlay is hidden while scrolling; the camera listener shows it again
					// once the camera change arrives with touch false.
					coreMain.getAdditionalOverlay().setVisibility(View.GONE);

					map.moveCamera(CameraUpdateFactory.scrollBy(deltaX, deltaY));

					value = true;
				}
				return value;
			}
		});

		// The core is resumed here instead of in onResume, so it always sees a ready map.
		coreMain.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		try {
			super.onSaveInstanceState(savedInstanceState);
		} catch (IllegalStateException e) {
			gmFailCode = 31;
		}
		coreMain.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// Each failure type maps to its own code. After a failure, coreMain.onStart is skipped.
		try {
			super.onStart();
		} catch (Resources.NotFoundException e) {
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
	protected void onStop() {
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
		coreMain.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Guarded because coreMain is assigned only partway through onCreate.
		if (coreMain != null) {
			coreMain.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onZoom(boolean zoomin) {
		if (map != null) {
			// Hidden during the animated zoom; the camera listener shows it again when the zoom
			// finishes.
			coreMain.getAdditionalOverlay().setVisibility(View.GONE);
			CameraUpdate up = zoomin ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut();

			map.animateCamera(up);
		}
	}
}
