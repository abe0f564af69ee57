/*
 * Draws an animated stack of radar tile overlays on a Google map, together with location markers,
 * a compass-driven heading arrow and range circles or sectors. Each layer has its own
 * RainTileProvider that fetches tiles on map worker threads: slot 0 is an optional base map, layer
 * 1 is the newest radar frame, and higher layers are older frames whose times are counted back
 * from lastCalendar, which layer-1 loads set. AnimationThread cycles currentIndex, and showLayer
 * and showLayerVisible hand work from background threads to the main looper through handlers.
 * SupervisorThread refreshes tiles periodically and calls recycle after the view has been hidden
 * long enough; after that, providers return no tiles.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import de.syrero.rain.core.ICore;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.core.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ViewConstructor")
public class RainOverlay implements AppConstants, MapImage {

	/**
	 * Runnable that removes one polygon when run and ignores null. updateCircle posts it 100 ms
	 * late, so the old sector stays on the map until shortly after its replacement has been added.
	 */
	public static class PolygonRemover implements Runnable {
		public Polygon polygon;

		public PolygonRemover(Polygon polygon) {
			this.polygon = polygon;
		}

		@Override
		public void run() {
			if (polygon != null) {
				polygon.remove();
			}
		}
	}

	/**
	 * Background loop that advances the shown frame. It waits frameDelay between frames, waits
	 * animationDelay instead when frame 1 is shown, and waits pauseDelay once when resetFrame is
	 * set. Any interrupt ends the thread and clears animationThread under threadLock; this is how
	 * pause stops it, and it lets startAnimation create a fresh thread.
	 */
	public class AnimationThread extends Thread {

		/**
		 * When true, the first frame that is ready to advance is held an extra pauseDelay; the
		 * flag is cleared after that single use.
		 */
		public boolean resetFrame;

		public AnimationThread(boolean resetFrame) {
			super("RainOverlay$AnimationThread");
			this.resetFrame = resetFrame;
		}

		@Override
		public void run() {
			boolean first = true;
			long delay;

			mainLoop:
			while (true) {
				if (isInterrupted()) {
					break;
				}

				try {
					delay = frameDelay;

					// The first pass skips the sleep, so the first readiness check happens at
					// once.
					if (first) {
						first = false;
						delay = 0;
					} else if (currentIndex == 1) {
						delay = animationDelay;
					}

					Thread.sleep(delay);
				} catch (InterruptedException e) {
					synchronized (threadLock) {
						animationThread = null;
						return;
					}
				}

				// isLayerReady is true while the layer or the one below it is still loading
				while (true) {
					// The frame advances only when neither the current layer nor the layer it
					// steps to has pending tile loads. Otherwise the loop polls every frameDelay,
					// so a slow download holds the animation on the current frame instead of
					// showing a half-loaded one.
					if (!isLayerReady(currentIndex)) {
						if (resetFrame) {
							resetFrame = false;

							try {
								Thread.sleep(pauseDelay);
							} catch (InterruptedException e) {
								synchronized (threadLock) {
									animationThread = null;
									return;
								}
							}
						}

						synchronized (indexLock) {
							previousIndex = currentIndex;

							// Playback runs from higher to lower indices and wraps from 1 back to
							// layerCount; with layerCount 3 and starting at 1, the order is 1, 3,
							// 2, 1. Higher indices are further back in time, so each cycle plays
							// from oldest to newest.
							if (currentIndex == 1) {
								currentIndex = layerCount;
							} else {
								currentIndex--;
							}
						}

						updateTimeLabel(zoomLevel);
						showLayer(currentIndex);

						// Going back to the outer loop gives the newly shown frame its full delay
						// before the next readiness check.
						continue mainLoop;
					}

					try {
						Thread.sleep(frameDelay);
					} catch (InterruptedException e) {
						synchronized (threadLock) {
							animationThread = null;
							return;
						}
					}
				}
			}

			synchronized (threadLock) {
				animationThread = null;
			}
		}

	}

	/**
	 * Tile source for one layer index. getTile runs on map worker threads. loadingCount counts
	 * in-flight requests at the current zoom level, and it feeds both isLayerReady and the
	 * progress messages sent to uiHandler.
	 */
	public class RainTileProvider implements TileProvider {

		public int index = -1;
		public AtomicInteger loadingCount = new AtomicInteger(0);
		/**
		 * Highest zoom fetched from the server: 22 for base layer 0 and 9 for radar layers. Deeper
		 * zooms are cut out of a maxZoom tile and scaled up.
		 */
		public int maxZoom;

		public RainTileProvider(int index) {
			this.index = index;

			if (index == 0) {
				maxZoom = 22;
			} else {
				maxZoom = 9;
			}
		}

		public int getLoadingCountValue() {
			return loadingCount.get();
		}

		public Tile getTileInternal(int x, int y, int zoom, int attempt) {
			// Only requests at zoomLevel count toward loadingCount and progress. setZoom caps
			// zoomLevel at 9, so requests at deeper zooms are never counted.
			boolean visble = zoom == zoomLevel;

			if (map == null) {
				return null;
			}

			// After recycle, every request returns NO_TILE without loading anything.
			synchronized (recycleLock) {
				if (recycled) {
					return TileProvider.NO_TILE;
				}
			}

			if (visble) {
				loadingCount.incrementAndGet();

				sendLoadingProgress(1, attempt);

				// During animation, the layer that follows this one in playback is made visible
				// (its transparency is left as it is), so its tiles start loading before it is
				// shown.
				if (isRunning()) {
					int pre = index <= 1 ? layerCount : index - 1;
					showLayerVisible(pre);
				}
			}

			int originalX = x;
			int originalY = y;
			int originalZoom = zoom;

			double pow = 1;

			// above maxZoom the tile is cut out of the covering tile at maxZoom
			if (zoom > maxZoom) {
				// Example: zoom 11 with maxZoom 9 gives shift 2 and pow 4. Tile x 13 becomes x 3
				// at zoom 9, because the compound division truncates 3.25 to 3.
				int shift = zoom - maxZoom;
				pow = Math.pow(2, shift);
				zoom = maxZoom;
				x /= pow;
				y /= pow;
			}

			// Cache flag passed to the loader. Only layers 0 and 1 may pass true; older frames
			// always pass false.
			boolean cache = cacheValid;

			if (cache && index > 1) {
				cache = false;
			}

			// Number of refresh steps between neighbouring frames at this zoom; zoom 6 gives 6.
			int interval = getIntervalForZoom(zoom);
			String basePath = "";

			URL download = null;
			byte[] tile = null;
			CachedLoader.CachedData result = null;

			try {
				if (index == 0) { //base map

					String url;

					if (indiaMode) {
						url = "https://api.maptiler.com/maps/INDIA_MAP_ID/256/";
					} else {
						url = "https://api.maptiler.com/maps/DEFAULT_MAP_ID/256/";
					}

					basePath = "0";

					// The tile path is zoom/x/y, with retinaSuffix ("@2x" when density is 2 or
					// more) added before the extension.
					url += zoom + "/" + x + "/" + y + retinaSuffix + ".png?key=YOUR_MAPTILER_KEY";

					download = new URL(url);
				} else if (index == 1) { //newest map
					// Radar tiles are grouped into folders of 8 by 8 tiles. For example, x 13 and
					// y 20 at zoom 5 give z5/1_2/13_20.png.
					download = new URL(baseUrl + "z" + zoom + "/" + x / 8 + "_" + y / 8 + "/" +
							x + "_" + y + ".png");
				} else { //past maps
					// Past frames need the newest frame's time. Until a layer-1 load sets
					// lastCalendar, the thread waits on calendarLock in 250 ms steps and can be
					// woken early by the notify in the layer-1 path. An interrupt during the wait
					// undoes the loading count and returns null.
					Calendar tempCal = null;

					synchronized (calendarLock) {
						if (lastCalendar != null) {
							tempCal = (Calendar) lastCalendar.clone();
						}
					}

					while (true) {
						if (tempCal == null) {
							synchronized (calendarLock) {
								try {
									calendarLock.wait(250);
								} catch (InterruptedException e) {
									if (visble) {
										loadingCount.decrementAndGet();

										sendLoadingProgress(-1, attempt);
									}

									return null;
								}

								if (lastCalendar != null) {
									tempCal = (Calendar) lastCalendar.clone();
								}

								continue;
							}
						}

						// Example: refreshMinutes 5, index 3 and interval 2 move the time back 5 ×
						// 2 × 2 = 20 minutes from the newest frame.
						tempCal.add(Calendar.MINUTE, -refreshMinutes * (index - 1) * interval);

						download = new URL(baseUrl + "z" + zoom + "/" + x / 8 + "_" + y / 8 + "/" +
								x + "_" + y + "_" + Utils.getFileDateFormat().format(tempCal
								.getTime()) + ".png");
						break;
					}
				}

				result = getTileCache().getData(download, zoom, index, cache, highDensity);
				cache = false;

				if (index == 1 && result.lastModified != null) {
					// The server time is rounded down to a multiple of refreshMinutes; with
					// refreshMinutes 5, 14:07 becomes 14:05.
					int min = result.lastModified.get(Calendar.MINUTE);

					if (min % refreshMinutes != 0) {
						result.lastModified.add(Calendar.MINUTE,
								-(min % refreshMinutes));
					}

					// Only a later time replaces lastCalendar, so responses that arrive out of
					// order cannot move it back. notify wakes one waiting past-frame request; any
					// others pick up the value on their next 250 ms poll.
					synchronized (calendarLock) {
						if (lastCalendar == null || result.lastModified.after(lastCalendar)) {
							lastCalendar = result.lastModified;
							updateTimeLabel(zoom);
							calendarLock.notify();
						}
					}
				}

				result.lastModified = null;
			} catch (IOException e) {
				// Walks the cause chain looking for an OutOfMemoryError and reports the first one
				// through uiHandler.
				Throwable test = e;

				while (test.getCause() != null) {
					test = test.getCause();

					if (test != null && test instanceof OutOfMemoryError) {
						notifyOutOfMemory();
						break;
					}
				}

				// Every failure raises attempt, which bounds the retry below and is also reported
				// as arg1 of the progress messages.
				attempt++;

				// Transient HTTP errors are logged, and the latest one is stored with the current
				// time under the errorHttpImage preference.
				if (HttpClientUtil.isTransientError(e)) {
					String testError = e.getMessage();

					Log.w("RainAlarm", "x " + x + " y " + y + " z " + index, e);

					StringBuilder buf = new StringBuilder();

					buf.append(new Date().toString());
					buf.append(" ");
					buf.append(testError);

					SharedPreferences prefs = LocationHelper.getPreferences(context, null);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("errorHttpImage", buf.toString());
					edit.apply();

					ErrorReporter.getInstance().logError(e);
				}
			} catch (Exception e) {
				Throwable test = e;

				while ((test = test.getCause()) != null) {
					if (test instanceof OutOfMemoryError) {
						notifyOutOfMemory();
						break;
					}
				}

				Log.w("RainAlarm", "x " + x + " y " + y + " z " + index, e);
				attempt++;

				ErrorReporter.getInstance().logError(e);
			}

			if (result != null) {
				tile = result.data;
			}

			if (tile != null) {
				// Cuts out the square of the maxZoom tile that belongs to the requested tile and
				// scales it back to tileSize. With tileSize 256 and pow 4, the square is 64
				// pixels; originalX 13 with x 3 starts at column (13 − 12) × 64 = 64.
				if (originalZoom > maxZoom) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(tile, 0, tile.length);
					int pixels = (int) (tileSize / pow);
					Bitmap bitmap2 = Bitmap.createBitmap(bitmap, (int) ((originalX - x * pow) *
							pixels), (int) ((originalY - y * pow) * pixels), pixels, pixels);
					bitmap.recycle();
					bitmap = bitmap2;
					bitmap2 = Bitmap.createScaledBitmap(bitmap, tileSize, tileSize,
							false);
					bitmap.recycle();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					bitmap2.compress(Bitmap.CompressFormat.PNG, 100,
							buf);
					tile = buf.toByteArray();
					bitmap2.recycle();
				}
			}

			// Retries at most until attempt reaches 4, the same limit sent as arg2 in
			// sendLoadingProgress. The decrement keeps loadingCount balanced because the retried
			// call increments it again. The retry is passed the original x, y and zoom.
			if (tile == null && attempt < 4) {
				if (visble) {
					loadingCount.decrementAndGet();
				}

				return getTileInternal(originalX, originalY, originalZoom, attempt);
			}

			// Once a load reaches the loader, cache is false here, so cacheValid is cleared and
			// later requests pass false. If the attempt failed before the loader call, cacheValid
			// keeps its value.
			if (cache != cacheValid) {
				cacheValid = cache;
			}

			// Balances the increment at the top for the last call of a retry chain.
			if (visble) {
				loadingCount.decrementAndGet();

				sendLoadingProgress(-1, attempt);
			}

			Tile result2 = null;

			if (tile != null) {
				result2 = new Tile(tileSize, tileSize, tile);
			}

			if (result2 != null) {
				return result2;
			}

			// A load that still fails after its retries produces NO_TILE.
			return TileProvider.NO_TILE;
		}

		public boolean hasPendingLoads() {
			return loadingCount.get() > 0;
		}

		@Override
		public Tile getTile(int x, int y, int zoom) {
			return getTileInternal(x, y, zoom, 0);
		}

	}

	/**
	 * Registers the rotation-vector listener in the background under sensorLock. Any Throwable is
	 * swallowed.
	 */
	public class SensorRegisterTask extends AsyncTaskBase<Object, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Object... params) {
			synchronized (sensorLock) {
				try {
					sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
				} catch (Throwable t) {
					return null;
				}
			}

			return null;
		}

		@Override
		public synchronized void onPostExecute(Void v) {
		}

	}

	/**
	 * Expects params in this order: listener, sensor, then the DelayedCancelTask built for the
	 * same pair, which is how recycle passes them. sensorsDisabled is true only around the
	 * unregister call. When the unregister finishes, the task cancels the watchdog.
	 */
	public class SensorUnregisterTask extends AsyncTaskBase<Object, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Object... params) {
			synchronized (sensorLock) {
				try {
					SensorProvider.sensorsDisabled.set(true);
					sensorManager.unregisterListener((SensorEventListener) params[0], (Sensor) params[1]);
					SensorProvider.sensorsDisabled.set(false);
				} catch (Throwable t) {
					ErrorReporter.getInstance().logError(t);
				}
			}

			((DelayedCancelTask) params[2]).cancel(true);

			return null;
		}

		@Override
		public synchronized void onPostExecute(Void v) {
		}

	}

	/**
	 * Watchdog for SensorUnregisterTask. After 1500 ms it cancels that task and then, in
	 * onPostExecute, unregisters the stored listener from the sensor held in the field named task.
	 */
	public class DelayedCancelTask extends AsyncTaskBase<SensorUnregisterTask, Void, Void> {

		public Sensor task;
		public SensorEventListener listener;

		public DelayedCancelTask(Sensor task, SensorEventListener listener) {
			this.task = task;
			this.listener = listener;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(SensorUnregisterTask... task) {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				return null;
			}

			task[0].cancel(true);

			return null;
		}

		@Override
		public void onPostExecute(Void v) {
			synchronized (sensorLock) {
				try {
					sensorManager.unregisterListener(listener, task);
				} catch (Throwable t) {
					ErrorReporter.getInstance().logError(t);
				}
			}
		}

	}

	/**
	 * Wakes every 2 seconds. It calls refreshTiles once refreshMinutes have passed since the last
	 * refresh. It also counts the checks that find the view null or not shown; the count is never
	 * reset, and on the eleventh such check it posts recycle to showHandler and stops.
	 */
	public class SupervisorThread extends Thread {

		/**
		 * Makes interruption sticky. Thread.sleep clears the thread's own interrupt status when it
		 * throws, but this flag stays set, so isInterrupted keeps returning true.
		 */
		public boolean interruptedFlag = false;

		public SupervisorThread() {
			super("RainOverlay$Supervisor");
		}

		@Override
		public void interrupt() {
			super.interrupt();

			interruptedFlag = true;
		}

		@Override
		public boolean isInterrupted() {
			return interruptedFlag || super.isInterrupted();
		}

		@Override
		public void run() {
			long timer = System.currentTimeMillis();
			int counter = 0;

			while (!isInterrupted()) {
				outOfMemory.set(showSource || DeviceUtil.isTablet(context) && Utils.isNetworkAvailable(context));

				long curr = System.currentTimeMillis();

				if (curr - timer > refreshMinutes * 60000L) {
					refreshTiles();
					timer = curr;
				}

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}

				if (view == null || !view.isShown()) {
					counter++;
				}

				if (counter > 10) {
					showHandler.post(new Runnable() {
						@Override
						public void run() {
							recycle();
						}
					});

					break;
				}
			}
		}

	}

	/**
	 * Single Runnable reused for every text change and posted to uiHandler. setText and run lock
	 * on this object, so if several updates arrive before it runs, the main thread shows only the
	 * latest text.
	 */
	public class TextUpdater implements Runnable {

		public String text;

		public synchronized void setText(String text) {
			this.text = text;
		}

		@Override
		public void run() {
			String text;

			synchronized (this) {
				text = this.text;
			}

			if (infoView != null) {
				infoView.setText(text);
			}
		}

	}

	public Context context;
	public View view;
	public RainTileProvider[] tileProviders;
	public TileOverlay[] overlays;
	/**
	 * Number of radar frames, clamped to 1..13 by the constructor. tileProviders and overlays have
	 * layerCount + 1 slots, with slot 0 reserved for the base map.
	 */
	public int layerCount;
	public int defaultInterval;
	public boolean fixedInterval;
	public int refreshMinutes;
	/**
	 * Shown frame, from 1 (newest) to layerCount (oldest). Writes happen under indexLock; volatile
	 * lets tile threads read it without the lock.
	 */
	public volatile int currentIndex = 1;
	public volatile int previousIndex = 1;
	public Object indexLock = new Object();
	public Object threadLock = new Object();
	public AnimationThread animationThread;
	public float density = 1;
	public Object sensorLock = new Object();
	/**
	 * Float.MAX_VALUE means no heading has been received yet, which keeps the direction icon off
	 * the markers.
	 */
	public float bearing = Float.MAX_VALUE;
	/**
	 * Magnetic declination in degrees at the selected location. The sensor listener subtracts it
	 * from each heading.
	 */
	public float declination;
	public boolean highDensity = false;
	public String retinaSuffix;
	public GoogleMap map;
	public GoogleMap.OnCameraChangeListener cameraListener;
	public GoogleMap.OnMarkerDragListener markerDragListener;
	public Handler uiHandler;
	public Handler listenerHandler;
	public int tileSize;
	public String baseUrl;
	public int overlayType = 1;
	/**
	 * Time of the newest radar frame, rounded down to refreshMinutes. It is null until a layer-1
	 * load succeeds and again after refreshTiles or onRefreshRequested; past-frame requests wait
	 * while it is null.
	 */
	public Calendar lastCalendar;
	public Object calendarLock = new Object();
	public boolean cacheValid;
	public double alphaFactor = 0.81764602661132812500d;
	public float transparency = 0.3f;
	public int[] thresholdA;
	public int[] thresholdB;
	public Circle[] circles;
	public double[][] positions;
	public Polygon[] polygons;
	public float[] radii;
	public boolean showSource;
	public String sourceLabel;
	public String separator;

	public AtomicBoolean outOfMemory = new AtomicBoolean(false);

	/**
	 * These defaults assume 400 ms (1600 and 1000 ms). The main constructor recomputes all three
	 * from its frameDelay argument.
	 */
	public int frameDelay = 400;
	public int animationDelay = frameDelay * 4;
	public int pauseDelay = (int) (frameDelay * 2.5d);

	/**
	 * 0 registers the rotation sensor, 2 makes markers draggable when a drag listener is set, and
	 * 1 never uses the direction icon.
	 */
	public int displayMode = 0;

	public boolean showCircles = true;

	public SensorManager sensorManager;

	public Sensor sensor;

	public SensorEventListener sensorListener;

	public SensorRegisterTask sensorTask = null;

	public boolean indiaMode = false;

	public String copyrightText = "";

	public String lastText = "";

	public TextUpdater textUpdater = new TextUpdater();

	public TextView infoView;

	public int rotation;

	/**
	 * -1 until setZoom runs, and never above 9 after that.
	 */
	public int zoomLevel = -1;

	/**
	 * On each camera change it updates zoom and the time label, forwards the event to the outer
	 * listener, and rebuilds the attribution from the visible bounds, passed as {west, north} and
	 * {east, south}.
	 */
	public GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			setZoom((int) cameraPosition.zoom);

			if (cameraListener != null) {
				cameraListener.onCameraChange(cameraPosition);
			}

			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

			double[] min = new double[]{bounds.southwest.longitude, bounds.northeast.latitude};
			double[] max = new double[]{bounds.northeast.longitude, bounds.southwest.latitude};

			copyrightText = Util.getSource(context, Util.getProviderCopyrights(context, min, max), separator);

			updateInfoText();
		}
	};

	public Object redrawLock = new Object();
	/**
	 * Coalesces heading updates. scheduleRedraw queues at most one message 50 ms ahead, and this
	 * handler rotates the selected marker, switching it to the direction icon the first time. It
	 * does nothing while the temporary position (currentLocation == positions.length) is selected.
	 */
	public Handler redrawHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (currentLocation == positions.length) {
				return true;
			}

			if (markers != null && markers[currentLocation] != null) {
				if (!directionShown) {
					try {
						markers[currentLocation].setAnchor(0.5f, 0.76106196641922f);
						markers[currentLocation].setIcon(BitmapDescriptorFactory.fromResource(darkTheme ? R.drawable.location_direction_black : R.drawable.location_direction_white));
					} catch (IllegalArgumentException e) {
					}

					directionShown = true;
				}

				markers[currentLocation].setRotation(bearing);
			}

			return true;
		}
	});

	public boolean recycled = false;
	public Object recycleLock = new Object();

	/**
	 * showLayer depends on this handler running on the main looper. Its handleMessage calls
	 * showLayer again, and showLayer only draws when it is on the main thread.
	 */
	public Handler showHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showLayer(msg.what);
		}
	};

	public Handler visibleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showLayerVisible(msg.what);
		}
	};

	/**
	 * Clears the map's cached tiles for radar layers only; the base map in slot 0 keeps its tiles.
	 */
	public Handler clearCacheHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			for (int i = 1; i < overlays.length; i++) {
				if (overlays[i] != null) {
					overlays[i].clearTileCache();
				}
			}
		}
	};

	public Thread supervisor = new SupervisorThread();

	public Object cacheLock = new Object();

	public CachedLoader tileCache;

	/**
	 * Index into positions of the selected location. The value positions.length stands for the
	 * temporary marker.
	 */
	public int currentLocation = 0;

	public double[][] locationsCopy = null;

	public boolean directionShown = false;

	public DateFormat timeFormat;

	public int circleAlpha = -1;

	public boolean darkTheme = true;

	public Marker tempMarker = null;

	public Marker[] markers;

	public ICore core;

	/**
	 * Only posts a message whose bundle carries outOfMemory=true, so tile threads can call it.
	 */
	public void notifyOutOfMemory() {
		Message message = uiHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putBoolean("outOfMemory", true);
		message.setData(bundle);
		uiHandler.sendMessage(message);
	}

	/**
	 * Stores the listeners and core on every call, but builds overlays, markers and map listeners
	 * only when a different non-null map arrives. Repeated calls with the same map therefore do
	 * not add duplicate overlays.
	 */
	@Override
	public void attachMap(GoogleMap map, GoogleMap.OnCameraChangeListener listener, GoogleMap.OnMarkerDragListener
			markerListener, ICore core) {
		cameraListener = listener;
		markerDragListener = markerListener;
		this.core = core;

		if (map != null && this.map != map) {
			this.map = map;

			createOverlays(core);

			setZoom((int) map.getCameraPosition().zoom);
		}
	}

	/**
	 * Created lazily under cacheLock, so concurrent tile threads share one loader.
	 */
	public CachedLoader getTileCache() {
		synchronized (cacheLock) {
			if (tileCache == null) {
				tileCache = CachedLoader.getInstance(context);
			}

			return tileCache;
		}
	}

	/**
	 * True when either provider is missing, or when this layer or the next one in playback (layer
	 * − 1, or layerCount for layer 1) has pending loads. AnimationThread keeps waiting while it is
	 * true.
	 */
	public boolean isLayerReady(int layer) {
		if (tileProviders[layer] == null) {
			return true;
		} else if (tileProviders[layer].hasPendingLoads()) {
			return true;
		}

		int lowerLayer = layer == 1 ? layerCount : layer - 1;

		return tileProviders[lowerLayer] == null || tileProviders[lowerLayer].hasPendingLoads();
	}

	public void updateInfoText() {
		String text = (showSource ? sourceLabel : "") + copyrightText;

		if (text.length() >= 2 && !showSource) {
			text = text.substring(separator.length());
		}

		if (suffixText != null) {
			if (text.length() > 0) {
				StringBuilder buf = new StringBuilder(text);
				buf.append(separator);
				buf.append(suffixText);
				text = buf.toString();
			} else {
				text = suffixText;
			}
		}

		if (!lastText.equals(text)) {
			textUpdater.setText(text);
			uiHandler.post(textUpdater);
			lastText = text;
		}
	}

	/**
	 * Sizes the arrays for a single location if setPositions has not run yet, and returns early
	 * when the coordinates are unchanged. Positions are stored as {longitude, latitude}.
	 */
	public void updatePosition(double[] location, int index) {
		if (positions == null) {
			positions = new double[1][];
			locationsCopy = new double[positions.length][2];
			markers = new Marker[positions.length];
			circles = new Circle[positions.length];
			polygons = new Polygon[positions.length];
		}

		double[] oldLocation = positions[index];

		if (oldLocation != null && oldLocation[0] == location[0] && oldLocation[1] == location[1]) {
			return;
		}

		positions[index] = new double[]{location[0], location[1]};
		locationsCopy[index] = GeoMath.latLonToMetersInto(positions[index], locationsCopy[index]);

		// The old declination is kept so the marker rotation can be corrected at once, without
		// waiting for a sensor event. For example, bearing 90 with declination moving from 2 to 3
		// gives 89.
		float earlierDeclination = declination;

		if (index == currentLocation) {
			if (LocationHelper.isValidLocation(positions[index])) {
				GeomagneticField geo = new GeomagneticField((float) positions[index][1], (float)
						positions[index][0], 0f, System.currentTimeMillis());
				declination = geo.getDeclination();
			}
		}

		LatLng latLng = new LatLng(positions[index][1], positions[index][0]);

		if (markers[index] != null) {
			markers[index].setPosition(latLng);

			if (index == currentLocation && sensorListener != null && bearing != Float.MAX_VALUE) {
				float value = bearing;

				if (earlierDeclination != declination) {
					value = value + earlierDeclination - declination;
				}

				markers[index].setRotation(value);
			}
		}

		// An existing circle only needs a new center. A sector polygon is rebuilt, because its
		// vertices depend on the center.
		if (circles[index] != null) {
			circles[index].setCenter(latLng);
		} else if (polygons[index] != null) {
			updateCircle(radii[index], circleAlpha, thresholdA[index], thresholdB[index], index);
		}
	}

	/**
	 * Adds one overlay per radar frame at zIndex layerCount − i, so frame 1 lies on top and older
	 * frames lie below it. Only frame 1 starts visible, at the user transparency; the others start
	 * hidden and fully transparent. The base map, when shown, sits at zIndex 0. It then replaces
	 * all markers, adds missing circles and installs the map listeners. positions must already be
	 * set, which the constructor does before attachMap.
	 */
	public final void createOverlays(ICore core) {
		int i;
		int max = layerCount;

		if (showSource) {
			TileOverlayOptions options = new TileOverlayOptions();
			tileProviders[0] = new RainTileProvider(0);
			options.tileProvider(tileProviders[0]);
			options.fadeIn(false);
			options.zIndex(0);
			options.visible(true);
			options.transparency(0);
			overlays[0] = map.addTileOverlay(options);
		}

		for (i = 0; i < max; i++) {
			TileOverlayOptions options = new TileOverlayOptions();
			tileProviders[i + 1] = new RainTileProvider(i + 1);
			options.tileProvider(tileProviders[i + 1]);
			options.fadeIn(false);
			options.zIndex(max - i);

			if (i == 0) {
				options.visible(true);
				options.transparency(transparency);
			} else {
				options.visible(false);
				options.transparency(1);
			}

			overlays[i + 1] = map.addTileOverlay(options);
		}

		if (markers != null) {
			for (Marker marker : markers) {
				if (marker != null) {
					marker.remove();
				}
			}
		}

		for (i = 0; i < positions.length; i++) {
			double[] location = positions[i];
			MarkerOptions options = new MarkerOptions();

			if (displayMode == 2) {
				if (markerDragListener != null) {
					options.draggable(true);
					options.icon(BitmapDescriptorFactory.fromResource(darkTheme ? R.drawable.tmp_location_black : R.drawable.tmp_location_white));
					map.setOnMarkerDragListener(markerDragListener);
				}
			} else if (displayMode != 1 && bearing != Float.MAX_VALUE && i == currentLocation) {
				options.anchor(0.5f, 0.76106196641922f);
				options.rotation(bearing);
				options.icon(BitmapDescriptorFactory.fromResource(darkTheme ? R.drawable.location_direction_black : R.drawable.location_direction_white));
				directionShown = true;
				options.draggable(false);
			} else {
				options.anchor(0.5f, 0.5f);
				options.icon(BitmapDescriptorFactory.fromResource(darkTheme ? R.drawable.location_black : R.drawable.location_white));
				options.draggable(false);
			}

			options.title(context.getString(R.string.main_my_location));
			options.position(new LatLng(location[1], location[0]));

			markers[i] = map.addMarker(options);
			// The tag is the location index, which the click listener reads back.
			markers[i].setTag(i);

			if (radii != null && radii[i] != 0 && circles != null && circles[i] == null &&
					polygons != null && polygons[i] == null) {
				// Draws the circle or sector only for locations that have a radius and no shape
				// yet.
				updateCircle(radii[i], circleAlpha, thresholdA[i], thresholdB[i], i);
			}
		}

		// Fires the listener once by hand, so zoom, time label and attribution are set before the
		// first camera move.
		cameraChangeListener.onCameraChange(map.getCameraPosition());
		map.setOnCameraChangeListener(cameraChangeListener);

		// A marker click selects its location and, when a core is present, recenters on it.
		// Returning true keeps the map's default marker behaviour from running.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Object tag = marker.getTag();

				if (tag != null) {
					int indexV = (Integer) tag;
					setCurrentLocation(indexV);

					if (core != null) {
						core.removePoi(false);
						core.setLocationIdIndex(indexV);
						core.setCentered(false);

						if (!core.center(true)) {
							core.onSingleTapConfirmed(false);
						}
					}
				}

				return true;
			}
		});
	}

	/**
	 * what is +1 or −1, arg1 is the attempt count, and arg2 is the retry limit 4. maxLoading is
	 * the largest provider count multiplied by the number of layers; for example, 3 radar layers
	 * plus the base map with a peak of 5 loads give 20.
	 */
	public void sendLoadingProgress(int what, int fail) {
		Message message = uiHandler.obtainMessage(what, fail, 4);
		Bundle bundle = new Bundle();
		int currentLoading = 0;

		for (int i = 0; i <= layerCount; i++) {
			if (tileProviders[i] == null) {
				continue;
			}

			int loading = tileProviders[i].getLoadingCountValue();

			if (loading > currentLoading) {
				currentLoading = loading;
			}
		}

		bundle.putInt("maxLoading", (showSource ? layerCount + 1 : layerCount) * currentLoading);
		message.setData(bundle);
		uiHandler.sendMessage(message);
	}

	/**
	 * If lastCalendar is more than 15 minutes away from now, the clock rounded down to 5 minutes
	 * is used instead. One refreshMinutes is subtracted, then refreshMinutes × interval for each
	 * frame back. Example: no lastCalendar, 14:07, refreshMinutes 5 gives 14:00; frame 3 with
	 * interval 2 shows 13:40.
	 */
	public void updateTimeLabel(int zoom) {
		if (listenerHandler != null) {
			int interval = getIntervalForZoom(zoom);
			Calendar time = null;

			synchronized (calendarLock) {
				if (lastCalendar != null) {
					time = (Calendar) lastCalendar.clone();

					Calendar newCal = Calendar.getInstance();

					if (Math.abs(time.getTimeInMillis() - newCal.getTimeInMillis()) > 15 * 60 * 1000) { //more than 15 minutes difference
						newCal.add(Calendar.MINUTE, -(newCal.get(Calendar.MINUTE) % 5));
						time = newCal;
					}

					time.add(Calendar.MINUTE, -refreshMinutes);
				} else {
					time = Calendar.getInstance();
					time.add(Calendar.MINUTE, -(time.get(Calendar.MINUTE) % refreshMinutes) - refreshMinutes);
				}
			}

			time.add(Calendar.MINUTE, -refreshMinutes * interval * (currentIndex - 1));

			String label = timeFormat.format(time.getTime());
			// what carries the zero-based frame and obj the formatted time.
			Message message = listenerHandler.obtainMessage(currentIndex - 1, label);
			listenerHandler.sendMessage(message);
		}
	}

	/**
	 * The check and the send share redrawLock, so two sensor events arriving together queue only
	 * one redraw.
	 */
	public void scheduleRedraw() {
		synchronized (redrawLock) {
			if (!redrawHandler.hasMessages(0)) {
				redrawHandler.sendEmptyMessageDelayed(0, 50);
			}
		}
	}

	/**
	 * Dropping lastCalendar makes past frames wait for a fresh layer-1 time. The cache clear
	 * itself runs on clearCacheHandler's thread.
	 */
	public void refreshTiles() {
		synchronized (calendarLock) {
			lastCalendar = null;
		}

		if (core != null) {
			core.onMapTilesAutoRefreshed();
		}

		clearCacheHandler.sendEmptyMessage(0);
	}

	/**
	 * Single-location shortcut: refreshMinutes 10, one frame, fixed interval 1, no listener
	 * handler, cache off, frameDelay 400 and displayMode 2.
	 */
	public RainOverlay(Context context, double[] location, Handler handler, float density, int rotation, View view,
			int transparency, boolean showSource, TextView infoView, GoogleMap map, boolean showCircles,
			int overlayType) {
		this(context, new double[][]{location}, 0, handler, 10, 1, true, 1, density, rotation, view, transparency,
				null, false, showSource, infoView, map, 400, 2, showCircles, overlayType);
	}

	public RainOverlay(Context context, double[][] locations, int start, Handler handler, int refreshMinutes,
			int layerCount,
			boolean fixedInterval, int defaultInterval, float density, int rotation, View view, int
					transparency, Handler listenerHandler, boolean cacheValid, boolean showSource,
			TextView infoView, GoogleMap map, int frameDelay, int displayMode,
			boolean showCircles, int overlayType) {
		this(context, locations, start, handler, refreshMinutes, layerCount,
				fixedInterval, defaultInterval, density, rotation, view, transparency, listenerHandler,
				cacheValid, showSource, infoView, map, frameDelay, displayMode, showCircles, overlayType,
				(ICore) null);
	}

	/**
	 * The order of steps matters here. positions must be set before attachMap creates markers, and
	 * both arrays must be allocated before attachMap fills them. transparency arrives as a
	 * percentage, and rotation values 0..3 become 0, 90, 180 or 270 degrees; any other value
	 * leaves 0.
	 */
	public RainOverlay(Context context, double[][] locations, int start, Handler handler, int refreshMinutes, int layerCount,
				boolean fixedInterval,
				int defaultInterval, float density, int rotation, View view, int transparency, Handler listenerHandler,
				boolean cacheValid, boolean showSource, TextView infoView, GoogleMap map,
				int frameDelay, int displayMode, boolean showCircles, int overlayType, ICore core) {
		this.indiaMode = LocationHelper.getPreferences(context, null).getBoolean("india", false);

		this.view = view;
		this.context = context;
		this.displayMode = displayMode;
		this.showCircles = showCircles;
		this.infoView = infoView;

		setPositions(locations, start);

		this.uiHandler = handler;
		// 0 becomes 1 and 20 becomes 13.
		this.layerCount = layerCount < 1 ? 1 : (layerCount > 13 ? 13 : layerCount);
		this.defaultInterval = defaultInterval;
		this.fixedInterval = fixedInterval;
		this.refreshMinutes = refreshMinutes;

		this.frameDelay = frameDelay;
		this.animationDelay = frameDelay * 4;
		this.pauseDelay = (int) (frameDelay * 2.5d);

		this.density = density;
		// A density of 2 or more selects 512-pixel tiles, the @2x base map and the high-density
		// radar folders.
		this.highDensity = density >= 2;
		this.retinaSuffix = highDensity ? "@2x" : "";
		this.overlayType = overlayType;

		if (overlayType == 0) {
			this.baseUrl = highDensity ? "https://images.radar-tiles.example/rain/g2hd/" : "https://images.radar-tiles.example/rain/g2/";
		} else {
			this.baseUrl = highDensity ? "https://images.radar-tiles.example/snow/g2hd/" : "https://images.radar-tiles.example/snow/g2/";
		}

		this.tileSize = highDensity ? 512 : 256;
		this.timeFormat = Utils.getTimeFormat(context);
		this.transparency = transparency / 100f;

		if (rotation == 0) {
			this.rotation = 0;
		} else if (rotation == 1) {
			this.rotation = 90;
		} else if (rotation == 2) {
			this.rotation = 180;
		} else if (rotation == 3) {
			this.rotation = 270;
		}

		// The compass is set up only in displayMode 0. The listener is registered on a background
		// task.
		if (displayMode == 0) {
			synchronized (sensorLock) {
				sensorManager = SensorProvider.getSensorManager(context);

				if (sensorManager != null && sensorListener == null) {
					sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

					if (sensor != null) {
						sensorListener = new SensorEventListener() {

							public boolean first = true;

							public float[] values = new float[3];
							public float[] rotationMatrix = new float[9];

							@Override
							public void onSensorChanged(SensorEvent event) {
								if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
									SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
									// Converts the azimuth from getOrientation to degrees in
									// 0..360, adds the screen rotation and subtracts declination;
									// azimuth 100, rotation 90 and declination 3 give 187.
									float value = (float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix,
											values)[0]) + 360) % 360;

									float newBearing = value + RainOverlay.this.rotation - declination;

									// Changes under 1 degree are ignored to limit redraws.
									if (first || Math.abs(newBearing - bearing) >= 1) {
										first = false;
										bearing = newBearing;
										scheduleRedraw();
									}
								}
							}

							@Override
							public void onAccuracyChanged(Sensor sensor, int accuracy) {
							}
						};

						sensorTask = new SensorRegisterTask();
						sensorTask.executeTask();
					}
				}
			}
		}

		this.listenerHandler = listenerHandler;
		this.cacheValid = cacheValid;
		this.showSource = showSource;

		sourceLabel = context.getText(R.string.source_map).toString();
		separator = context.getText(R.string.source_separator).toString();

		supervisor.setPriority(2);
		supervisor.start();

		// Both arrays must exist before attachMap, because createOverlays writes into them.
		tileProviders = new RainTileProvider[this.layerCount + 1];
		overlays = new TileOverlay[this.layerCount + 1];

		attachMap(map, null, null, core);
	}

	/**
	 * Interrupts the animation thread and then shows the current frame again. Because isRunning is
	 * already false, this also hides the other frames when it runs on the main thread.
	 */
	@Override
	public void pause() {
		synchronized (threadLock) {
			if (animationThread != null && animationThread.isAlive()) {
				animationThread.interrupt();
			}
		}

		updateTimeLabel(zoomLevel);

		int index;

		synchronized (indexLock) {
			index = currentIndex;
		}

		showLayer(index);
	}

	/**
	 * At most one animation thread exists. If one is alive, the call returns and its resetFrame
	 * argument is ignored.
	 */
	@Override
	public void startAnimation(boolean resetFrame) {
		synchronized (threadLock) {
			if (animationThread == null || !animationThread.isAlive()) {
				animationThread = new AnimationThread(resetFrame);
				animationThread.start();
			} else {
				return;
			}
		}
	}

	@Override
	public void first() {
		// Index layerCount is the oldest frame; last selects index 1, the newest.
		setIndex(layerCount);
	}

	@Override
	public int index() {
		synchronized (indexLock) {
			return currentIndex - 1;
		}
	}

	@Override
	public void last() {
		setIndex(1);
	}

	@Override
	public void next() {
		int index;

		synchronized (indexLock) {
			index = currentIndex;
		}

		// Moves one frame back in time and wraps from layerCount to 1; previous moves the other
		// way.
		setIndex(index == layerCount ? 1 : (index + 1));
	}

	@Override
	public void previous() {
		int index;

		synchronized (indexLock) {
			index = currentIndex;
		}

		setIndex(index == 1 ? layerCount : (index - 1));
	}

	/**
	 * Out-of-range indices are clamped to 1..layerCount. A call for the frame already shown
	 * returns early without updating the label or the overlays.
	 */
	@Override
	public void setIndex(int index) {
		synchronized (indexLock) {
			if (index == currentIndex) {
				return;
			}

			if (index > layerCount) {
				index = layerCount;
			} else if (index < 1) {
				index = 1;
			}

			previousIndex = currentIndex;
			currentIndex = index;
		}

		updateTimeLabel(zoomLevel);
		showLayer(index);
	}

	@Override
	public void removeTempMarker() {
		if (tempMarker != null) {
			tempMarker.remove();
			tempMarker = null;
		}
	}

	/**
	 * When the temporary location is selected, returns the temporary marker's coordinates as
	 * {longitude, latitude}. If there is no temporary marker, it first switches to locationsIndex
	 * when that is a stored index. The result is always a new array.
	 */
	@Override
	public double[] getPosition(int locationsIndex) {
		if (currentLocation == positions.length) {
			if (tempMarker != null) {
				LatLng pos = tempMarker.getPosition();

				return new double[]{pos.longitude, pos.latitude};
			}

			if (locationsIndex < positions.length) {
				setCurrentLocation(locationsIndex);
			}
		}

		return new double[]{positions[currentLocation][0], positions[currentLocation][1]};
	}

	/**
	 * Off the main thread, it drops queued requests for other frames and queues this one, so only
	 * the latest request is drawn. On the main thread, the chosen frame gets the user transparency
	 * and is made visible. The other frames become fully transparent and are hidden only when no
	 * animation is running, so during playback they stay visible and their tiles keep loading.
	 */
	public void showLayer(final int index) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			for (int i = 1; i < layerCount + 1; i++) {
				if (i != index) {
					showHandler.removeMessages(i);
				}
			}

			showHandler.sendEmptyMessage(index);
			return;
		}

		if (overlays == null) {
			return;
		}

		for (int i = 1; i < layerCount + 1; i++) {
			if (overlays[index] != null) {
				if (i == index) {
					overlays[index].setTransparency(transparency);

					if (!overlays[index].isVisible()) {
						overlays[index].setVisible(true);
					}
				} else {
					overlays[i].setTransparency(1);

					if (!isRunning() && overlays[i].isVisible()) {
						overlays[i].setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Only turns an overlay on and leaves its transparency unchanged; tile providers call it to
	 * preload the next frame. Indices below 1, including the base map, are ignored.
	 */
	public void showLayerVisible(int index) {
		if (index < 1) {
			return;
		}

		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			for (int i = 1; i < layerCount + 1; i++) {
				if (i != index) {
					visibleHandler.removeMessages(i);
				}
			}

			visibleHandler.sendEmptyMessage(index);
			return;
		}

		if (overlays == null) {
			return;
		}

		if (overlays[index] != null && !overlays[index].isVisible()) {
			overlays[index].setVisible(true);
		}
	}

	/**
	 * Recomputes declination for a stored location and swaps icons, so only the selected marker
	 * can carry the direction icon. It then rotates that marker with the bearing corrected by the
	 * change in declination.
	 */
	@Override
	public void setCurrentLocation(int locationIndex) {
		if (locationIndex == currentLocation) {
			return;
		}

		currentLocation = locationIndex;
		float earlierDeclination = declination;

		if (currentLocation < positions.length || tempMarker == null) {
			if (LocationHelper.isValidLocation(positions[currentLocation])) {
				GeomagneticField geo = new GeomagneticField((float) positions[currentLocation][1], (float)
						positions[currentLocation][0], 0f, System.currentTimeMillis());
				declination = geo.getDeclination();
			}
		}

		for (int i = 0; i < positions.length; i++) {
			if (markers[i] != null) {
				if (directionShown && i == locationIndex) {
					markers[i].setIcon(BitmapDescriptorFactory.fromResource(darkTheme ? R.drawable.location_direction_black : R.drawable.location_direction_white));
					markers[i].setAnchor(0.5f, 0.76106196641922f);
				} else {
					markers[i].setIcon(BitmapDescriptorFactory.fromResource(darkTheme ? R.drawable.location_black : R.drawable.location_white));
					markers[i].setAnchor(0.5f, 0.5f);
				}
			}
		}

		if (currentLocation < positions.length || tempMarker == null) {
			if (sensorListener != null) {
				float tempBearing = bearing;

				if (tempBearing != Float.MAX_VALUE) {
					if (earlierDeclination != declination) {
						tempBearing = tempBearing + earlierDeclination - declination;
					}

					if (markers[locationIndex] != null) {
						markers[locationIndex].setRotation(tempBearing);
					}
				}
			}
		}
	}

	@Override
	public boolean isRunning() {
		synchronized (threadLock) {
			// Also false once the thread has been interrupted, even before the thread has
			// finished.
			return animationThread != null && animationThread.isAlive() && !animationThread.isInterrupted();
		}
	}

	@Override
	public void reset() {
		clearCacheHandler.sendEmptyMessage(0);
	}

	/**
	 * pos is {longitude, latitude}. The marker is created once and moved and retitled on later
	 * calls.
	 */
	@Override
	public void showTempMarker(String title, double[] pos) {
		LatLng latLng = new LatLng(pos[1], pos[0]);

		if (tempMarker == null) {
			tempMarker = map.addMarker(new MarkerOptions().position(latLng).title(title).icon(BitmapDescriptorFactory.fromResource(darkTheme ? R.drawable.tmp_location_black : R.drawable.tmp_location_white)));
		} else {
			tempMarker.setPosition(latLng);
			tempMarker.setTitle(title);
		}
	}

	public String suffixText;

	@Override
	public void setSuffixText(String suffixText) {
		this.suffixText = suffixText;
		updateInfoText();
	}

	/**
	 * Like refreshTiles, but also sets cacheValid, so the next layer 0 or 1 load passes the cache
	 * flag once.
	 */
	@Override
	public void onRefreshRequested() {
		synchronized (calendarLock) {
			lastCalendar = null;
		}

		cacheValid = true;

		if (core != null) {
			core.onMapTilesAutoRefreshed();
		}

		clearCacheHandler.sendEmptyMessage(0);
	}

	/**
	 * Teardown that returns at once if it has already run. It removes overlays and shapes, pauses
	 * the animation, unregisters the sensor in the background with a 1500 ms watchdog, and stops
	 * the supervisor. recycled is set in finally, so tile providers stop even if a step throws.
	 */
	@Override
	public void recycle() {
		synchronized (recycleLock) {
			if (recycled) {
				return;
			}
		}

		try {
			if (sensorTask != null && sensorTask.getStatus() != AsyncTask.Status.FINISHED) {
				sensorTask.cancel(true);
			}

			for (TileOverlay overlay : overlays) {
				if (overlay != null) {
					overlay.remove();
				}
			}

			if (markers != null) {
				for (Marker marker : markers) {
					if (marker != null) {
						try {
							marker.remove();
						} catch (IllegalArgumentException e) {
						}
					}
				}
			}

			if (circles != null) {
				for (Circle circle : circles) {
					if (circle != null) {
						try {
							circle.remove();
						} catch (IllegalArgumentException e) {
						}
					}
				}
			}

			if (polygons != null) {
				for (Polygon polygon : polygons) {
					if (polygon != null) {
						try {
							polygon.remove();
						} catch (IllegalArgumentException e) {
						}
					}
				}
			}

			pause();

			synchronized (sensorLock) {
				if (sensorListener != null && sensorManager != null) {
					Sensor task = sensor;
					SensorEventListener listener = sensorListener;

					// The one-element array matches DelayedCancelTask's varargs parameter. Each
					// task can cancel the other, so the unregister is done once by whichever
					// finishes first.
					SensorUnregisterTask[] stask = new SensorUnregisterTask[1];
					stask[0] = new SensorUnregisterTask();
					SensorUnregisterTask cancelTask = stask[0];
					DelayedCancelTask cancel = new DelayedCancelTask(task, listener);
					cancelTask.executeTask(listener, task, cancel);
					cancel.executeTask(stask);
					sensorListener = null;
					sensor = null;
				}
			}

			supervisor.interrupt();
		} finally {
			synchronized (recycleLock) {
				recycled = true;
			}
		}
	}

	@Override
	public int getLayerCount() {
		return layerCount;
	}

	@Override
	public float getDensity() {
		return density;
	}

	/**
	 * The arrays are reallocated, and old map objects removed, only when the number of locations
	 * changes; radii and thresholds reset to zero then. currentLocation is set before the loop, so
	 * updatePosition computes declination for the new selection.
	 */
	@Override
	public void setPositions(double[][] locations, int locationIndex) {
		if (positions == null || positions.length != locations.length) {
			positions = new double[locations.length][];
			locationsCopy = new double[locations.length][2];

			if (markers != null) {
				for (Marker marker : markers) {
					if (marker != null) {
						marker.remove();
					}
				}
			}

			markers = new Marker[locations.length];

			if (circles != null) {
				for (Circle circle : circles) {
					if (circle != null) {
						circle.remove();
					}
				}
			}

			circles = new Circle[locations.length];

			if (polygons != null) {
				for (Polygon polygon : polygons) {
					if (polygon != null) {
						polygon.remove();
					}
				}
			}

			polygons = new Polygon[locations.length];
			radii = new float[locations.length];
			thresholdA = new int[locations.length];
			thresholdB = new int[locations.length];
		}

		currentLocation = locationIndex;

		for (int i = 0; i < locations.length; i++) {
			updatePosition(locations[i], i);
		}
	}

	/**
	 * Frame spacing in refresh steps, wider when zoomed out: 24 at zoom 2 or less, 18 at 3, 12 at
	 * 4, 9 at 5, 6 at 6, 4 at 7, 2 at 8 and 1 from 9 up. A zoom below 1 (including the initial −1)
	 * or fixedInterval uses defaultInterval.
	 */
	public int getIntervalForZoom(int zoom) {
		if (zoom < 1 || fixedInterval) {
			return defaultInterval;
		} else {
			if (zoom <= 2) {
				return 24;
			}
			if (zoom <= 3) {
				return 18;
			} else if (zoom == 4) {
				return 12;
			} else if (zoom == 5) {
				return 9;
			} else if (zoom == 6) {
				return 6;
			} else if (zoom == 7) {
				return 4;
			} else if (zoom == 8) {
				return 2;
			} else if (zoom >= 9) {
				return 1;
			}

			return 0;
		}
	}

	@Override
	public int getCurrentInterval() {
		return getIntervalForZoom(zoomLevel);
	}

	/**
	 * Stores the parameters, then removes the old shape and draws a new one if showCircles is set.
	 * Equal thresholds draw a full circle of radius kilometres; otherwise it draws a pie sector
	 * from thresholdA to thresholdB degrees in 10-degree steps. Both shapes sit above all radar
	 * frames.
	 */
	@Override
	public void updateCircle(float radius, int alpha, int thresholdA, int thresholdB, int locationIndex) {
		this.radii[locationIndex] = radius;
		this.circleAlpha = alpha;
		this.thresholdA[locationIndex] = thresholdA;
		this.thresholdB[locationIndex] = thresholdB;

		if (map != null) {
			if (circles[locationIndex] != null) {
				circles[locationIndex].remove();
			}

			if (polygons[locationIndex] != null) {
				uiHandler.postDelayed(new PolygonRemover(polygons[locationIndex]), 100);
			}

			if (showCircles) {
				if (thresholdA == thresholdB) {
					CircleOptions options = new CircleOptions();
					options.center(new LatLng(positions[locationIndex][1], positions[locationIndex][0]));
					options.radius(radius * 1000);
					options.zIndex((int) (layerCount + 2));
					options.clickable(false);

					if (darkTheme) {
						options.strokeColor(Color.argb(circleAlpha, 0, 0, 0));
					} else {
						options.strokeColor(Color.argb(circleAlpha, 255, 255, 255));
					}

					options.strokeWidth(density * 1.5f);

					circles[locationIndex] = map.addCircle(options);
				} else {
					double[] destination = new double[2];

					// Wraps through north. A 350 and B 20 become 350..380, giving points at 350,
					// 360, 370 and 380.
					if (thresholdA > thresholdB) {
						thresholdB += 360;
					}

					PolygonOptions options = new PolygonOptions();
					options.add(new LatLng(positions[locationIndex][1], positions[locationIndex][0]));

					int step = 10;

					for (int i = thresholdA; i <= thresholdB; i += step) {
						destination = GeoMath.destinationPointInto(
								positions[locationIndex], radius, i, destination);
						options.add(new LatLng(destination[1], destination[0]));
					}

					// Adds the exact end angle when the steps miss it; A 0 and B 25 give 0, 10,
					// 20, then 25.
					if ((thresholdB - thresholdA) % step != 0) {
						destination = GeoMath.destinationPointInto(positions[locationIndex], radius, thresholdB,
								destination);
						options.add(new LatLng(destination[1], destination[0]));
					}

					options.add(new LatLng(positions[locationIndex][1], positions[locationIndex][0]));
					options.zIndex((int) (layerCount + 2));
					options.clickable(false);

					if (darkTheme) {
						options.strokeColor(Color.argb(circleAlpha, 0, 0, 0));
					} else {
						options.strokeColor(Color.argb(circleAlpha, 255, 255, 255));
					}

					options.strokeWidth(density * 1.5f);
					polygons[locationIndex] = map.addPolygon(options);
				}
			}
		}
	}

	/**
	 * The base overlay is created the first time it is shown and only toggled after that.
	 */
	@Override
	public void setSourceShown(boolean showSource) {
		if (this.showSource != showSource) {
			this.showSource = showSource;

			if (showSource) {
				if (overlays[0] == null) {
					TileOverlayOptions options = new TileOverlayOptions();
					tileProviders[0] = new RainTileProvider(0);
					options.tileProvider(tileProviders[0]);
					options.fadeIn(false);
					options.zIndex(0);
					options.visible(true);
					options.transparency(0);
					overlays[0] = map.addTileOverlay(options);
				} else {
					overlays[0].setVisible(true);
				}
			} else {
				if (overlays[0] != null) {
					overlays[0].setVisible(false);
				}
			}

			updateInfoText();
		}
	}

	/**
	 * 9 matches the radar layers' maxZoom.
	 */
	public void setZoom(int zoom) {
		if (zoom > 9) {
			zoom = 9;
		}

		zoomLevel = zoom;

		updateTimeLabel(zoom);
	}

	/**
	 * Recolors circle and polygon strokes and swaps marker icons to the new theme.
	 */
	@Override
	public void setDarkTheme(boolean darkTheme) {
		if (darkTheme != this.darkTheme) {
			this.darkTheme = darkTheme;

			for (int i = 0; i < positions.length; i++) {
				if (circles[i] != null) {
					if (this.darkTheme) {
						circles[i].setStrokeColor(Color.argb(circleAlpha, 0, 0, 0));
					} else {
						circles[i].setStrokeColor(Color.argb(circleAlpha, 255, 255, 255));
					}
				}

				if (polygons[i] != null) {
					if (this.darkTheme) {
						polygons[i].setStrokeColor(Color.argb(circleAlpha, 0, 0, 0));
					} else {
						polygons[i].setStrokeColor(Color.argb(circleAlpha, 255, 255, 255));
					}
				}

				if (markers[i] != null) {
					if (directionShown && i == currentLocation) {
						if (this.darkTheme) {
							markers[i].setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_direction_black));
						} else {
							markers[i].setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_direction_white));
						}

						markers[i].setAnchor(0.5f, 0.76106196641922f);
					} else {
						if (this.darkTheme) {
							markers[i].setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_black));
						} else {
							markers[i].setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_white));
						}

						markers[i].setAnchor(0.5f, 0.5f);
					}
				}
			}
		}
	}

	@Override
	public void setMap(GoogleMap map, GoogleMap.OnCameraChangeListener cameraListener) {
		setMapListeners(map, cameraListener, null);
	}

	/**
	 * With the same map, only the stored listeners change. A new drag listener is applied to the
	 * map only when overlays are built for a different map.
	 */
	@Override
	public void setMapListeners(GoogleMap map, GoogleMap.OnCameraChangeListener cameraListener, GoogleMap.OnMarkerDragListener markerDragListener) {
		attachMap(map, cameraListener, markerDragListener, core);
	}

	/**
	 * Removes the shapes from the map, but the array slots still hold the removed objects.
	 */
	@Override
	public void removePolygon(int index) {
		if (map != null) {
			if (circles[index] != null) {
				circles[index].remove();
			}

			if (polygons[index] != null) {
				polygons[index].remove();
			}
		}
	}

}
