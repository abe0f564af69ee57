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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ViewConstructor")
public class RainOverlay2 implements AppConstants, MapImage {
	/**
	 * Static, so it counts live load threads of every overlay instance: the LoadThread constructor
	 * increments it and the end of run decrements it, and the Supervisor compares it with the
	 * configured thread count.
	 */
	public static final AtomicInteger loadThreadCount = new AtomicInteger(0);
	
	/**
	 * Identifies one cached tile by x, y, zoom (kept in the inherited weight field) and layer
	 * level, all packed into a single long that drives equals, hashCode and ordering.
	 */
	public static class TileKey extends PriorityItem {
		public int level;
		public long key;
		
		public TileKey(int tileX, int tileY, int zoom, int level) {
			super();
			
			this.tileX = tileX;
			this.tileY = tileY;
			this.weight = zoom;
			this.level = level;
			
			// Packs the four values into one number; for zoom 5, x 3, y 7 and level 2 this gives
			// 5*201326592 + 3*98304 + 7*48 + 2 = 1006928210. Levels never exceed 13 here, below
			// the step of 48 that separates y values.
			key = zoom * 0x0C000000 + tileX * 0x00018000 + tileY * 0x00000030 + level;
		
			// The inherited hash field takes the low 32 bits of the packed key.
			hash = (int)key;
		}
		
		@Override
		public int hashCode() {
			// Folds the high and low words of the packed key together, so bits above 31 also
			// affect the hash.
			return (int)(key ^ (key >>> 32));
		}

		@Override
		public boolean equals(final Object o) {
			if (!(o instanceof TileKey)) {
				return false;
			}
			if (o==this) {
				return true;
			}
			// Two keys are equal exactly when their packed values match; objects of other types
			// never equal a TileKey.
			return key == ((TileKey)o).key;
		}
		
		@Override
		public String toString() {
			return tileX+","+tileY+","+weight+","+level;
		}
		
		@Override
		public int compareTo(TileKeyInterface c) {
			if (c instanceof TileKey) {
				// Orders TileKeys by packed value; against other TileKeyInterface types the
				// PriorityItem order applies.
				return (int)(key-((TileKey)c).key);
			} else {
				return super.compareTo(c);
			}
		}
	}
	
	/**
	 * Per-tile load state shared by the tile provider, the load threads and the Recycler, mostly
	 * changed while holding the entry's own monitor. attempts counts failed fetches and stops
	 * reloading at 4. loading marks a request that is queued or in flight, and loaded is set once
	 * the bytes went to the map. needsRefresh asks CachedLoader for a fresh copy on the next
	 * fetch. lastUpdated holds the completion time in milliseconds, or -1 after a reset or retry.
	 */
	public static class TileEntry {
		public CachedLoader.CachedData data;
		
		public int attempts = 0;
		
		public boolean loading = false;
		public boolean loaded = false;
		
		public boolean needsRefresh = false;
		public long lastUpdated = 0L;
		
		public TileKey key;
		
		public TileEntry(TileKey key) {
			this.key = key;
		}
	}
	
	public GoogleMap.OnCameraChangeListener cameraListener;
	public GoogleMap.OnMarkerDragListener markerDragListener;

	public GoogleMap map;
	
	public TextView textView;
	
	public ICore core;
	
	public Context context;
	/**
	 * Newest frame time seen on a layer-1 tile, rounded down to intervalMinutes and guarded by
	 * timeLock. It is null until the first layer-1 load completes and again after a refresh, and
	 * while it is null the timestamped layers wait.
	 */
	public Calendar dataTime;
	public int zoomLevel = -1;
	/**
	 * Frame shown on the map, from 1 (newest) to maxIndex (oldest); written under indexLock.
	 */
	public volatile int currentIndex = 1;
	public volatile int previousIndex = 1;
	public Object indexLock = new Object();
	public Object animationLock = new Object();
	public AnimationThread animationThread;
	
	public int maxIndex; //max 13, has to be >= 1
	public int tileSize;
	public int defaultZoom;
	public int intervalMinutes;
	public boolean fixedZoom;

	public Handler handler, timeHandler;
	public CachedLoader themeProvider;
	/**
	 * Index 0 holds the base source layer and indices 1 to maxIndex the radar frames; slot 0 stays
	 * null until showSource is on.
	 */
	public RainTileProvider[] tileProviders;
	public TileOverlay[] tileOverlays;
	
	/**
	 * One map per level, indexed like tileOverlays. Each map is its own lock, and entries are
	 * removed as soon as the map has received their tile.
	 */
	public HashMap<TileKeyInterface, TileEntry>[] tileCaches;
	
	/**
	 * Requests waiting for a load thread, taken from the front. Its monitor also guards
	 * isDisposing and isRecycled and is used to wake idle load threads.
	 */
	public ArrayList<LoadRequest> loadQueue = new ArrayList<LoadRequest>(16);
	public ArrayList<LoadThread> loadThreads = new ArrayList<LoadThread>(6);
	
	/**
	 * heading is the compass azimuth in degrees after display rotation and declination.
	 * Float.MAX_VALUE means no sensor reading has arrived yet, and then markers are not rotated.
	 */
	public float density = 1.0f, heading = Float.MAX_VALUE;
	public Object sensorLock = new Object();
	public SensorManager sensorManager;
	public SensorEventListener rotationListener;
	public Sensor rotationSensor;
	public SensorStartTask sensorTask = null;
	
	/**
	 * 0 selects the rain tile path for baseUrl, any other value the snow path.
	 */
	public int layerType = 1;
	public boolean showSource, highRes = false;
	public boolean showTimes;
	public Object timeLock = new Object();
	public String highResSuffix, baseUrl;
	public DateFormat timeFormat;
	/**
	 * Magnetic declination in degrees at the selected location. It is subtracted from the raw
	 * azimuth and recomputed when the selected location or its coordinates change.
	 */
	public float declination;
	
	/**
	 * Degrees by which the display is turned, added to the sensor azimuth.
	 */
	public int rotationAngle;
	public float tileTransparency = 0.3f;
	
	public double scaleConstant = 0.8176460266113281;
	
	public AtomicBoolean showSource2 = new AtomicBoolean(false);
	
	/**
	 * Defaults only; the full constructor derives all three from animationDelay, so 400 gives 400,
	 * 1600 and 1000 milliseconds.
	 */
	public int frameDelay = 400, holdDelay = 400 * 4, resumeDelay = (int)(400 * 2.5);
	public int markerMode = 0;
	
	public String sourceText, separatorText;
	
	public boolean showCircles = true, useAltSource = false;

	/**
	 * Per-location accuracy parameters are remembered so setupOverlays and setLocation can draw
	 * the shapes again; strokeAlpha is one value shared by all locations.
	 */
	public float[] radii;
	public int[] startAngles, endAngles;
	public int strokeAlpha = -1;

	public View view;

	public RainOverlay2(Context context, double[] location, Handler handler, float density, int rotation,
					   View view, int areaOpacity, boolean showSource, TextView textView, GoogleMap map,
					   boolean showCircles, int layerTypeValue) {
		// Single-location variant with a ten-minute interval, one frame, fixed zoom 1, no time
		// handler, a 400 ms delay and marker mode 2, which skips the compass.
		this(context, new double[][] {location}, 0, handler, 10, 1, true, 1, density, rotation,
				view, areaOpacity, null, false, showSource, textView, map, 400, 2, showCircles, layerTypeValue);
	}

	public RainOverlay2(Context context, double[][] locations, int selected, Handler handler, int intervalMinutes,
					   int maxIndex, boolean fixedZoom, int defaultZoom, float density, int rotation, View view,
					   int areaOpacity, Handler timeHandler, boolean showTimes, boolean showSource, TextView textView,
					   GoogleMap map, int animationDelay, int markerMode, boolean showCircles, int layerTypeValue) {
		// Passes a null core, so no core callbacks happen until a later attach supplies one.
		this(context, locations, selected, handler, intervalMinutes, maxIndex, fixedZoom, defaultZoom, density,
				rotation, view, areaOpacity, timeHandler, showTimes, showSource, textView, map, animationDelay,
				markerMode, showCircles, layerTypeValue, null);
	}

