/*
 * Hosts a scrollable map: an AnimatedMapView sits inside a FrameLayout, and panning moves the
 * frame's scroll offset rather than the map itself. Lifecycle, menu, dialog, key and
 * activity-result callbacks go to a MainCore, or to an ads variant loaded by reflection, which
 * also holds the zoom level, the centered flag and the zoom buttons. Touches pass from the frame's
 * listener to a GestureDetector for scroll, fling and double-tap, and on multitouch devices to a
 * ScaleGestureDetector for pinch zoom. D-pad keys scroll the frame directly. Every zoom change
 * goes through onZoom(int, int, int), which hides the map and hands the new scroll offset to
 * scrollHandler.
 */
package de.syrero.rain.osm;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;

import android.view.ScaleGestureDetector;
import de.syrero.rain.core.util.TouchableLinearLayout;
import de.syrero.mutil.MMath;
import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.IMainCore;
import de.syrero.rain.core.MainCore;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Util;

/**
 * The main activity.
 * 
 */
public class Main extends AppCompatActivity implements IMainCore, RainAConstants {

	/**
	 * The code here reads only the first and last entries, using them as the minimum (3) and
	 * maximum (12) zoom.
	 */
	public static final int[] ZOOMS = new int[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

	/**
	 * Takes the scroll positions that the fling thread sends in arg1/arg2 and applies them on the
	 * thread that built this activity. The views must not be touched from the worker thread.
	 */
	Handler scrollerHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("synthetic-access")
		@Override
		public boolean handleMessage(Message msg) {
			frame.scrollTo(msg.arg1, msg.arg2);
			map.invalidate();
			return true;
		}
	});

	private LinearLayout mapHolder;

	/**
	 * Runs center(false) again from the message queue. center posts here whenever the target pixel
	 * falls outside the map, so the retries go on until the pixel fits or the core reports
	 * centered.
	 */
	private Handler centerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			center(false);
			return true;
		}
	});

	MainCore coreMain;

	AnimatedMapView map;

	GestureDetector gestureDetector;

	ScaleGestureDetector sgd;

	Scroller scroller;

	FrameLayout frame;

	/**
	 * Runs on a worker thread. It polls the Scroller every 10 ms and posts each position at the
	 * front of the queue so it overtakes other pending messages. The loop ends when the fling
	 * finishes or is force-finished, for example by onDown, or when the thread is interrupted.
	 */
	Runnable scrollerR = new Runnable() {
		@SuppressWarnings({ "synthetic-access", "boxing" })
		@Override
		public void run() {
			while (scroller.computeScrollOffset()) {
				scrollerHandler.sendMessageAtFrontOfQueue(scrollerHandler.obtainMessage(0, scroller.getCurrX(), scroller
						.getCurrY()));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	};

	/**
	 * centerX/centerY are map pixels at the old zoom, and each zoom step doubles them. Example:
	 * old zoom 5, new 7 gives scale 4, so focus (100,50) becomes (400,200). With a 480x800 holder
	 * the scroll becomes x=160, and y=-200, which is clamped to 0.
	 */
	private void onZoom(int zoom, int centerX, int centerY) {
		// Stops any running fling first, so its thread cannot later overwrite the new scroll
		// position.
		if (!scroller.isFinished()) scroller.forceFinished(true);

		// The cast drops any fractional part of the stored zoom.
		int oldZoom = (int) coreMain.getZoom();
		double scale = Math.pow(2, zoom - oldZoom);

		centerX = MMath.round(centerX * scale);
		centerY = MMath.round(centerY * scale);

		coreMain.setZoom(zoom);

		if (map != null) {
			// The map stays hidden until scrollHandler has moved to the new offset, so the resized
			// map is not drawn at the stale scroll position.
			map.setVisibility(View.INVISIBLE);
			map.setZoom(zoom);
		}

		centerX = centerX - mapHolder.getWidth() / 2;
		if (centerX < 0) centerX = 0;
		centerY = centerY - mapHolder.getHeight() / 2;
		if (centerY < 0) centerY = 0;

		// The old zoom travels in msg.what so the handler can tell whether the zoom really
		// changed. Posting defers the scroll until after this call returns.
		scrollHandler.sendMessage(scrollHandler.obtainMessage(oldZoom, centerX, centerY));

		checkZoomButtons();

		// Saves the zoom as a float under "zoomF".
		SharedPreferences.Editor editor = coreMain.getEditor();
		editor.putFloat("zoomF", zoom);
		Util.commit(editor);

	}

	/**
	 * Zooming in only happens while zoom is below the last ZOOMS entry, so this path stops at
	 * 12. At 11 it moves to 12; at 12 it stays. Zooming out stops at the first entry, 3.
	 * checkZoomButtons uses the same bounds.
	 */
	private void onZoom(boolean zoomIn, int centerX, int centerY) {
		int zoom = (int) coreMain.getZoom();
		if (zoomIn) {
			if (zoom < ZOOMS[ZOOMS.length - 1]) zoom++;
		} else if (zoom > ZOOMS[0]) zoom--;
		onZoom(zoom, centerX, centerY);
	}

	/**
	 * Scrolls only when the zoom differs from the one in msg.what. A request at a limit, such as
	 * 12 to 12, keeps the current offset and only shows the map again.
	 */
	private Handler scrollHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings({ "synthetic-access", "boxing" })
		@Override
		public boolean handleMessage(Message msg) {
			int centerX = msg.arg1;
			int centerY = msg.arg2;

			if (msg.what != coreMain.getZoom()) {
				frame.scrollTo(centerX, centerY);
				map.invalidate();
			}

			if (map != null) map.setVisibility(View.VISIBLE);
			return true;
		}
	});

	@Override
	public void afterShare() {
		if (map != null) map.setShareMode(false);
	}

	@Override
	public void beforeShare() {
		if (map != null) map.setShareMode(true);
	}

	/**
	 * Does nothing when the core already reports centered or there is no map. toLocation=true uses
	 * the map's own location. Otherwise the core's previous center is preferred, falling back to
	 * the map's location. A longitude outside ±180 or a latitude outside ±85 is replaced by the
	 * country location. A pixel outside the map bounds schedules a retry and returns false.
	 */
	@Override
	public boolean center(boolean toLocation) {
		if (!coreMain.isCentered() && map != null) {
			double[] mapLocation = map.getLocation();
			boolean setCountry = false;

			double[] location = mapLocation;

			if (!toLocation) {
				location = coreMain.getPreviousCenter();
				if (location == null) location = mapLocation;
			}

			double lon = location[0];
			double lat = location[1];

			if (lon < -180 || lon > 180 || lat < -85 || lat > 85) {
				setCountry = true;
				location = Util.getCountryLocation(this);
			}

			int[] result = map.calculatePixelLocation(location);

			int centerX = result[0];
			int centerY = result[1];

			int mapWidth = map.getWidth();
			int mapHeight = map.getHeight();

			if (centerX < 0 || centerX >= mapWidth || centerY < 0 || centerY >= mapHeight) {
				coreMain.setCentered(false);
				centerHandler.sendEmptyMessage(0);
			} else {
				int width = mapHolder.getWidth();
				if (width > mapWidth) width = mapWidth;
				// The target pixel goes to the holder's middle, clamped to [0, mapSize -
				// viewSize]. Example: map 1024 wide, holder 480, pixel 1000 gives 760, which is
				// clamped to 544.
				centerX = centerX - width / 2;
				if (centerX < 0) centerX = 0;
				else if (centerX > mapWidth - width) centerX = mapWidth - width;
				int height = mapHolder.getHeight();
				if (height > mapHeight) height = mapHeight;
				centerY = centerY - height / 2;
				if (centerY < 0) centerY = 0;
				else if (centerY > mapHeight - height) centerY = mapHeight - height;

				frame.scrollTo(centerX, centerY);
				map.invalidate();
				// Counts as centered only if the frame really reached the requested offset and no
				// country fallback was used.
				coreMain.setCentered((!setCountry && frame.getScrollY() == centerY && frame.getScrollX() == centerX));
				return true;
			}
		}
		return false;
	}

	@Override
	public void checkZoomButtons() {
		ImageButton zoomIn = coreMain.getZoomInButton();
		ImageButton zoomOut = coreMain.getZoomOutButton();
		int zoom = (int) coreMain.getZoom();
		zoomIn.setEnabled(zoom < ZOOMS[ZOOMS.length - 1]);
		// Zooming out also needs the map's intrinsic size to exceed the holder in at least one
		// dimension, so it is disabled once the whole map fits.
		zoomOut.setEnabled(zoom > ZOOMS[0]
				&& map != null
				&& (map.getIntrinsicWidth() > mapHolder.getWidth() || map.getIntrinsicHeight() > mapHolder
						.getHeight()));
	}

	@Override
	public CoreMap createMap(double[] location, Handler popup, int maxPreload, int maxEntries, int desiredTileSize,
			float dpi, boolean hills, int density, float alpha, boolean trace, int color, Handler invalidateHandler,
			boolean storageOverride) {
		// Keyboard mode is passed as the inverse of having a touchscreen, and alpha is truncated
		// to int. The frame must already exist because the new view replaces any previous child.
		map = new AnimatedMapView(this, location, popup, maxPreload, maxEntries, desiredTileSize, dpi, hills,
				density, (int) alpha, trace, color, invalidateHandler, !Util.hasTouchscreen(this),
				coreMain.getCopyrightHolder(), (TouchableLinearLayout) coreMain.getMapHolder(), storageOverride);
		frame.removeAllViews();
		frame.addView(map);
		return map;
	}

	/**
	 * The inverse of center. It returns null with no map, or when the offset is (0,0) and the core
	 * is not centered, which is treated as having no position yet. Half the view size is added
	 * back and clamped to mapSize - half. Example: scroll 544, width 480 gives 784, which is the
	 * limit for a 1024 map.
	 */
	@Override
	public double[] getCenter() {
		double[] result = null;
		if (map != null) {
			int centerX = frame.getScrollX();
			int centerY = frame.getScrollY();
			if (centerX != 0 || centerY != 0 || coreMain.isCentered()) {
				int mapWidth = map.getWidth();
				int mapHeight = map.getHeight();
				int width = mapHolder.getWidth();
				if (width > mapWidth) width = mapWidth;
				centerX += width / 2;
				if (centerX < 0) centerX = 0;
				else if (centerX > mapWidth - width / 2) centerX = mapWidth - width / 2;
				int height = mapHolder.getHeight();
				if (height > mapHeight) height = mapHeight;
				centerY += height / 2;
				if (centerY < 0) centerY = 0;
				else if (centerY > mapHeight - height / 2) centerY = mapHeight - height / 2;

				result = map.convertPixelLocation(new int[] { centerX, centerY });
			}
		}
		return result;
	}

	@Override
	public View getMapView() {
		return mapHolder;
	}

	@Override
	public int getMaxZoom() {
		return ZOOMS[ZOOMS.length - 1];
	}

	@Override
	public boolean hasShare() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The core gets the result first. The default handling runs only when the core does not
		// claim it.
		if (!coreMain.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode,
				data);
	}

	@Override
	public void onBackPressed() {
		coreMain.onBackPressed();
		// An IllegalStateException from the default back handling is swallowed after the core has
		// handled the press.
		try {
			super.onBackPressed();
		} catch (IllegalStateException e) {
			// ignored
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// If this throws a NullPointerException, it is tried once more. A second failure
			// propagates.
			super.onCreate(savedInstanceState);
		} catch (NullPointerException e) {
			super.onCreate(savedInstanceState);
		}

		Intent intent = getIntent();
		Window window = getWindow();
		// A "fade" extra switches the window to the fade_in animation.
		if (intent != null && window != null && intent.hasExtra("fade")) {
			window.setWindowAnimations(de.syrero.rain.core.R.style.fade_in);
		}

		int sdk = Util.getSdk();

		// Non-Plus or self-built installs get MainCoreAds through its (AppCompatActivity,
		// IMainCore) constructor. Any reflection failure aborts creation as an
		// IllegalStateException.
		if (!Util.isPlus(this) || Util.isSelfBuild(this)) {
			try {
				coreMain = (MainCore) Class.forName("de.syrero.rain.core.MainCoreAds").getConstructor(
						AppCompatActivity.class, IMainCore.class).newInstance(this, this);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else coreMain = new MainCore(this, this);

		// Must run before getMapHolder, which reads the holder the core sets up.
		coreMain.onCreate(savedInstanceState);

		mapHolder = coreMain.getMapHolder();

		scroller = new Scroller(this);
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Adding the scroll offset turns screen coordinates into map pixels, so the zoom
				// keeps the tapped point in view.
				onZoom(true, frame.getScrollX() + (int) e.getX(), frame.getScrollY() + (int) e.getY());
				return true;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean onDown(MotionEvent e) {
				if (!scroller.isFinished()) scroller.forceFinished(true);
				return true;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

				// The scroll range is [0, mapSize - frameSize], and it collapses to 0 when the map
				// is smaller than the frame.
				int left = 0;
				int right = map.getWidth() - frame.getWidth();
				if (right < 0) right = 0;
				int top = 0;
				int bottom = map.getHeight() - frame.getHeight();
				if (bottom < 0) bottom = 0;

				// The velocities are negated because the scroll offset moves opposite to the
				// finger.
				scroller.fling(frame.getScrollX(), frame.getScrollY(), -(int) velocityX, -(int) velocityY, left, right,
						top, bottom);
				// Each fling starts a new thread. A prior loop ends once the Scroller is
				// force-finished.
				new Thread(scrollerR).start();
				return true;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The rounded distance is added to the current offset and clamped to the same
				// range as a fling.
				int xChange = MMath.round(distanceX);
				int yChange = MMath.round(distanceY);

				int left = 0;
				int right = map.getWidth() - frame.getWidth();
				if (right < 0) right = 0;

				int top = 0;
				int bottom = map.getHeight() - frame.getHeight();
				if (bottom < 0) bottom = 0;

				int newX = xChange + frame.getScrollX();
				if (newX < left) newX = left;
				else if (newX > right) newX = right;
				int newY = frame.getScrollY() + yChange;
				if (newY < top) newY = top;
				else if (newY > bottom) newY = bottom;
				frame.scrollTo(newX, newY);
				map.invalidate();
				return true;
			}
		});

		frame = new FrameLayout(this);
		frame.setOnKeyListener(new View.OnKeyListener() {
			@SuppressWarnings({ "synthetic-access", "boxing" })
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						int xChange = 0;
						int yChange = 0;
						switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_LEFT:
							xChange = -1;
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							xChange = 1;
							break;
						case KeyEvent.KEYCODE_DPAD_UP:
							yChange = -1;
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							yChange = 1;
							break;
						}

						// accelerate the longer the key is held down
						long time = event.getEventTime() - event.getDownTime();
						if (time >= 4000) {
							xChange = xChange * 50;
							yChange = yChange * 50;
						} else if (time >= 2000) {
							xChange = xChange * 20;
							yChange = yChange * 20;
						} else if (time >= 1000) {
							xChange = xChange * 10;
							yChange = yChange * 10;
						} else if (time >= 500) {
							xChange = xChange * 5;
							yChange = yChange * 5;
						} else if (time >= 250) {
							xChange = xChange * 2;
							yChange = yChange * 2;
						}

						// Unlike touch scrolling, this offset is not clamped to the map bounds.
						frame.scrollBy(xChange, yChange);
						map.invalidate();

						handled = true;
					}
				}

				return handled;
			}
		});
		frame.setVerticalFadingEdgeEnabled(false);
		frame.setVerticalScrollBarEnabled(false);
		frame.setFocusable(false);
		frame.setHorizontalFadingEdgeEnabled(false);
		frame.setHorizontalScrollBarEnabled(false);

		frame.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("synthetic-access")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While a pinch is in progress, the overlay is hidden and the GestureDetector is
				// skipped so the pinch does not also pan.
				boolean scaling = sgd != null && sgd.isInProgress();
				boolean result = false;
				if (map != null) {
					result = true;
					View controlOverlay = coreMain.getControlOverlay();
					boolean overlayShown = controlOverlay.getVisibility() == View.VISIBLE;
					// A hidden overlay is shown on ACTION_DOWN, or on any event when there is no
					// scale detector.
					if (!overlayShown
							&& !scaling
							&& (event.getAction() == MotionEvent.ACTION_DOWN || sgd == null))
						controlOverlay.setVisibility(View.VISIBLE);
					else if (overlayShown && !scaling && event.getAction() != MotionEvent.ACTION_UP)
						controlOverlay.setVisibility(View.VISIBLE);
					else if (overlayShown && scaling) controlOverlay.setVisibility(View.GONE);

					// The core sees a touch as ongoing until ACTION_UP or ACTION_CANCEL.
					coreMain.setTouch(!(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL));

					if (!scaling) gestureDetector.onTouchEvent(event);
				}

				// Returns false when there is no map, so the events are not consumed.
				return result;
			}
		});

		// Inserted as the holder's first child, filling it.
		mapHolder.addView(frame, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Needs SDK 5 or later and the multitouch feature. Otherwise sgd stays null, and the touch
		// listener handles that case.
		if (sdk >= 5 && Util.hasSystemFeature(this, "android.hardware.touchscreen.multitouch")) {
			class Detector {
				@SuppressWarnings("synthetic-access")
				ScaleGestureDetector.SimpleOnScaleGestureListener sgl = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

					float beginX;

					float beginY;

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = detector.getScaleFactor();
						map.setPinchScale(scale);
						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						// Records the pinch focus in map pixels. It is reused as the zoom center
						// when the pinch ends.
						beginX = frame.getScrollX() + detector.getFocusX();
						beginY = frame.getScrollY() + detector.getFocusY();
						map.setPinchXY(beginX, beginY);
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
						// The map turns the accumulated pinch scale into a zoom level, which then
						// follows the normal zoom path.
						int newZoom = map.resetPinchScale();
						onZoom(newZoom, (int) beginX, (int) beginY);
					}
				};

				{
					// The instance initializer creates the detector and gives it to the holder,
					// which must be a TouchableLinearLayout.
					sgd = new ScaleGestureDetector(Main.this, sgl);
					((TouchableLinearLayout) mapHolder).setScaleGestureDetector(sgd);
				}
			}

			new Detector();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return coreMain.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The core's result decides whether the menu is shown.
		return coreMain.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		coreMain.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = coreMain.onKeyDown(keyCode, event);
		// The core gets each key first. The default handling runs only when the core returns
		// false.
		if (!result) return super.onKeyDown(keyCode, event);
		else return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		coreMain.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Short-circuits, so the default handling runs only when the core returns false.
		return coreMain.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		coreMain.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The core's return value is ignored here.
		coreMain.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		coreMain.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		coreMain.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		coreMain.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		coreMain.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		coreMain.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onZoom(boolean in) {
		// The zoom buttons zoom around the middle of the visible frame, given in map pixels.
		onZoom(in, frame.getScrollX() + frame.getWidth() / 2, frame.getScrollY() + frame.getHeight() / 2);
	}
}