	public RainOverlay2(Context context, double[][] locations, int selected, Handler handler, int intervalMinutes,
					   int maxIndex, boolean fixedZoom, int defaultZoom, float density, int rotation,
					   View view, int areaOpacity, Handler timeHandler, boolean showTimes, boolean showSource,
					   TextView textView, GoogleMap map, int animationDelay, int markerMode, boolean showCircles,
					   int layerTypeValue, ICore core) {
		// Preference flag read once; load threads use it to choose between two base-map tile
		// sources for layer 0.
		useAltSource = LocationHelper.getPreferences(context, null).getBoolean("india", false);
		
		this.view = view;
		this.context = context;
		this.markerMode = markerMode;
		this.showCircles = showCircles;
		this.textView = textView;
		
		// Runs before the map is attached, so no markers exist yet and setLocation only fills the
		// coordinate arrays and the declination.
		setLocations(locations, selected);
		
		this.handler = handler;
		
		// Clamps to 1..13, so 0 becomes 1 and 20 becomes 13; the cache and overlay arrays are
		// sized maxIndex+1 from this value.
		this.maxIndex = maxIndex < 1 ? 1 : (maxIndex > 13 ? 13 : maxIndex);
		
		this.defaultZoom = defaultZoom;
		this.fixedZoom = fixedZoom;
		this.intervalMinutes = intervalMinutes;
		
		frameDelay = animationDelay;
		holdDelay = animationDelay * 4;
		resumeDelay = (int)(animationDelay * 2.5);
		
		tileCaches = new HashMap[this.maxIndex+1];
		
		for(int i=0; i<=this.maxIndex; i++) {
			tileCaches[i] = new HashMap<TileKeyInterface, TileEntry>();
		}
		
		this.density = density;
		
		// Screens with density 2 or more use 512-pixel tiles, the @2x suffix for base tiles and
		// the hd radar path.
		this.highRes = density >= 2.0f;
		
		this.highResSuffix = highRes ? "@2x" : "";
		
		this.layerType = layerTypeValue;
		
		if (layerType == 0) {
			this.baseUrl = highRes ? "https://images.radar-tiles.example/rain/g2hd/" : "https://images.radar-tiles.example/rain/g2/";
		} else {
			this.baseUrl = highRes ? "https://images.radar-tiles.example/snow/g2hd/" : "https://images.radar-tiles.example/snow/g2/";
		}
		
		this.tileSize = highRes ? 512 : 256;
		
		this.timeFormat = Utils.getTimeFormat(context);
		
		// Used directly as overlay transparency, so areaOpacity 30 gives 0.3.
		tileTransparency = areaOpacity / 100.0f;

        // Rotation codes 0 to 3 become 0, 90, 180 and 270 degrees; any other value leaves
        // rotationAngle at 0.
        if (rotation == 0) {
            rotationAngle = 0;
        } else if (rotation == 1) {
            rotationAngle = 90;
        } else if (rotation == 2) {
            rotationAngle = 180;
        } else if (rotation == 3) {
            rotationAngle = 270;
        }
		
		// the compass is only used in the normal marker mode
		if (this.markerMode == 0) {
			// Sensor fields are only touched under sensorLock here, which the start, stop and
			// release tasks also take.
			synchronized (sensorLock) {
				sensorManager = SensorProvider.getSensorManager(context);

                if (sensorManager != null) {
                    if (rotationListener == null) {
                        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

                        if (rotationSensor != null) {
                            rotationListener = new SensorEventListener() {
                                float[] orientation = new float[3], R = new float[9];
                                boolean init = true;

                                @Override
                                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                                }

                                @Override
                                public void onSensorChanged(SensorEvent event) {
                                    if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                                        SensorManager.getRotationMatrixFromVector(R, event.values);

                                        // getOrientation yields the azimuth in radians from -pi to
                                        // pi; adding 360 after conversion and taking the remainder
                                        // maps it to 0..360, so -90 becomes 270.
                                        float az = (float) (Math.toDegrees(SensorManager.getOrientation(R, orientation)[0]) + 360.0) % 360.0f;

                                        // Turns the azimuth by the display rotation and removes
                                        // declination; the sum is not wrapped again, so it can lie
                                        // outside 0..360.
                                        az = az + rotationAngle - declination;

                                        float diff = Math.abs(az - heading);

                                        // Marker updates are throttled to changes of at least one
                                        // degree, apart from the first reading.
                                        if (init || diff >= 1.0f) {
                                            init = false;

                                            heading = az;

                                            scheduleMarkerUpdate();
                                        }
                                    }
                                }
                            };

                            // Registration runs in SensorStartTask's background method instead of
                            // on the constructing thread.
                            sensorTask = new SensorStartTask();

                            sensorTask.launch();
                        }
                    }
                }
			}
		}
		
		this.timeHandler = timeHandler;
		
		this.showTimes = showTimes;
		
		this.showSource = showSource;
		
		this.sourceText = context.getText(StringRes.source_map).toString();
		this.separatorText = context.getText(StringRes.source_separator).toString();
		
		// Four threads start here. The first two are high when showSource is set, and a high
		// thread only takes a request when the head of the queue is for layer 0.
		LoadThread lt = new LoadThread(0, showSource);
		
		loadThreads.add(lt);
		
		lt.start();
		
		lt = new LoadThread(1, showSource);
		
		loadThreads.add(lt);
		
		lt.start();
		
		lt = new LoadThread(2, false);
		
		loadThreads.add(lt);
		
		lt.start();
		
		lt = new LoadThread(3, false);
		
		loadThreads.add(lt);
		
		lt.start();
		
		// Field initializers created supervisor and recycler before this body ran, so both exist
		// to be started here.
		supervisor.setPriority(Thread.MIN_PRIORITY+1);
		
		supervisor.start();
		
		recycler.start();
		
		tileOverlays = new TileOverlay[this.maxIndex+1];
		tileProviders = new RainTileProvider[this.maxIndex+1];
		
		// attach stores the null listeners and core and, for a non-null map, builds overlays and
		// markers and sets the zoom.
		this.attach(map, null, null, core);
	}

	public static TileEntry getOrCreateTileStatic(RainOverlay2 overlay, TileKey key) {
		return overlay.getOrCreateTile(key);
	}

	public static TileEntry removeTileStatic(RainOverlay2 overlay, TileKey key) {
		return overlay.removeTile(key);
	}
	
	/**
	 * Looks up without creating; a level out of range gives null instead of an exception.
	 */
	public TileEntry getTile2(TileKey key) {
		if (key.level>=0 && key.level<tileCaches.length) {
			synchronized(tileCaches[key.level]) {
				return tileCaches[key.level].get(key);
			}
		}
		
		return null;
	}
	
	/**
	 * Creates and stores the entry inside the level lock, so two threads asking for the same key
	 * share one entry.
	 */
	public final TileEntry getOrCreateTile(TileKey key) {
		if (key.level<0 || key.level>=tileCaches.length) {
			return null;
		}
		
		TileEntry te;
		
		synchronized(tileCaches[key.level]) {
			te = tileCaches[key.level].get(key);
			
			if (te==null) {
				te = new TileEntry(key);
				
				tileCaches[key.level].put(key, te);
			}
		}
		
		return te;
	}
	
	/**
	 * No range check here, so key.level must lie between 0 and maxIndex.
	 */
	public final TileEntry removeTile(TileKey key) {
		synchronized(tileCaches[key.level]) {
			return tileCaches[key.level].remove(key);
		}
	}
	
	// minutes multiplier between two animation frames for the given map zoom
	public int getZoomForLevel(int level) {
		// fixedZoom and zooms of 0 or below return defaultZoom. With intervalMinutes 5 at zoom 6
		// the step is 6, so neighbouring frames are 30 minutes apart.
		if (level>=1 && !fixedZoom) {
			if (level<=2) {
				return 24;
			} else if (level<=3) {
				return 18;
			} else if (level==4) {
				return 12;
			} else if (level==5) {
				return 9;
			} else if (level==6) {
				return 6;
			} else if (level==7) {
				return 4;
			} else if (level==8) {
				return 2;
			} else if (level>=9) {
				return 1;
			}
			
			return 0;
		}
		
		return defaultZoom;
	}
	
	/**
	 * Fetched lazily under themeLock and kept in themeProvider, so every load thread of this
	 * overlay uses the same loader.
	 */
	public CachedLoader getCache() {
		CachedLoader provider;
		
		synchronized(themeLock) {
			provider = themeProvider;
			
			if (provider == null) {
				provider = CachedLoader.getInstance(context);
				
				themeProvider = provider;
			}
		}

		return provider;
	}
	
	/**
	 * Created with the looper of the thread that builds the overlay; showIndex posts here when it
	 * is called from another thread.
	 */
	public Handler repaintHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showIndex(msg.what);
		}
	};
	
	public void showIndex(int index) {
		// Off the main thread, pending messages for other frames are dropped so only the latest
		// requested index is shown, and the call is repeated on repaintHandler.
		if (Looper.getMainLooper().getThread()!=Thread.currentThread()) {
			for(int i=1; i<maxIndex+1; i++) {
				if (i!=index) {
					repaintHandler.removeMessages(i);
				}
			}
			
			repaintHandler.sendEmptyMessage(index);
			
			return;
		}
		
		if (tileOverlays!=null) {
			for(int i=1; i<maxIndex+1; i++) {
				// When the target overlay is missing, every iteration is skipped and nothing
				// changes.
				if (tileOverlays[index]==null) {					
					continue;
				}
				
				if (i==index) {
					tileOverlays[index].setTransparency(tileTransparency);

					if (!tileOverlays[index].isVisible()) {
						tileOverlays[index].setVisible(true);
					}
				} else {
					// Other frames become fully transparent; they are hidden only when no
					// animation runs, so during playback they stay visible but transparent.
					tileOverlays[i].setTransparency(1.0f);
					
					if (!isRunning() && tileOverlays[i].isVisible()) {
						tileOverlays[i].setVisible(false);
					}
				}
			}
		}
	}

	// true while tiles of this or the previous level are still loading
	public boolean isLevelReady(int level) {
		RainTileProvider tileProvider = tileProviders[level];
		
		// The animation advances only when this returns false: the provider has pending requests
		// and every entry of this level and of level-1 is loaded and not loading. A missing
		// provider or a zero pending count returns true.
		if (tileProvider!=null && tileProvider.hasPending()) {
			synchronized(tileCaches[level]) {
				for (TileEntry entry : tileCaches[level].values()) {
					if (entry.loading || !entry.loaded) {
						return true;
					}
				}
			}
			
			// Playback counts down, so level-1 is the frame shown next; with maxIndex 5, level 1
			// wraps to check level 5.
			int previous = level==1 ? maxIndex : level-1;
			
			synchronized(tileCaches[previous]) {
				for (TileEntry entry : tileCaches[previous].values()) {
					if (entry.loading || !entry.loaded) {
						return true;
					}
				}
				
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Queues a load unless one is already pending or the entry has failed four times. It returns
	 * whether the entry is now loading with attempts left, so a call for an entry that is already
	 * loading returns true without queuing twice.
	 */
	public boolean enqueueLoad(TileEntry entry, int x, int y, int layer, int zoom) {
		if (!entry.loading && entry.attempts<4) {
			// Flags are set before the request becomes visible to load threads, so the thread that
			// takes it finds the entry marked loading.
			entry.loading = true;
			entry.loaded = false;
			
			synchronized(loadQueue) {
				// Once recycle has begun, no work is queued and the flag is rolled back.
				if (isDisposing) {
					entry.loading = false;
					return false;
				}
				
				loadQueue.add(new LoadRequest(x, y, layer, zoom));
				
				loadQueue.notifyAll();
			}
			
			// Adds one to the loading count reported through handler; the paths that drop or
			// finish the request subtract it again.
			updateLoadingCount(1, 0);
		}
		
		return entry.loading && entry.attempts<4;
	}
	
	public String dateText = "";
	public String extraText;
	public String lastText = "";
	public TextUpdater textUpdater = new TextUpdater();
	
	/**
	 * Carries the label text from whichever thread composed it to the handler's thread; setText
	 * and run both lock the updater, so run sees the text written last.
	 */
	public class TextUpdater implements Runnable {
		public String text;
		
		public synchronized void setText(String text) {
			this.text = text;
		}
		
		@Override
		public void run() {
			String myText;
			
			synchronized(this) {
				myText = this.text;
			}
			
			if (RainOverlay2.this.textView!=null) {
				RainOverlay2.this.textView.setText(myText);
			}
		}
	}
	
	public void updateText() {
		String text = "";
		
		if (showSource) {
			text += sourceText;
		}
		
		text += dateText;
		
		// With the source label off, the first separatorText.length() characters are cut, so a
		// three-character separator drops three leading characters; texts shorter than two
		// characters stay as they are.
		if (text.length()>=2 && !showSource) {
			text = text.substring(separatorText.length());
		}
		
		if (extraText!=null) {
			if (text.length()>0) {
				text += separatorText + extraText;
			} else {
				text = extraText;
			}
		}
		
		if (!lastText.equals(text)) {
			textUpdater.setText(text);
			
			handler.post(textUpdater);
		
			lastText = text;
		}
	}

	@Override
	public void setExtraText(String text) {
		this.extraText = text;
		
		updateText();
	}
	
	@Override
	public void last() {
		// Index 1 is the newest frame and maxIndex the oldest, because updateCalendar moves back
		// by (index - 1) steps.
		setIndex(1);
	}
	
	@Override
	public void first() {
		setIndex(maxIndex);
	}
	
	public Handler tileVisibilityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showTileOverlay(msg.what);
		}
	};
	
	/**
	 * Clearing the map's tile caches for frames 1..maxIndex makes the map call getTile again; the
	 * source overlay at index 0 keeps its cache.
	 */
	public Handler cacheClearHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			for(int i=1; i<tileOverlays.length; i++) {
				if (tileOverlays[i]!=null) {
					tileOverlays[i].clearTileCache();
				}
			}
		}
	};
	
	/**
	 * Only makes the requested frame visible and never hides another. Indices below 1 are ignored,
	 * and calls from other threads are forwarded as in showIndex.
	 */
	public void showTileOverlay(int index) {
		if (index>=1) {
			if (Looper.getMainLooper().getThread()!=Thread.currentThread()) {
				for(int i=1; i<maxIndex+1; i++) {
					if (i!=index) {
						tileVisibilityHandler.removeMessages(i);
					}
				}
				
				tileVisibilityHandler.sendEmptyMessage(index);
				
				return;
			}
			
			if (tileOverlays!=null) {
				for(int i=1; i<maxIndex+1; i++) {
					if (tileOverlays[index]!=null && i==index && !tileOverlays[index].isVisible()) {
						tileOverlays[index].setVisible(true);
					}
				}
			}
		}
	}
	
	/**
	 * Forgets dataTime, empties the queue with a matching count change and marks every entry
	 * unloaded. It then clears the map's tile caches so the tiles are requested again.
	 */
	public void autoRefreshTiles() {
		int queueLength;
		
		synchronized(timeLock) {
			// Without dataTime, the timestamped layers wait until a layer-1 tile sets it again.
			dataTime = null;
		}
		
		if (core != null) {
			core.onMapTilesAutoRefreshed();
		}
		
		synchronized(loadQueue) {
			queueLength = loadQueue.size();
			
			loadQueue.clear();
		}
		
		updateLoadingCount(-queueLength, 0);
		
		for(int level=0; level<=maxIndex; level++) {
			synchronized(tileCaches[level]) {
				for (TileEntry entry : tileCaches[level].values()) {
					synchronized (entry) {
						entry.loading = false;
						entry.loaded = false;
					}
				}
			}
		}
		
		cacheClearHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Works like autoRefreshTiles, except that level-1 entries get needsRefresh, so their next
	 * fetch asks CachedLoader for a fresh copy.
	 */
	@Override
	public void refreshTiles() {
		int queueLength;
		
		synchronized(timeLock) {
			dataTime = null;
		}
		
		if (core != null) {
			core.onMapTilesAutoRefreshed();
		}
		
		synchronized(loadQueue) {
			queueLength = loadQueue.size();
			
			loadQueue.clear();
		}
		
		updateLoadingCount(-queueLength, 0);
		
		for(int level=0; level<=maxIndex; level++) {
			synchronized(tileCaches[level]) {
				for (TileEntry entry : tileCaches[level].values()) {
					synchronized (entry) {
						entry.loading = false;
						entry.loaded = false;

						if (level == 1) {
							entry.needsRefresh = true;
						}
					}
				}
			}
		}
		
		cacheClearHandler.sendEmptyMessage(0);
	}

	@Override
	public int getTimeStep() {
		return getZoomForLevel(zoomLevel);
	}
	
	/**
	 * Evicts the tile entries whose keys getTile placed on pendingTiles and cancels any request
	 * still queued for them.
	 */
	public class Recycler extends Thread {
		public boolean stopped = false;
		
		public Recycler() {
			super("RainOverlay$Recycler");

			setPriority(getThreadGroup().getMaxPriority());
		}
		
		/**
		 * Also sets stopped, so isInterrupted stays true after a wait or sleep has consumed the
		 * interrupt status; LoadThread and Supervisor do the same.
		 */
		@Override
		public void interrupt() {
			super.interrupt();
			
			stopped = true;
		}
		
		@Override
		public boolean isInterrupted() {
			return stopped || super.isInterrupted();
		}
		
		@Override
		public void run() {
			try {
				while(!isInterrupted()) {
					TileKey key;

					synchronized (pendingTiles) {
						// Blocks until getTile adds a key; keys are handled in arrival order.
						while (pendingTiles.size() == 0) {
							pendingTiles.wait();
						}

						key = pendingTiles.remove(0);
					}

					// A null result means the entry was already removed, for example by getTile
					// after serving it, and nothing more is done.
					TileEntry entry = removeTileStatic(RainOverlay2.this, key);

					if (entry != null) {
						synchronized (entry) {
							if (entry.loading) {
								boolean existed;

								synchronized (loadQueue) {
									// LoadRequest equality compares all four fields, with
									// key.weight as the zoom, so this finds the request that
									// enqueueLoad created; the loading count drops only if the
									// request was still queued.
									existed = loadQueue.remove(new LoadRequest(key.tileX, key.tileY, key.level, key.weight));
								}

								if (existed) {
									updateLoadingCount(-1, 0);
								}

								entry.loading = false;
							}

							// Data is dropped even if a load thread still works on the entry. That
							// thread then finds the entry gone or no longer loading, discards its
							// result and subtracts the count itself.
							entry.loaded = false;
							entry.data = null;
						}
					}
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}
	}
	
	public class LoadThread extends Thread {
		public boolean stopped = false;
		public boolean high;
		
		/**
		 * Priority follows the device performance level: level 1 gives 5, level 2 gives 4 for high
		 * threads and 3 otherwise, and other levels give 3 and 2.
		 */
		public LoadThread(int id, boolean high) {
			super("RainOverlay$LoadThread"+id);
			
			this.high = high;
			
			int priority = DeviceUtil.getPerformanceLevel();
			
			if (priority==1) {
				setPriority(5);
			} else if (priority==2 && high) {
				setPriority(4);
			} else if (priority==2) {
				setPriority(3);
			} else if (high) {
				setPriority(3);
			} else {
				setPriority(2);
			}
		
			loadThreadCount.incrementAndGet();
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
			
			stopped = true;
		}
		
		@Override
		public boolean isInterrupted() {
			return stopped || super.isInterrupted();
		}
		
		@Override
		public void run() {
			LoadRequest request;
			TileEntry entry;
			int retryCount;
			boolean needsRefresh;
			
			CachedLoader.CachedData tileResult;
			
			try {
				CachedLoader loadCache = getCache();
				
				DateFormat df = Utils.getFileDateFormat();
				
				while(!isInterrupted()) {
					synchronized(loadQueue) {
						try {
							while (true) {
								// high priority threads only take requests for the source layer
								if (loadQueue.size()!=0 && (!high || loadQueue.get(0).layer == 0)) {
									request = loadQueue.remove(0);
									
									break;
								}
								
								try {
									// Waits at most two seconds, so a recycled overlay is noticed
									// even without a notify.
									loadQueue.wait(2000L);
								} catch (InterruptedException e) {
									return;
								}
								
								if (isRecycled) {
									return;
								}
							}
						} finally {
							// Wakes the other waiting threads on every exit, so a request that a
							// high thread skipped is picked up by a normal one.
							loadQueue.notifyAll();
						}
					}
					
					entry = getTile2(new TileKey(request.tileX, request.tileY, request.zoom, request.layer));
					
					// The entry was evicted while queued, so the request is dropped and its count
					// subtracted.
					if (entry==null) {
						updateLoadingCount(-1, 0);
						
						continue;
					}
					
					synchronized(entry) {
						retryCount = entry.attempts;
						
						// needsRefresh is consumed here, so only this fetch asks for a fresh copy.
						needsRefresh = entry.needsRefresh;

						if (needsRefresh) {
							entry.needsRefresh = false;
						}
					}
					
					tileResult = null;
					
					// Retries wait half a second first; an interrupt during the wait resets the
					// entry and ends the thread.
					if (retryCount>0) {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							synchronized(entry) {
								entry.data = null;
	
								entry.loading = false;
								entry.loaded = false;
	
								entry.lastUpdated = -1L;
							}
							
							updateLoadingCount(-1, retryCount);
							
							return;
						}
					}
					
					try {
						// step is the minute multiplier for this zoom, the same one updateCalendar
						// uses, so frame URLs and time labels share their offsets.
						int step = getZoomForLevel(request.zoom);
						
						String suffix = "";
						
						URL url;
						
						// Layer 0 loads base-map tiles, with the @2x suffix on dense screens.
						if (request.layer == 0) {
							String mapUrl = useAltSource
									? "https://api.maptiler.com/maps/YOUR_ALT_MAP_ID/256/"
									: "https://api.maptiler.com/maps/YOUR_MAP_ID/256/";
							
							suffix = "0";
							
							url = new URL(mapUrl + request.zoom + "/" + request.tileX + "/" + request.tileY
									+ highResSuffix + ".png?key=YOUR_MAPTILER_KEY");
						} else if (request.layer == 1) {
							// Layer 1 asks for the newest radar tile without a time. Tiles are
							// grouped by x/8 and y/8, so tile 37,18 lies under 4_2/37_18.
							url = new URL(baseUrl + "z" + request.zoom + "/" + request.tileX / 8 + "_"
									+ request.tileY / 8 + "/" + request.tileX + "_" + request.tileY + ".png");
						} else {
							Calendar calendar;
							
							synchronized(timeLock) {
								if (dataTime != null) {
									calendar = (Calendar) dataTime.clone();
								} else {
									calendar = null;
								}
							}
							
							if (calendar == null) {
								// the time of the newest frame is not known yet, retry later
								synchronized(loadQueue) {
									loadQueue.add(request);
									
									loadQueue.notifyAll();
								}
								
								try {
									Thread.sleep(250L);
								} catch (InterruptedException e) {
									synchronized(entry) {
										entry.data = null;
										
										entry.loading = false;
										entry.loaded = false;
									}
									
									updateLoadingCount(-1, retryCount);
									
									return;
								}
								
								continue;
							}
							
							// Layer n lies (n - 1) * step intervals before dataTime; with
							// intervalMinutes 5, step 6 and layer 3 that is 60 minutes back.
							calendar.add(Calendar.MINUTE, -intervalMinutes * (request.layer - 1) * step);
							
							String time = df.format(calendar.getTime());
							
							url = new URL(baseUrl + "z" + request.zoom + "/" + request.tileX / 8 + "_"
									+ request.tileY / 8 + "/" + request.tileX + "_" + request.tileY + "_" + time + ".png");
						}
						
						tileResult = loadCache.getData(url, request.zoom, request.layer, needsRefresh, highRes);
						
						if (request.layer == 1) {
							Calendar time = tileResult.lastModified;
							
							// A layer-1 tile's modification time is rounded down to the interval,
							// so minute 17 with interval 5 becomes minute 15. It is kept only if
							// it is later than the current dataTime.
							if (time != null) {
								int minute = time.get(Calendar.MINUTE);
								
								if (minute % intervalMinutes != 0) {
									tileResult.lastModified.add(Calendar.MINUTE, -(minute % intervalMinutes));
								}
								
								synchronized(timeLock) {
									if (dataTime == null || tileResult.lastModified.after(dataTime)) {
										dataTime = tileResult.lastModified;
										
										// updateCalendar takes timeLock again, which the same
										// thread may do because Java monitors are reentrant.
										updateCalendar(request.zoom);
									}
								}
							}
						}
						
						// Only the result's reference is cleared; dataTime may still point to the
						// same Calendar.
						tileResult.lastModified = null;
						
						// An interrupt during the fetch discards the result and ends the thread
						// after subtracting its count.
						if (isInterrupted()) {
							synchronized(entry) {
								entry.data = null;
								
								entry.loading = false;
								entry.loaded = false;
								
								entry.lastUpdated = -1L;
							}
							
							updateLoadingCount(-1, retryCount);
							
							return;
						}
					} catch (IOException e) {
						Throwable cause = e;
						
						// Walks the cause chain for an OutOfMemoryError and reports the first one
						// found to handler.
						while (cause.getCause() != null) {
							cause = cause.getCause();
							
							if (cause instanceof OutOfMemoryError) {
								notifyOutOfMemory();
								
								break;
							}
						}
						
						// Only reportable IO errors are stored and reported; any other IO error is
						// logged and also counts as an attempt.
						if (HttpClientUtil.isTransientError(e)) {
							String message = e.getMessage();
							
							Log.w("RainAlarm", "x " + request.tileX + " y " + request.tileY + " z " + request.layer, e);
							
							retryCount++;
							
							SharedPreferences.Editor editor = LocationHelper.getPreferences(context, null).edit();
							
							// Stores the latest transient error text under errorHttpImage,
							// replacing the previous one.
							editor.putString("errorHttpImage", new Date().toString() + " " + message);
							
							editor.apply();
							
							ErrorReporter.getInstance().logError(e);
						} else {
							Log.w("RainAlarm", "x " + request.tileX + " y " + request.tileY + " z " + request.layer, e);
							
							retryCount++;
						}
					} catch (Exception e) {
						// Same cause walk as for IO errors; any other exception is logged, counted
						// as an attempt and reported.
						Throwable cause = e;
						
						while (cause.getCause() != null) {
							cause = cause.getCause();
							
							if (cause instanceof OutOfMemoryError) {
								notifyOutOfMemory();
								
								break;
							}
						}
						
						Log.w("RainAlarm", "x " + request.tileX + " y " + request.tileY + " z " + request.layer, e);
						
						retryCount++;
						
						ErrorReporter.getInstance().logError(e);
					}
					
					boolean loading;
					
					// Reads loading under the entry lock. A Recycler, refresh or pause that reset
					// the entry meanwhile leaves it false, and the result is then discarded below.
					synchronized (entry) {
						loading = entry.loading;
					}
					
					if (getTile2(new TileKey(request.tileX, request.tileY, request.zoom, request.layer)) != null && loading) {
						// The fetch failed exactly when the local retryCount was raised above the
						// stored attempts.
						boolean failed = entry.attempts < retryCount;
						
						synchronized (entry) {
							entry.loading = false;
							
							// Data is replaced only by a non-empty result, so a failed retry keeps
							// earlier bytes.
							if (tileResult != null && tileResult.data != null) {
								entry.data = tileResult;
							}
							
							entry.attempts = retryCount;
							
							entry.lastUpdated = System.currentTimeMillis();
						}
						
						// A success leaves the loading count unchanged, because getTile subtracts
						// it when it hands the tile to the map.
						if (failed) {
							// Below four attempts the request goes back to the front of the queue
							// with its count unchanged. At four the count is subtracted, and
							// getTile later answers NO_TILE unless the entry holds older data.
							if (retryCount < 4) {
								synchronized (entry) {
									entry.loading = true;
									
									entry.lastUpdated = -1L;
								}
								
								synchronized (loadQueue) {
									loadQueue.add(0, request);
									
									loadQueue.notifyAll();
								}
								
								updateLoadingCount(0, retryCount);
								
								continue;
							}
							
							updateLoadingCount(-1, retryCount);
						}
						
						continue;
					}
					
					// The entry was evicted or reset while loading, so the result is dropped and
					// the request's count subtracted.
					synchronized (entry) {
						entry.data = null;
						
						entry.loading = false;
						entry.loaded = false;
						
						entry.lastUpdated = -1L;
					}
					
					updateLoadingCount(-1, retryCount);
				}
			} finally {
				// Runs on every exit, so the Supervisor sees the real number of threads.
				loadThreadCount.decrementAndGet();

				synchronized (loadThreads) {
					loadThreads.remove(this);
				}
			}
		}
	}
	
	/**
	 * Loops every two seconds: it keeps the load thread count at the configured number, calls
	 * autoRefreshTiles once per interval and recycles the overlay when the view stays hidden.
	 */
	public class Supervisor extends Thread {
		public boolean stopped = false;
		
		public Supervisor() {
			super("RainOverlay$Supervisor");
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
			
			stopped = true;
		}
		
		@Override
		public boolean isInterrupted() {
			return stopped || super.isInterrupted();
		}
		
		@Override
		public void run() {
			int invisible = 0;
			int diff;
			
			long last = System.currentTimeMillis();
			long now;
			
			while(!isInterrupted()) {
				showSource2.set(getShowSource(RainOverlay2.this)
						|| (DeviceUtil.isSourceSupported(context) && Utils.isSourceLabelEnabled(context)));
				
				// adjust the number of load threads to the configured count
				diff = CachedLoader.getNumberOfThreads(context) - loadThreadCount.get();
				
				// New threads are never high. When there are too many, live non-high threads are
				// interrupted from the end of the list, and threads already interrupted still
				// count toward rem, so a thread still shutting down does not cause an extra
				// interrupt of another one.
				synchronized (loadThreads) {
					if (diff>0) {
						LoadThread thread;
						
						for(int i=0; i<diff; i++) {
							// The new thread's id is the current list size and only appears in its
							// name.
							thread = new LoadThread(loadThreads.size(), false);
							
							loadThreads.add(thread);
							
							thread.start();
						}
					} else if (diff<0) {
						int rem = 0;
						
						for(int i=loadThreads.size()-1; i>=0 && -diff>rem; i--) {
							LoadThread lt = loadThreads.get(i);
							
							if (!lt.high && lt.isAlive()) {
								rem++;
								
								if (!lt.isInterrupted()) {
									lt.interrupt();
								}
							}
						}
					}
				}
				
				now = System.currentTimeMillis();
				
				// More than intervalMinutes of wall-clock time since the last refresh, such as
				// 600,000 ms for 10, triggers a full refresh.
				if (now-last>intervalMinutes * (60L * 1000)) {
					autoRefreshTiles();
					
					last = now;
				}
				
				try {
					Thread.sleep(1000L*2);
				} catch (InterruptedException e) {
					return;
				}
				
				// The counter is reset when the view shows again, so eleven hidden checks in a
				// row, about 22 s of two-second ticks, recycle the overlay.
				if (view==null || !view.isShown()) {
					invisible++;
				} else {
					invisible = 0;
				}
			
				if (invisible>10) {
					// recycle runs on repaintHandler's looper, and this thread ends right after
					// posting it.
					repaintHandler.post(new Runnable() {
						@Override
						public void run() {
							recycle();
						}
					});
					
					return;
				}
			}
		}
	}
	
	public boolean isDisposing = false, isRecycled = false;
	
	/**
	 * Tears everything down once; the isRecycled check makes later calls return at once.
	 */
	@Override
	public void recycle() {
		synchronized(loadQueue) {
			if (isRecycled) {
				return;
			}
		}
		
		try {
			AsyncTask task = sensorTask;
			
			if (task != null && task.getStatus()!=AsyncTask.Status.FINISHED) {
				sensorTask.cancel(true);
			}
			
			// Map objects go first; markers, circles and polygons already destroyed with the map
			// throw IllegalArgumentException, which is ignored.
			for (TileOverlay tileOverlay : tileOverlays) {
				if (tileOverlay!=null) {
					tileOverlay.remove();
				}
			}
			
			if (locationMarkers!=null) {
				for (Marker marker : locationMarkers) {
					if (marker!=null) {
						try {
							marker.remove();
						} catch (IllegalArgumentException e) {
							//Still to be destroyed
						}
					}
				}
			}
			
			if (accuracyCircles!=null) {
				for (Circle circle : accuracyCircles) {
					if (circle!=null) {
						try {
							circle.remove();
						} catch (IllegalArgumentException e) {
							//Still to be destroyed
						}
					}
				}
			}
			
			if (accuracyPolygons!=null) {
				for (Polygon polygon : accuracyPolygons) {
					if (polygon!=null) {
						try {
							polygon.remove();
						} catch (IllegalArgumentException e) {
							//Still to be destroyed
						}
					}
				}
			}
			
			synchronized(loadQueue) {
				// From here on, enqueueLoad refuses new requests and getTile answers NO_TILE.
				isDisposing = true;
			}
			
			// pause stops the animation thread and prunes the queue to the current frame.
			pause();
			
			synchronized (sensorLock) {
				if (rotationListener != null && sensorManager != null) {
					// The stop task unregisters in the background and then cancels the release
					// task. The release task waits 1.5 seconds and, if it was not cancelled by
					// then, cancels the stop task and unregisters from its onPostExecute.
					SensorStopTask[] stopTasks = new SensorStopTask[1];
					
					SensorStopTask sensorStopTask = stopTasks[0] = new SensorStopTask();
					
					SensorReleaseTask releaseTask = new SensorReleaseTask(rotationSensor, rotationListener);

					sensorStopTask.launch(rotationListener, rotationSensor, releaseTask);
					
					releaseTask.launch(stopTasks);

					rotationListener = null;
					rotationSensor = null;
				}
			}
			
			synchronized(loadQueue) {
				loadQueue.clear();
			}
			
			// Threads are interrupted after the queue is cleared, so load threads find no work
			// when they wake and exit.
			supervisor.interrupt();
			
			synchronized(loadThreads) {
				for (LoadThread lt : loadThreads) {
					lt.interrupt();
				}
			}
			
			recycler.interrupt();
			
			// Entries are reset under their own locks before the maps are emptied, so a load
			// thread still holding one sees loading false and discards its result.
			for(int i=0; i<=maxIndex; i++) {
				synchronized(tileCaches[i]) {
					for (TileEntry entry : tileCaches[i].values()) {
						synchronized (entry) {
							entry.loading = false;
							entry.loaded = false;

							entry.data = null;
						}
					}
					
					tileCaches[i].clear();
				}
			}
		} finally {
			// Set even if teardown throws; idle load threads check it after each two-second wait.
			synchronized(loadQueue) {
				isRecycled = true;
			}
		}
	}
	
	/**
	 * Marks a location as selected, gives it the direction icon when the compass is in use and
	 * keeps its rotation consistent with the new declination. An index equal to locations.length
	 * selects the temporary marker.
	 */
	@Override
	public void selectLocation(int location) {
		if (location==currentLocation) {
			return;
		}
		
		currentLocation = location;
		
		float prev = declination;
		
		if ((location<locations.length || tmpMarker==null) && LocationHelper.isValidLocation(locations[location])) {
			// Locations are stored as longitude, latitude, so index 1 is passed as latitude;
			// altitude 0 and the current time are used.
			declination = new GeomagneticField((float) locations[location][1], (float) locations[location][0], 0, System.currentTimeMillis()).getDeclination();
		}
		
		for(int i=0; i<locations.length; i++) {
			if (locationMarkers[i] != null) {
				if (directionShown && i==location) {
					if (isDarkMode) {
						locationMarkers[i].setIcon(BitmapDescriptorFactory.fromResource(DrawableResources.location_direction_black));
					} else {
						locationMarkers[i].setIcon(BitmapDescriptorFactory.fromResource(DrawableResources.location_direction_white));
					}

					// The direction icon is anchored below its centre, unlike the plain icon's
					// centre anchor.
					locationMarkers[i].setAnchor(0.5f, 0.76106197f);
				} else {
					if (isDarkMode) {
						locationMarkers[i].setIcon(BitmapDescriptorFactory.fromResource(DrawableResources.location_black));
					} else {
						locationMarkers[i].setIcon(BitmapDescriptorFactory.fromResource(DrawableResources.location_white));
					}

					locationMarkers[i].setAnchor(0.5f, 0.5f);
				}
			}
		}
		
		if ((location>=locations.length && tmpMarker!=null) || rotationListener==null) {
			return;
		}
		
		// heading still contains the old declination; adding prev and subtracting the new value
		// corrects it, so heading 100 with old 2 and new 3 gives 99.
		float rotation = heading;
		
		if (rotation != Float.MAX_VALUE) {
			if (prev != declination) {
				rotation = rotation + prev - declination;
			}
			
			if (locationMarkers[location]!=null) {
				locationMarkers[location].setRotation(rotation);
			}
		}
	}
	
	/**
	 * Arrays and map objects are rebuilt only when the number of locations changes. Otherwise each
	 * entry is updated in place by setLocation, which ignores unchanged coordinates.
	 */
	@Override
	public void setLocations(double[][] locations, int location) {
		if (this.locations==null || this.locations.length != locations.length) {
			this.locations = new double[locations.length][];
			
			this.projectedLocations = new double[locations.length][2];
			
			if (locationMarkers!=null) {
				for (Marker marker : locationMarkers) {
					if (marker!=null) {
						marker.remove();
					}
				}
			}

			locationMarkers = new Marker[locations.length];
			
			if (accuracyCircles!=null) {
				for (Circle circle : accuracyCircles) {
					if (circle!=null) {
						circle.remove();
					}
				}
			}

			accuracyCircles = new Circle[locations.length];
			
			if (accuracyPolygons!=null) {
				for (Polygon polygon : accuracyPolygons) {
					if (polygon!=null) {
						polygon.remove();
					}
				}
			}

			accuracyPolygons = new Polygon[locations.length];
			
			radii = new float[locations.length];
			startAngles = new int[locations.length];
			endAngles = new int[locations.length];
		}
		
		// Set before the loop, so setLocation computes the declination for the selected entry.
		currentLocation = location;
		
		for(int i=0; i<locations.length; i++) {
			setLocation(locations[i], i);
		}
	}
	
	/**
	 * Clears failure counts so tiles that gave up can load again, then makes the map request frame
	 * tiles anew.
	 */
	@Override
	public void reset() {
		for(int i=0; i<=maxIndex; i++) {
			synchronized(tileCaches[i]) {
				for (TileEntry te : tileCaches[i].values()) {
					synchronized (te) {
						te.attempts = 0;
					}
				}
			}
		}
		
		cacheClearHandler.sendEmptyMessage(0);
	}

	/**
	 * Registers the rotation listener on a background thread under sensorLock; registration errors
	 * are ignored.
	 */
	public class SensorStartTask extends AsyncTaskBase<Object, Void, Void> {
		@Override
		public Void doInBackground(Object... args) {
			synchronized (sensorLock) {
				try {
					sensorManager.registerListener(rotationListener, rotationSensor, SensorManager.SENSOR_DELAY_UI);
				} catch (Throwable t) {
					/* ignore */
				}

				return null;
			}
		}

		@Override
		public synchronized void onPostExecute(Void result) {
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}

	public class SensorStopTask extends AsyncTaskBase<Object, Void, Void> {
		/**
		 * Unregisters the listener and sensor given in args[0] and args[1] and then cancels the
		 * release task in args[2]. A cancelled AsyncTask does not run onPostExecute, so the
		 * release task's own unregister is skipped once this has finished.
		 */
		@Override
		public Void doInBackground(Object... args) {
			synchronized (sensorLock) {
				try {
					// SensorProvider.sensorsDisabled is raised for the duration of the unregister
					// call.
					AtomicBoolean disabled = SensorProvider.sensorsDisabled;

					disabled.set(true);

					sensorManager.unregisterListener((SensorEventListener) args[0], (Sensor) args[1]);

					disabled.set(false);
				} catch (Throwable t) {
					ErrorReporter.getInstance().logError(t);
				}
			}

			((SensorReleaseTask) args[2]).cancel(true);

			return null;
		}

		@Override
		public synchronized void onPostExecute(Void result) {
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}

	// unregisters the listener if the stop task did not finish in time
	public class SensorReleaseTask extends AsyncTaskBase<SensorStopTask, Void, Void> {
		public Sensor sensor;
		public SensorEventListener listener;

		public SensorReleaseTask(Sensor sensor, SensorEventListener listener) {
			this.sensor = sensor;
			this.listener = listener;
		}

		@Override
		public Void doInBackground(SensorStopTask... stop) {
			try {
				// This is the 1.5-second grace period; cancel(true) from the stop task interrupts
				// the sleep and ends the task early.
				Thread.sleep(1500L);
			} catch (InterruptedException e) {
				return null;
			}

			// After cancelling the stop task, onPostExecute unregisters under sensorLock and waits
			// for the stop task if it still holds the lock.
			stop[0].cancel(true);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			synchronized (sensorLock) {
				try {
					sensorManager.unregisterListener(listener, sensor);
				} catch (Throwable t) {
					ErrorReporter.getInstance().logError(t);
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	@Override
	public float getDensity() {
		return density;
	}
	
	/**
	 * Plays frames from oldest to newest by counting currentIndex down and wrapping from 1 to
	 * maxIndex. It waits for the next frame's tiles through isLevelReady and clears
	 * animationThread on every exit.
	 */
	public class AnimationThread extends Thread {
		public boolean cancelled;
		
		public AnimationThread(boolean cancelled) {
			super("RainOverlay$AnimationThread");
			
			this.cancelled = cancelled;
		}
		
		@Override
		public void run() {
			boolean first = true;
			
			outer:
			while (!isInterrupted()) {
				try {
					long sleepTime = frameDelay;

					// The first frame is shown without delay; the newest frame, index 1, is held
					// for holdDelay, four times frameDelay.
					if (first) {
						first = false;
						sleepTime = 0L;
					} else if (currentIndex == 1) {
						sleepTime = holdDelay;
					}

					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					synchronized(animationLock) {
						setAnimationThread(RainOverlay2.this, null);
					}

					return;
				}

				// Polls every frameDelay until isLevelReady returns false, that is until this
				// frame and the next one have loaded.
				while (true) {
					if (!isLevelReady(currentIndex)) {
						// When started with cancelled set, the first step waits resumeDelay
						// longer, once.
						if (cancelled) {
							cancelled = false;

							try {
								Thread.sleep(resumeDelay);
							} catch (InterruptedException e) {
								synchronized(animationLock) {
									setAnimationThread(RainOverlay2.this, null);
								}

								return;
							}
						}

						synchronized (indexLock) {
							previousIndex = currentIndex;

							// Counting down from maxIndex 3 gives 3, 2, 1 and then 3 again.
							if (currentIndex == 1) {
								currentIndex = maxIndex;
							} else {
								currentIndex--;
							}
						}

						updateCalendar(zoomLevel);

						showIndex(currentIndex);

						continue outer;
					}

					try {
						Thread.sleep(frameDelay);
					} catch (InterruptedException e) {
						synchronized(animationLock) {
							setAnimationThread(RainOverlay2.this, null);
						}

						return;
					}
				}
			}
			
			synchronized(animationLock) {
				setAnimationThread(RainOverlay2.this, null);
			}
		}
	}

	/**
	 * Starts a thread only when none is alive, so repeated calls do not stack animations.
	 */
	@Override
	public void start(boolean cancelled) {
		synchronized (animationLock) {
			if (animationThread == null || !animationThread.isAlive()) {
				(animationThread = new AnimationThread(cancelled)).start();
			}
		}
	}

	@Override
	public boolean isRunning() {
		boolean running;

		synchronized(this.animationLock) {
			// A thread that was interrupted but is still finishing its sleep counts as stopped.
			running = animationThread != null && animationThread.isAlive() && !animationThread.isInterrupted();
		}

		return running;
	}

	@Override
	public void next() {
		int i;

		synchronized (indexLock) {
			i = currentIndex;
		}

		// Moves toward older frames, wrapping from maxIndex to 1.
		setIndex(i != maxIndex ? i + 1 : 1);
	}

	@Override
	public void previous() {
		int i;

		synchronized (indexLock) {
			i = currentIndex;
		}

		// Moves toward newer frames, wrapping from 1 to maxIndex.
		setIndex(i == 1 ? maxIndex : i - 1);
	}
	
	/**
	 * Stops playback and brings the time label and overlays up to date for the frame that remains.
	 */
	@Override
	public void pause() {
		synchronized(animationLock) {
			if (animationThread!=null && animationThread.isAlive()) {
				animationThread.interrupt();
			}
		}
		
		updateCalendar(zoomLevel);
		
		int index;
		
		synchronized (indexLock) {
			index = currentIndex;
		}
		
		showIndex(index);
		
		// drop queued requests of other frames
		synchronized(loadQueue) {
			for(int i=0; i<loadQueue.size(); i++) {
				LoadRequest req = loadQueue.get(i);
				
				// Requests for every other layer, the source layer 0 included, are removed with
				// their count, and their entries are reset so getTile queues them again later; i--
				// keeps the loop on the element that moved into the gap.
				if (req.layer != index) {
					loadQueue.remove(i--);
					
					updateLoadingCount(-1, 0);
					
					TileEntry entry = getTile2(new TileKey(req.tileX, req.tileY, req.zoom, req.layer));
					
					if (entry!=null) {
						entry.loading = false;
						entry.loaded = false;
					}
				}
			}
		}
	}
	
	/**
	 * Merges compass updates into at most one pending marker message, delivered 50 ms later.
	 */
	public void scheduleMarkerUpdate() {
		synchronized(handlerLock) {
			if (!markerHandler.hasMessages(0)) {
				markerHandler.sendEmptyMessageDelayed(0, 50L);
			}
		}
	}
	
	public Object handlerLock = new Object();
	
	/**
	 * Runs on the looper of the thread that built the overlay, and the temporary marker is not
	 * rotated. The first update switches the selected marker to the direction icon.
	 */
	public Handler markerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			RainOverlay2 overlay = RainOverlay2.this;
			
			if (overlay.currentLocation == overlay.locations.length) {
				return true;
			}
			
			if (overlay.locationMarkers!=null && overlay.locationMarkers[overlay.currentLocation]!=null) {
				if (!overlay.directionShown) {
					overlay.locationMarkers[overlay.currentLocation].setAnchor(0.5f, 0.76106197f);
					
					try {
						overlay.locationMarkers[overlay.currentLocation].setIcon(BitmapDescriptorFactory.fromResource(overlay.isDarkMode ? DrawableResources.location_direction_black : DrawableResources.location_direction_white));
					} catch (IllegalArgumentException e) {
						//Ignore exception when removed
					}
					
					overlay.directionShown = true;
				}
				
				overlay.locationMarkers[overlay.currentLocation].setRotation(overlay.heading);
			}
			
			return true;
		}
	});
	
	/**
	 * Formats the time of currentIndex and sends it to timeHandler, with what set to the
	 * zero-based index; without a timeHandler nothing happens.
	 */
	public void updateCalendar(int zoom) {
		if (timeHandler == null) {
			return;
		}
		
		Calendar c;
		int diff;
		
		int level = getZoomForLevel(zoom);
		
		synchronized(timeLock) {
			// Without a data time the clock is rounded down to the interval and one interval is
			// subtracted, so 14:23 with interval 5 gives 14:15.
			if (dataTime==null) {
				c = Calendar.getInstance();
				diff = c.get(Calendar.MINUTE) % intervalMinutes;
				c.add(Calendar.MINUTE, -diff - intervalMinutes);
			} else {
				c = (Calendar)dataTime.clone();
				
				Calendar now = Calendar.getInstance();
				
				// data time too far off: fall back to the current time
				if (Math.abs(c.getTimeInMillis()-now.getTimeInMillis())>15*1000*60L) {
					now.add(Calendar.MINUTE, -(now.get(Calendar.MINUTE) % intervalMinutes));
					c = now;
				}
				
				// The data-time branch also steps back one interval from its base time.
				c.add(Calendar.MINUTE, -intervalMinutes);
			}
		}
		
		// Older frames step back intervalMinutes * step per index; continuing the example with
		// step 6, index 3 lies 60 minutes earlier at 13:15.
		c.add(Calendar.MINUTE, -intervalMinutes * level * (currentIndex-1));
		
		String text = timeFormat.format(c.getTime());
		
		Message msg = timeHandler.obtainMessage(currentIndex - 1, text);
		
		timeHandler.sendMessage(msg);
	}

	@Override
	public int index() {
		synchronized (indexLock) {
			return currentIndex - 1;
		}
	}
	
	/**
	 * Reports the change of the loading count as what, the attempt count as arg1 and the retry cap
	 * 4 as arg2. maxLoading is the largest cache size times the number of layers, so 12 entries
	 * with maxIndex 6 and showSource give 84.
	 */
	public void updateLoadingCount(int count, int attempts) {
		Message msg = handler.obtainMessage(count, attempts, 4);
		
		Bundle b = new Bundle();
		
		int max = 0, size;
		
		for (int i=0; i<=maxIndex; i++) {
			size = tileCaches[i].size();
			
			if (size>max) {
				max=size;
			}
		}
		
		b.putInt("maxLoading", max * (showSource ? (maxIndex + 1) : maxIndex));
		
		msg.setData(b);
		
		handler.sendMessage(msg);
	}
	
	public void notifyOutOfMemory() {
		Message msg = handler.obtainMessage();
		
		Bundle b = new Bundle();
		
		b.putBoolean("outOfMemory", true);
		
		msg.setData(b);
		
		handler.sendMessage(msg);
	}
	
	public Object themeLock = new Object();
	
	public int currentLocation = 0;
	
	/**
	 * Each location is stored as {longitude, latitude}, and projectedLocations holds the same
	 * points converted to meters by GeoMath; index locations.length stands for the temporary
	 * marker.
	 */
	public double[][] locations, projectedLocations = null;
	
	public Marker[] locationMarkers;
	public Circle[] accuracyCircles;
	public Polygon[] accuracyPolygons;
	
	/**
	 * Value type for queued loads, where layer is the cache level and zoom the tile zoom; equals
	 * compares all four fields so ArrayList.remove in the Recycler finds the matching request.
	 */
	public static class LoadRequest {
		public int tileX, tileY, layer, zoom;
		
		public LoadRequest(int x, int y, int layer, int zoom) {
			tileX = x;
			tileY = y;
			
			this.layer = layer;
			this.zoom = zoom;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof LoadRequest)) {
				return false;
			}
			
			LoadRequest req = (LoadRequest)o;
			
			return tileX==req.tileX && tileY==req.tileY && layer==req.layer && zoom==req.zoom;
		}
	}
	
	public boolean directionShown = false;
	
	public boolean isDarkMode = true;
	
	public Marker tmpMarker = null;
	
	/**
	 * Keys handed from getTile to the Recycler; the list is its own lock, and notifyAll wakes the
	 * Recycler.
	 */
	public ArrayList<TileKey> pendingTiles = new ArrayList<TileKey>(16);
	
	public Thread supervisor = new Supervisor();
	public Recycler recycler = new Recycler();
	
	/**
	 * Answers the map's tile requests for one level from the cache and queues loads when the bytes
	 * are missing.
	 */
	public class RainTileProvider implements TileProvider {
		public int level = -1;
		public AtomicInteger pendingCount = new AtomicInteger(0);
		public int maxZoom;
		
		public RainTileProvider(int level) {
			this.level = level;

			// Base tiles go up to zoom 22 and radar frames to 9; deeper zooms are cut from the
			// tile at the maximum zoom.
			this.maxZoom = level==0 ? 22 : 9;
		}
		
		public boolean hasPending() {
			return pendingCount.get()>0;
		}

		@Override
		public Tile getTile(int x, int y, int zoom) {
			if (map == null) {
				return null;
			}

			// Once recycle has begun, the map gets NO_TILE.
			synchronized (loadQueue) {
				if (isDisposing || isRecycled) {
					return TileProvider.NO_TILE;
				}
			}

			// above the max zoom a part of a lower zoom tile is scaled up
			int factor = 1, actualZoom = zoom, dataX = x, dataY = y;

			// For zoom 11 on a radar layer the factor is 4, so tile 4103,2050 is served from data
			// tile 1025,512.
			if (zoom > maxZoom) {
				factor = (int) Math.pow(2.0, zoom - maxZoom);

				dataX /= factor;
				dataY /= factor;

				actualZoom = maxZoom;
			}

			TileKey key = new TileKey(dataX, dataY, actualZoom, level);

			TileEntry entry = getOrCreateTileStatic(RainOverlay2.this, key);

			if (entry == null) {
				return null;
			}

			boolean loading;

			byte[] img;

			Tile result;
			
			boolean st;

			// showTimes is read and written under the lock of the tileCaches array object.
			synchronized (getTileCaches(RainOverlay2.this)) {
				st = getShowTimes(RainOverlay2.this);
			}
			
			synchronized (entry) {
				loading = entry.loading;

				if (!loading && (entry.data==null || entry.data.data == null)) {
					// While showTimes is on, a missing level-1 tile is fetched fresh; the first
					// missing tile of an older level turns showTimes off through the write below.
					if (st && level==1) {
						entry.needsRefresh = true;
					} else if (st && level>1) {
						st = false;
					}

					// The result of enqueueLoad decides between null (still loading) and NO_TILE
					// at the end.
					loading = enqueueLoad(entry, key.tileX, key.tileY, level, key.weight);
					
					pendingCount.incrementAndGet();

					// During playback the overlay of the frame shown next is made visible; levels
					// 1 and 0 both map to maxIndex.
					if (isRunning()) {
						showTileOverlay(level<=1 ? maxIndex : level-1);
					}
					
					result = null;
				} else {
					if (entry.data == null || entry.data.data == null) {
						// After four failed fetches the key goes to the Recycler and the map is
						// told there is no tile.
						if (entry.attempts >= 4) {
							synchronized (getPendingTiles(RainOverlay2.this)) {
								getPendingTiles(RainOverlay2.this).add(key);

								getPendingTiles(RainOverlay2.this).notifyAll();
							}

							return TileProvider.NO_TILE;
						}
						
						// Still loading: null lets the map ask again later.
						return null;
					}

					img = entry.data.data;

					// Cuts out the matching sub-square and scales it up. Continuing the example
					// with 256-pixel tiles, the square is 64 pixels wide at offset 192,128; it is
					// enlarged to 256 and encoded as PNG again.
					if (zoom > maxZoom) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);

						int tileWidth = tileSize / factor;

						int offsetX = (x - dataX * factor) * tileWidth;
						int offsetY = (y - dataY * factor) * tileWidth;

						Bitmap tile = Bitmap.createBitmap(bitmap, offsetX, offsetY, tileWidth, tileWidth);

						bitmap.recycle();

						Bitmap scaledTile = Bitmap.createScaledBitmap(tile, tileSize, tileSize, false);

						tile.recycle();

						ByteArrayOutputStream out = new ByteArrayOutputStream();

						scaledTile.compress(Bitmap.CompressFormat.PNG, 100, out);

						img = out.toByteArray();

						scaledTile.recycle();
					}

					result = new Tile(tileSize, tileSize, img);
					
					entry.loaded = true;
				}
			}
			
			synchronized (getTileCaches(RainOverlay2.this)) {
				if (st != getShowTimes(RainOverlay2.this)) {
					setShowTimes(RainOverlay2.this, st);
				}
			}

			// Once served, the entry is removed and its key passed to the Recycler, so the cache
			// only holds tiles not yet delivered, and the request's loading count is subtracted
			// here.
			if (result!=null) {
				synchronized (getPendingTiles(RainOverlay2.this)) {
					getPendingTiles(RainOverlay2.this).add(key);

					getPendingTiles(RainOverlay2.this).notifyAll();
				}

				synchronized (getTileCaches(RainOverlay2.this)[level]) {
					getTileCaches(RainOverlay2.this)[level].remove(entry.key);
				}

				updateLoadingCount(-1, entry.attempts);
				
				return result;
			}
			
			if (loading) {
				return null;
			}
			
			// Neither loading nor data means enqueueLoad refused, so the entry is evicted and no
			// tile is shown.
			synchronized (getPendingTiles(RainOverlay2.this)) {
				getPendingTiles(RainOverlay2.this).add(key);

				getPendingTiles(RainOverlay2.this).notifyAll();
			}

			return TileProvider.NO_TILE;
		}
	}
	
	/**
	 * Listeners and core are replaced on every call, but overlays and markers are only built for a
	 * new non-null map.
	 */
	@Override
	public void attach(GoogleMap map, GoogleMap.OnCameraChangeListener cl, GoogleMap.OnMarkerDragListener dl, ICore core) {
		this.cameraListener = cl;
		this.markerDragListener = dl;
		
		this.core = core;

		if (map==null || this.map == map) {
			return;
		}

		this.map = map;

		setupOverlays(core);

		setZoom((int) map.getCameraPosition().zoom);
	}

	@Override
	public void attachMap(GoogleMap map, GoogleMap.OnCameraChangeListener cl, GoogleMap.OnMarkerDragListener dl) {
		attach(map, cl, dl, null);
	}

	@Override
	public void attachMapSimple(GoogleMap map, GoogleMap.OnCameraChangeListener cl) {
		attachMap(map, cl, null);
	}
	
	/**
	 * Adds the source overlay, one overlay per frame and the location markers to the map, then
	 * installs the camera and marker-click listeners.
	 */
	private void setupOverlays(final ICore core) {
		TileOverlayOptions opts;
		
		if (showSource) {
			opts = new TileOverlayOptions();
		
			tileProviders[0] = new RainTileProvider(0);
			
			opts.tileProvider(tileProviders[0]);
			opts.fadeIn(false);
			opts.zIndex(0.0f);
			opts.visible(true);
			opts.transparency(0.0f);
			
			tileOverlays[0] = map.addTileOverlay(opts);
		}
		
		for (int i=0; i<maxIndex; i++) {
			opts = new TileOverlayOptions();

			tileProviders[i+1] = new RainTileProvider(i+1);

			opts.tileProvider(tileProviders[i+1]);
			opts.fadeIn(false);
			// Frame 1 gets the highest zIndex (maxIndex) and frame maxIndex zIndex 1, all above
			// the source layer at 0; only frame 1 starts visible.
			opts.zIndex(maxIndex - i);
			
			if (i==0) {
				opts.visible(true);
				opts.transparency(tileTransparency);
			} else {
				opts.visible(false);
				opts.transparency(1.0f);
			}

			tileOverlays[i+1] = map.addTileOverlay(opts);
		}
		
		if (locationMarkers!=null) {
			for (Marker marker : locationMarkers) {
				if (marker!=null) {
					marker.remove();
				}
			}
		}
		
		double[] location;
		
		MarkerOptions opts2;
		
		for (int i=0; i<locations.length; i++) {
			location = locations[i];
			
			opts2 = new MarkerOptions();
			
			// In mode 2 the draggable icon is only set when a drag listener exists. Mode 1, an
			// unknown heading or an unselected location give the plain centred icon.
			if (markerMode == 2) {
				if (markerDragListener != null) {
					opts2.draggable(true);
					opts2.icon(BitmapDescriptorFactory.fromResource(isDarkMode ? DrawableResources.tmp_location_black : DrawableResources.tmp_location_white));

					map.setOnMarkerDragListener(markerDragListener);
				}
			} else if (markerMode != 1 && heading != Float.MAX_VALUE && i == currentLocation) {
				opts2.anchor(0.5f, 0.76106197f);
				
				opts2.rotation(heading);
				
				opts2.icon(BitmapDescriptorFactory.fromResource(isDarkMode ? DrawableResources.location_direction_black : DrawableResources.location_direction_white));
				
				directionShown = true;
				
				opts2.draggable(false);
			} else {
				opts2.anchor(0.5f, 0.5f);
				
				opts2.icon(BitmapDescriptorFactory.fromResource(isDarkMode ? DrawableResources.location_black : DrawableResources.location_white));
				
				opts2.draggable(false);
			}
			
			opts2.title(context.getString(StringRes.main_my_location));
			
			opts2.position(new LatLng(location[1], location[0]));
		
			locationMarkers[i] = map.addMarker(opts2);
			// The tag carries the location index for the click listener; markers without a tag,
			// such as the temporary marker, are ignored there.
			locationMarkers[i].setTag(Integer.valueOf(i));
			
			// Accuracy shapes recorded earlier are drawn again when a radius is known and no shape
			// exists yet.
			if (radii != null && radii[i] != 0 && accuracyCircles != null && accuracyCircles[i] == null &&
					accuracyPolygons != null && accuracyPolygons[i] == null) {
				setAccuracy(radii[i], strokeAlpha, startAngles[i], endAngles[i], i);
			}
		}
		
		internalCameraListener.onCameraChange(map.getCameraPosition());
		
		map.setOnCameraChangeListener(internalCameraListener);
		
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Object tag = marker.getTag();
				
				if (tag != null) {
					int location = ((Integer)tag).intValue();
					
					selectLocation(location);
					
					if (core!=null) {
						core.removePoi(false);
						
						core.setLocationIdIndex(location);
						core.setCentered(false);
						
						if (!core.center(true)) {
							core.onSingleTapConfirmed(false);
						}
					}
				}
				
				// Returning true consumes the click, so the map's default marker behaviour does
				// not run.
				return true;
			}
		});
	}
	
	/**
	 * Zoom is capped at 9, the highest radar zoom, before it selects the frame step.
	 */
	public void setZoom(int zoom) {
		if (zoom>9) {
			zoom = 9;
		}
		
		zoomLevel = zoom;
		
		updateCalendar(zoom);
	}
	
	/**
	 * Acts only when the coordinates changed; without an earlier setLocations, the first call
	 * creates single-slot arrays.
	 */
	public void setLocation(double[] location, int index) {
		if (locations==null) {
			locations = new double[1][];
			
			projectedLocations = new double[locations.length][2];
			
			locationMarkers = new Marker[locations.length];
			
			accuracyCircles = new Circle[locations.length];
			
			accuracyPolygons = new Polygon[locations.length];
		}
		
		double[] old = locations[index];
		
		if (old==null || old[0] != location[0] || old[1] != location[1]) {
			old = locations[index] = new double[] {location[0], location[1]};
			
			// The meter projection is recomputed into the existing array slot.
			projectedLocations[index] = GeoMath.latLonToMetersInto(old, projectedLocations[index]);
			
			LatLng latLng;
			
			float prev = declination;
			
			if (index==currentLocation && LocationHelper.isValidLocation(locations[index])) {
				declination = new GeomagneticField((float)locations[index][1], (float)locations[index][0], 0, System.currentTimeMillis()).getDeclination();
			}
		
			latLng = new LatLng(locations[index][1], locations[index][0]);
			
			if (locationMarkers[index] != null) {
				locationMarkers[index].setPosition(latLng);
			
				if (index==currentLocation && rotationListener != null && heading != Float.MAX_VALUE) {
					// Corrects the stored heading for the new declination, as selectLocation does.
					float rotation = prev != declination ? heading + prev - declination : heading;
					
					locationMarkers[index].setRotation(rotation);
				}
			}
			
			// A circle only needs moving, while a sector polygon is rebuilt because its vertices
			// depend on the centre.
			if (accuracyCircles[index] != null) {
				accuracyCircles[index].setCenter(latLng);
				
				return;
			}
			
			if (accuracyPolygons[index] != null) {
				setAccuracy(radii[index], strokeAlpha, startAngles[index], endAngles[index], index);
			}
		}
	}
	
	@Override
	public void showTempMarker(String title, double[] location) {
		LatLng latLng = new LatLng(location[1], location[0]);
		
		if (tmpMarker==null) {
			MarkerOptions opts = new MarkerOptions().position(latLng).title(title);
			
			if (isDarkMode) {
				opts.icon(BitmapDescriptorFactory.fromResource(DrawableResources.tmp_location_black));
			} else {
				opts.icon(BitmapDescriptorFactory.fromResource(DrawableResources.tmp_location_white));
			}
			
			tmpMarker = map.addMarker(opts);
		} else {
			tmpMarker.setPosition(latLng);
			tmpMarker.setTitle(title);
		}
	}
	
	@Override
	public void removeTempMarker() {
		if (tmpMarker!=null) {			
			tmpMarker.remove();
			
			tmpMarker = null;
		}
	}
	
	/**
	 * Returns a copy as {longitude, latitude}. When the temporary marker is selected its position
	 * is returned, and when none exists the given index is selected first.
	 */
	@Override
	public double[] getLocation(int index) {
		if (currentLocation == locations.length) {
			if (tmpMarker!=null) {				
				LatLng pos = tmpMarker.getPosition();
				
				return new double[] {pos.longitude, pos.latitude};
			}
			
			if (index<locations.length) {
				selectLocation(index);
			}
		}
		
		double[] xy = locations[currentLocation];
		
		return new double[] {xy[0], xy[1]};
	}
	
	public GoogleMap.OnCameraChangeListener internalCameraListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition position) {
			setZoom((int) position.zoom);
			
			if (cameraListener != null) {
				cameraListener.onCameraChange(position);
			}
			
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
			
			// The corners are passed as {longitude, latitude}: the north-west and south-east
			// points of the visible bounds.
			double[] topLeft = {bounds.southwest.longitude, bounds.northeast.latitude};
			double[] bottomRight = {bounds.northeast.longitude, bounds.southwest.latitude};
			
			dateText = Util.getSource(context, Util.getProviderCopyrights(context, topLeft, bottomRight), separatorText);
			
			updateText();
		}
	};
	
	/**
	 * Clamps to 1..maxIndex after the equality check, so a request that clamps to the current
	 * index still updates the label and the overlays.
	 */
	@Override
	public void setIndex(int index) {
		synchronized (indexLock) {
			if (index==currentIndex) {
				return;
			}
			
			if (index>maxIndex) {
				index = maxIndex;
			} else if (index < 1) {
				index = 1;
			}

			previousIndex = currentIndex;
			currentIndex = index;
		}
		
		updateCalendar(zoomLevel);
		
		showIndex(index);
	}

	@Override
	public int getMaxIndex() {
		return maxIndex;
	}
	
	/**
	 * Stores the parameters and removes the old shape. With showCircles it draws a full circle
	 * when startAngle equals endAngle, or a sector polygon otherwise, and both sit at zIndex
	 * maxIndex + 2, above every tile overlay.
	 */
	@Override
	public void setAccuracy(float radius, int strokeAlpha, int startAngle, int endAngle, int locationIndex) {
		radii[locationIndex] = radius;

		this.strokeAlpha = strokeAlpha;

		startAngles[locationIndex] = startAngle;
		endAngles[locationIndex] = endAngle;

		if (map != null) {
			if (accuracyCircles[locationIndex] != null) {
				accuracyCircles[locationIndex].remove();
			}

			if (accuracyPolygons[locationIndex] != null) {
				accuracyPolygons[locationIndex].remove();
			}

			if (showCircles) {
				if (startAngle == endAngle) {
					CircleOptions co = new CircleOptions();

					co.center(new LatLng(locations[locationIndex][1], locations[locationIndex][0]));

					// radius is multiplied by 1000 for CircleOptions, which takes meters, so 1.5
					// becomes 1500.
					co.radius(radius * 1000.0f);

					co.zIndex(maxIndex + 2);

					co.clickable(false);

					if (isDarkMode) {
						co.strokeColor(Color.argb(this.strokeAlpha, 0, 0, 0));
					} else {
						co.strokeColor(Color.argb(this.strokeAlpha, 255, 255, 255));
					}

					co.strokeWidth(density*1.5f);

					accuracyCircles[locationIndex] = map.addCircle(co);
				} else {
					double[] tmpDegree = new double[2];

					int s = startAngle, e = endAngle;

					// A sector crossing north is unrolled, so 300 to 45 becomes 300 to 405.
					if (startAngle > endAngle) {
						e += 360;
					}

					// sector from the location along the arc back to the location
					PolygonOptions po = new PolygonOptions();

					po.add(new LatLng(locations[locationIndex][1], locations[locationIndex][0]));

					// Arc points come every 10 degrees; for 300 to 405 that is 300 through 400,
					// and the check below adds the end point 405 because 105 is not a multiple of
					// 10.
					for (int i = s; i <= e; i += 10) {
						tmpDegree = GeoMath.destinationPointInto(locations[locationIndex], radius, i, tmpDegree);

						po.add(new LatLng(tmpDegree[1], tmpDegree[0]));
					}

					if ((e - s) % 10 != 0) {
						tmpDegree = GeoMath.destinationPointInto(locations[locationIndex], radius, e, tmpDegree);

						po.add(new LatLng(tmpDegree[1], tmpDegree[0]));
					}

					po.add(new LatLng(locations[locationIndex][1], locations[locationIndex][0]));

					po.zIndex(maxIndex + 2); // always on top

					po.clickable(false);

					if (isDarkMode) {
						po.strokeColor(Color.argb(this.strokeAlpha, 0, 0, 0));
					} else {
						po.strokeColor(Color.argb(this.strokeAlpha, 255, 255, 255));
					}

					po.strokeWidth(density*1.5f);

					accuracyPolygons[locationIndex] = map.addPolygon(po);
				}
			}
		}
	}

	/**
	 * Removes the shapes from the map but keeps the array slots and the stored radius.
	 */
	@Override
	public void removeAccuracy(int locationIndex) {
		if (map != null) {
			if (accuracyCircles[locationIndex] != null) {
				accuracyCircles[locationIndex].remove();
			}

			if (accuracyPolygons[locationIndex] != null) {
				accuracyPolygons[locationIndex].remove();
			}
		}
	}

    /**
     * Recolours the accuracy strokes and swaps the marker icons when the mode changes.
     */
    @Override
    public void setDarkMode(boolean mode) {
		if (isDarkMode == mode) {
			return;
		}

		isDarkMode = mode;

		for (int n=0; n<locations.length; n++) {
			if (accuracyCircles[n] != null) {
				if (isDarkMode) {
					accuracyCircles[n].setStrokeColor(Color.argb(strokeAlpha, 0, 0, 0));
				} else {
					accuracyCircles[n].setStrokeColor(Color.argb(strokeAlpha, 255, 255, 255));
				}
			}

			if (accuracyPolygons[n] != null) {
				if (isDarkMode) {
					accuracyPolygons[n].setStrokeColor(Color.argb(strokeAlpha, 0, 0, 0));
				} else {
					accuracyPolygons[n].setStrokeColor(Color.argb(strokeAlpha, 255, 255, 255));
				}
			}

			if (locationMarkers[n] != null) {
				if (directionShown && n == currentLocation) {
					if (isDarkMode) {
						locationMarkers[n].setIcon(BitmapDescriptorFactory.fromResource(DrawableResources.location_direction_black));
					} else {
						locationMarkers[n].setIcon(BitmapDescriptorFactory.fromResource(DrawableResources.location_direction_white));
					}

					locationMarkers[n].setAnchor(0.5f, 0.76106197f);
				} else {
					if (isDarkMode) {
						locationMarkers[n].setIcon(BitmapDescriptorFactory.fromResource(DrawableResources.location_black));
					} else {
						locationMarkers[n].setIcon(BitmapDescriptorFactory.fromResource(DrawableResources.location_white));
					}

					locationMarkers[n].setAnchor(0.5f, 0.5f);
				}
			}
		}
    }

	/**
	 * Creates the source overlay on first use and afterwards only toggles its visibility, then
	 * rebuilds the label.
	 */
	@Override
	public void setShowSource(boolean mode) {
		if (showSource != mode) {
			showSource = mode;

			TileOverlay[] tileOverlays = this.tileOverlays;

			if (mode) {
				if (tileOverlays[0] == null) {
					TileOverlayOptions opts;

					opts = new TileOverlayOptions();

					tileProviders[0] = new RainTileProvider(0);

					opts.tileProvider(tileProviders[0]);
					opts.fadeIn(false);
					opts.zIndex(0.0f);
					opts.visible(true);
					opts.transparency(0.0f);

					this.tileOverlays[0] = map.addTileOverlay(opts);
				} else {
					tileOverlays[0].setVisible(true);
				}
			} else if (tileOverlays[0] != null) {
				tileOverlays[0].setVisible(false);
			}

			updateText();
		}
	}

	public static boolean getShowTimes(RainOverlay2 overlay) {
		return overlay.showTimes;
	}

	public static HashMap[] getTileCaches(RainOverlay2 overlay) {
		return overlay.tileCaches;
	}

	public static ArrayList getPendingTiles(RainOverlay2 overlay) {
		return overlay.pendingTiles;
	}

	public static boolean getShowSource(RainOverlay2 overlay) {
		return overlay.showSource;
	}

	/**
	 * AnimationThread calls this under animationLock to clear the reference when it ends.
	 */
	public static void setAnimationThread(RainOverlay2 overlay, AnimationThread newValue) {
		overlay.animationThread = newValue;
	}

	public static void setShowTimes(RainOverlay2 overlay, boolean value) {
		overlay.showTimes = value;
	}
}
