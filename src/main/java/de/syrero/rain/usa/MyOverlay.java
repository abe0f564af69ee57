package de.syrero.rain.usa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import de.syrero.mutil.GeoToolDouble;
import de.syrero.mutil.MMath;
import de.syrero.mutil.XYObject;
import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.CachedLoader.CachedBitmap;
import de.syrero.rain.core.util.MyArrayList;
import de.syrero.rain.core.util.SensorManagerHelper;
import de.syrero.rain.core.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows the radar map and some extra info.
 */
@SuppressLint("ViewConstructor")
public class MyOverlay extends View implements CoreMap, RainAConstants {

	/**
	 * Tile edge in source pixels. findVisibleImpl divides the unscaled pixel top-left by it to get
	 * the first column and row, and multiplies it by the scale to get the on-screen tile size.
	 */
	static final int TILE_WIDTH = 256;
    static final int TILE_HEIGHT = 256;

    /**
     * Tiles per row and column at each zoom index, doubling from 2 at zoom 1. findVisibleImpl
     * subtracts one to get the last valid row or column. The -1 at zoom 0 turns off the row clamp
     * there, because that clamp only applies to a positive limit.
     */
    private static int[] MAX_TILE_Y = new int[] {-1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096};
    private static int[] MAX_TILE_X = new int[] {-1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096};

	/**
	 * Longitude edges, plus latitude edges mirrored around the equator from
	 * GeoToolDouble.REFERENCE. setZoom measures through RIGHT when the view crosses the date line.
	 */
	static final double LEFT = -180;
    static final double RIGHT = 180;
    static final double TOP = GeoToolDouble.REFERENCE[1];
    static final double BOTTOM = -TOP;

    static final LatLng TOP_O = new LatLng(TOP, 0);
    static final LatLng BOTTOM_O = new LatLng(BOTTOM, 0);
    static final LatLng RIGHT_O = new LatLng(0, 180);

    /**
     * Passed as arg1 of the load handler message in the sendLoadHandler(..., INVALIDATE) calls.
     */
    static final int INVALIDATE = 0;

	static final String PICTURE_URL_END = ".png";

	static final int ANIMATION_PAUSE = 400;
	static final int ANIMATION_PAUSE_FIRST = 1600;
	static final int ANIMATION_PAUSE_INIT = 1000;

	/**
	 * Bundle keys on loadHandler messages: sendLoadHandlerOutOfMemory sets KEY_OUT_OF_MEMORY and
	 * sendLoadHandler sets KEY_MAX_LOADING.
	 */
	public static final String KEY_OUT_OF_MEMORY = "outOfMemory";
	public static final String KEY_MAX_LOADING = "maxLoading";
	public static final String KEY_PROVIDER_GROUPS = "providerGroups";

	/**
	 * Once a MapObject's loadExceptions reaches this, load(object, ...) and onDraw stop requesting
	 * it until reset() sets the counters back to zero.
	 */
	static final int MAX_LOAD_EXCEPTIONS = 4;

	final static AtomicInteger numberOfThreads = new AtomicInteger(0);

	/**
	 * One label per radar frame. sendTime sends times[index - 1], so frame slot 1 uses times[0].
	 */
	String[] times;

	/**
	 * Same as the full constructor, with fresh set to false.
	 */
	public MyOverlay(final Context context, final double[] coordinates,
			final Handler loadHandler, final int intervalInMins, int animationLength,
			final int animationRate, float density,
			final boolean viewingDirection, final int orientation,
			final View parent, GoogleMap map, final boolean timeAgo,
			final int alphaPercent, final Handler timeHandler,
			final boolean tvLayout, boolean showMap, TextView copyrightHolder) {

		this(context, coordinates, loadHandler, intervalInMins, animationLength,
				animationRate, density, viewingDirection, orientation, parent,
				map, timeAgo, alphaPercent, timeHandler, tvLayout, false, showMap, copyrightHolder);
	}

	/**
	 * Stores the settings, derives the frame labels, alpha and margins, then starts four load
	 * threads, the supervisor, the recycler and ParallelDraw. Those thread objects already exist
	 * because instance initializer blocks run before this body. The Handlers built in those blocks
	 * attach to the calling thread's Looper, so construction needs a thread that has one.
	 */
	public MyOverlay(final Context context, final double[] coordinates,
			final Handler loadHandler, final int intervalInMins, int animationLength,
			final int animationRate, float density,
			final boolean viewingDirection, final int orientation,
			final View parent, GoogleMap map, final boolean timeAgo,
			final int alphaPercent, final Handler timeHandler,
			final boolean tvLayout, final boolean fresh, boolean showMap, TextView copyrightHolder) {
		super(context);
		// Marker image. onDraw places its bottom centre on the location and turns it around that
		// point.
		arrow = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.arrow);
		this.parent = parent;
		this.map = map;
		this.context = context;
		this.copyrightHolder = copyrightHolder;

		// Index 0 is the longitude and index 1 the latitude, as the range check and the
		// GeomagneticField arguments below show.
		location = new double[] { coordinates[0], coordinates[1] };

		kmLocation = GeoToolDouble.getKmDefault(coordinates, kmLocation);

		// Declination is only computed for longitudes within ±180 and latitudes within ±85.
		// Elsewhere it stays 0, and the arrow turns by the raw compass value.
		if (coordinates != null && coordinates[0] >= -180
				&& coordinates[0] <= 180 && coordinates[1] >= -85
				&& coordinates[1] <= 85) {
			GeomagneticField field = new GeomagneticField(
					(float) coordinates[1], (float) coordinates[0], 0f,
					System.currentTimeMillis());
			declination = field.getDeclination();
		}

		this.loadHandler = loadHandler;

		// Clamped to 1..13, so 20 becomes 13. frameObjects then gets animationLength + 1 slot
		// maps, with slot 0 for base-map tiles.
		if (animationLength < 1) {
			animationLength = 1;
		} else if (animationLength > 13) {
			animationLength = 13;
		}

		this.animationLength = animationLength;
		this.animationRate = animationRate;

		this.intervalInMins = intervalInMins;

		frameObjects = new HashMap[animationLength + 1];

		for (int i = 0; i <= animationLength; i++) {
			frameObjects[i] = new HashMap<XYObject, MyOverlay$MapObject>();
		}

		// A format string with one numeric argument, filled with minutes for each frame in timeAgo
		// mode.
		time = context.getText(R.string.timeAgo).toString();
		this.density = density;
		// Densities of 1.33 and up count as hd and select the map path prefix.
		hd = density >= 1.33f;
		mapPrefix = hd ? "hdmz/" : "mz/";

		mPaint.setTextSize(8 * density);
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setColor(Color.BLACK);

		times = new String[animationLength];

		this.timeAgo = timeAgo;

		// Labels count minutes back. With 5-minute intervals and rate 2, label 3 reads 30.
		// times[0] stays null for the newest frame.
		if (this.timeAgo) {
			for (int i = animationLength - 1; i >= 1; i--) {
				times[i] = String.format(time, i * intervalInMins * animationRate);
			}

			times[0] = null;
		} else {
			prettyTimeFormat = Util.getPrettyTimeFormat(context);

			// Clock labels start one interval before the last interval boundary. At 14:37 with
			// 5-minute intervals, 37 % 5 = 2, so the clock goes back 7 minutes to 14:30. Each
			// following label is intervalInMins * animationRate earlier.
			Calendar current = Calendar.getInstance();
			int temp = current.get(Calendar.MINUTE);
			temp = temp % intervalInMins;
			current.add(Calendar.MINUTE, -temp - intervalInMins);

			for (int i = 0; i < animationLength; i++) {
				times[i] = prettyTimeFormat.format(current.getTime());
				current.add(Calendar.MINUTE, -intervalInMins * animationRate);
			}
		}

		// alphaPercent is a transparency: 0 gives 255 (opaque), and 40 gives 255 - 10200 / 100 =
		// 153 in integer arithmetic.
		mapAlpha = 255 - alphaPercent * 255 / 100;

		// Maps codes 0 to 3 to degrees; any other code leaves orientation at 0.
		if (orientation == 0) {
			this.orientation = 0;
		} else if (orientation == 1) {
			this.orientation = 90;
		} else if (orientation == 2) {
			this.orientation = 180;
		} else if (orientation == 3) {
			this.orientation = 270;
		}

		// Must be set before setViewingDirection, which does nothing without a sensor manager.
		sensorManager = SensorManagerHelper.getSensorManager(context);

		setViewingDirection(viewingDirection);

		this.timeHandler = timeHandler;

		separator = context.getText(R.string.separator).toString();

		if (tvLayout) {
			if (Util.isGoogleTV(context)) {
				if (density > 1 && density < 1.5f) {
					left += 122;
					right += 45;
				} else {
					left += 133;
					right += 54;
					top += 2;
				}
			} else {
				top += 48;
			}
		}

		this.fresh = fresh;

		this.showMap = showMap;

		osmCopyright = getContext().getText(R.string.osm_copyright).toString();

		// Four workers with ids 0 to 3: the first two receive showMap, the last two false. The
		// supervisor treats workers at odd list positions differently from those at even ones.
		MyOverlay$LoadThread2 thread = new MyOverlay$LoadThread2(this, 0, showMap);
		loadThreads.add(thread);
		thread.start();
		thread = new MyOverlay$LoadThread2(this, 1, showMap);
		loadThreads.add(thread);
		thread.start();
		thread = new MyOverlay$LoadThread2(this, 2, false);
		loadThreads.add(thread);
		thread.start();
		thread = new MyOverlay$LoadThread2(this, 3, false);
		loadThreads.add(thread);
		thread.start();

		// The supervisor runs one step above minimum priority.
		supervisor.setPriority(Thread.MIN_PRIORITY + 1);
		supervisor.start();
		recycler.start();
		parallel.start();

		sendTime();
	}

	/**
	 * Lays out the tile grid of one layer over bounds and appends a TileObject for every column
	 * and row that covers it at the given zoom, scale and tile size. Each still-used tile of the
	 * same zoom is removed from oldTiles, so only the rest gets recycled. Returns the screen x
	 * where the last column ends. The position comes from this.kmTopLeft, which callers set. The
	 * marker offset is updated only when doLocation is true.
	 */
	private int findVisibleImpl(double[] topLeft, final Rect bounds,
			final MyArrayList oldTiles, int boundHeight,
			final boolean doLocation, double scale, double pixelPerKm,
			ArrayList<MyOverlay$TileObject> tiles, int zoom, double tileWidth, double tileHeight, boolean map) {
		final double[] kmTopLeft = this.kmTopLeft;

		final double[] kmLocation = this.kmLocation;

		final float[] pixelTopLeft = this.pixelTopLeft;

		// Top-left in unscaled tile pixels; 700 px, for example, gives column 700 / 256 = 2.
		pixelTopLeft[0] = (float) (kmTopLeft[0] * pixelPerKm);
		pixelTopLeft[1] = (float) (kmTopLeft[1] * pixelPerKm);

		if (bounds.bottom - bounds.top < boundHeight) {
			boundHeight = bounds.bottom - bounds.top;
		}

		// Screen pixels per km after scaling, used for the marker offset.
		final double total = pixelPerKm * scale;

		if (doLocation) {
			pixelLocation[0] = MMath.round((kmLocation[0] - kmTopLeft[0])
					* total);
			pixelLocation[1] = MMath.round((kmLocation[1] - kmTopLeft[1])
					* total);

			pixelLocationSpan = MMath.round(40003.200000000004 * total);
		}

		int tileX = (int) (pixelTopLeft[0] / TILE_WIDTH);
		int tileY = (int) (pixelTopLeft[1] / TILE_HEIGHT);

		// Columns needed to span the width. With 1080 px and tiles scaled to 384 px, ceil(2.8) = 3
		// more, so tileX 2 ends at 5. The result is then clamped to the zoom's last column, e.g. 7
		// at zoom 3.
		int maxTileX = tileX + MMath.ceil((bounds.right - bounds.left) / tileWidth);

		int realMaxTileX = MAX_TILE_X[zoom] - 1;

		if (maxTileX > realMaxTileX) {
			maxTileX = realMaxTileX;
		}

		int maxTileY = tileY + MMath.ceil((bounds.bottom - bounds.top) / tileHeight);

		int realMaxTileY = MAX_TILE_Y[zoom] - 1;

		// At zoom 0 the limit is -2, so no row clamp applies there.
		if (realMaxTileY > 0 && maxTileY >= realMaxTileY) {
			maxTileY = realMaxTileY;
		}

		// Top-left in screen pixels. A tile's left edge is bounds.left + x * tileWidth minus this
		// value: 0 + 2 * 384 - 700 * 1.5 = -282, so column 2 starts 282 px left of the view.
		final double scaledPixelLocX = pixelTopLeft[0] * scale;
		final double scaledPixelLocY = pixelTopLeft[1] * scale;

		// If no column is laid out, the full width is returned, which stops the caller's date-line
		// loop.
		int pixelXm = bounds.right;

		for (int x = tileX; x <= maxTileX; x++) {
			double tempDouble = bounds.left + x * tileWidth - scaledPixelLocX;
			int pixelX = (int) tempDouble;
			int pixelXEnd = (int) (tempDouble + tileWidth);

			// The right edge of the last column is returned to continue from there
			if (x == maxTileX) {
				pixelXm = pixelXEnd;
			}

			for (int y = tileY; y <= maxTileY; y++) {
				tempDouble = bounds.top + y * tileHeight
						- scaledPixelLocY;
				int pixelY = (int) tempDouble;
				int pixelYm = (int) (tempDouble + tileHeight);

				MyOverlay$TileObject newTileObject = new MyOverlay$TileObject(map, x, y, zoom,
						pixelX, pixelY, pixelXEnd, pixelYm);

				tiles.add(newTileObject);

				// Each match that oldTiles.indexOf finds from the current position is removed if
				// it has the same zoom. After a removal the position stays put, because the next
				// element moves into it; a match of another zoom is stepped over. The loop ends
				// when no further match is found.
				int index = 0;

				// Still visible tiles of the same zoom are not recycled
				do {
					index = oldTiles.indexOf(newTileObject, index);

					if (index >= 0) {
						if (newTileObject.zoom == ((MyOverlay$TileObject) oldTiles
								.get(index)).zoom) {
							oldTiles.remove(index);

							index--;
						}

						index++;
					}
				} while (index >= 0);
			}
		}

		return pixelXm;		
	}

	/**
	 * Returns the slot's MapObject for the tile, creating it under that slot map's lock so two
	 * threads cannot create two. An index outside 0..animationLength gives null, which every
	 * caller checks.
	 */
	private MyOverlay$MapObject getAndCreate(final XYObject tileObject, final int index) {
		MyOverlay$MapObject object = null;

		if (index >= 0 && index < frameObjects.length) {
			synchronized (frameObjects[index]) {
				object = frameObjects[index].get(tileObject);

				if (object == null) {
					object = new MyOverlay$MapObject();
					frameObjects[index].put(tileObject, object);
				}
			}
		}

		return object;
	}

	/**
	 * Picks a power-of-two subsample factor no larger than 1/scale and at least 1. Scale 0.3 gives
	 * 3, made even to 2. Scale 0.15 gives 6, then 4, since 6 is not a power of two. Any scale of 1
	 * or more ends at 0 or 1 and is raised to 1. A sampleSize of 0 therefore never matches a
	 * result.
	 */
	private int getSampleSize(double scale) {
		int sampleSize;

		sampleSize = MMath.floor(1.0 / scale);

		if (sampleSize % 2 == 1) {
			sampleSize--;
		}

		while (sampleSize > 0 && !isPowerOfTwo(sampleSize)) {
			sampleSize -= 2;
		}

		if (sampleSize < 1) {
			sampleSize = 1;
		}
		return sampleSize;
	}

	/**
	 * Queues one request unless the object is already loading or has failed MAX_LOAD_EXCEPTIONS
	 * times. The flag is set before queuing, so repeated calls for the same tile add nothing, and
	 * it is cleared again if recycle is already set. recycle is read under the loadObjects lock,
	 * which recycle() also uses to set it, so nothing is queued once recycling has begun. Every
	 * caller holds the object's lock.
	 */
	private void load(MyOverlay$MapObject object, final int x, final int y, int index,
			int sampleSize, int zoom) {

		if (!object.loading && object.loadExceptions < MAX_LOAD_EXCEPTIONS) {
			object.loading = true;

			synchronized (loadObjects) {
				if (recycle) {
					object.loading = false;

					return;
				}

				loadObjects.add(new MyOverlay$LoadObject(x, y, index, sampleSize,
						zoom));
				// Wakes any thread waiting on the loadObjects monitor.
				loadObjects.notifyAll();
			}

			// what = 1 counts one more pending load; refresh() and pause() send negative counts
			// for dropped requests.
			sendLoadHandler(1, INVALIDATE);
		}
	}

	/**
	 * (n - 1) & n clears the lowest set bit, leaving 0 only when n has a single bit: 8 gives 7 & 8
	 * = 0, while 6 gives 5 & 6 = 4. n > 0 rejects 0 and Integer.MIN_VALUE, whose single bit would
	 * pass the first test.
	 */
	private static boolean isPowerOfTwo(final int n) {
		return ((n - 1) & n) == 0 && n > 0;
	}

	/**
	 * Request queue shared with the load threads and the supervisor. Its monitor also guards the
	 * recycle and recycled flags.
	 */
	ArrayList<MyOverlay$LoadObject> loadObjects = new ArrayList<MyOverlay$LoadObject>(16);

	final void prepareCopyright(Paint paint) {
		String copyright = (showMap ? osmCopyright : "") + Util.getSource(context, copyrights, separator);

		// Without the base map, the first two characters are cut off; text shorter than two
		// characters is kept as it is.
		if (copyright.length() >= 2 && !showMap) {
			copyright = copyright.substring(2);
		}

		copyrightHolderSetter.setCopyright(copyright);
		loadHandler.post(copyrightHolderSetter);

		synchronized (copyrights) {
			copyrights.clear();
			copyrights.add(copyright);
		}
	}

	private Bitmap arrow;

	/**
	 * Marker offset in screen pixels from the bounds' top-left; -1 until first computed.
	 */
	private int[] pixelLocation = new int[] { -1, -1 };
	int pixelLocationSpan;
	private double[] kmLocation;
	private double[] location;

	/**
	 * Recomputes the marker offset from the km coordinates, e.g. (120 - 100) km * 2 px/km * 1.5 =
	 * 60 px. A new array is assigned, so a reader that already took pixelLocation keeps a
	 * consistent pair.
	 */
	private void recalculatePixelLocation() {
		pixelLocation = new int[] {
				MMath.round((kmLocation[0] - kmTopLeft[0])
						* pixelPerKm * scale),
						MMath.round((kmLocation[1] - kmTopLeft[1])
								* pixelPerKm * scale) };
	}

	/**
	 * Sends the current frame's label as message obj with what = -1; index counts from 1, hence
	 * index - 1.
	 */
	final void sendTime() {
		if (timeHandler != null) {
			Message msg = timeHandler.obtainMessage(-1, times[index - 1]);
			timeHandler.sendMessage(msg);
		}
	}

	/**
	 * Pixels per km at the radar tiles' source zoom; setZoom replaces it from PIXEL_PER_KMS.
	 */
	private double pixelPerKm = 0.8176460266113281;
	/**
	 * Km position of the view's top-left. setZoom sets it; findVisible moves it for the date-line
	 * pass and then restores it.
	 */
	private double[] kmTopLeft;
	private double[] kmBottomRight;
	private float[] pixelTopLeft;
	boolean hd;
	private float declination;
	private boolean viewingDirection;
	ArrayList<String> copyrights = new ArrayList<String>(0);

	private String separator;
	/**
	 * Radar tiles on screen. The list doubles as the lock for tile state, taken by ParallelDraw,
	 * load, isLoading, refresh and onDraw.
	 */
	ArrayList<MyOverlay$TileObject> tiles;

	double[] topLeft;
	double[] bottomRight;

	Rect bounds;
	/**
	 * Starts empty. Share-mode drawing takes its right edge as the wrapping width.
	 */
	Rect oldBounds = new Rect(0, 0, 0, 0);

	private String time;
	boolean timeAgo;

	DateFormat prettyTimeFormat;

	/**
	 * Alpha
	 */
	private int mapAlpha = 100;

	int orientation;

	/**
	 * Margins in dip
	 */
	private int top = 4, left = 4, right = 4;

	/**
	 * Radius in screen pixels; a negative value hides the circle.
	 */
	private int radiusPixel = -1;
	private RectF oval;
	/**
	 * Canvas start angle and sweep of the sector; a sweep of 0 draws a full circle.
	 */
	private int sectorFrom;
	private int sectorFromTo;
	private float radius;
	/**
	 * Radius adapted by GeoToolDouble.adaptRadius at the location. It is kept so that zoom changes
	 * only need to multiply it by pixelPerKm * scale.
	 */
	private double radiusEquator;
	private int radiusTransparency = -1;

	int sampleSize;
	/**
	 * scale = originalScale * plus. originalScale is the power of two between the displayed zoom
	 * and the zoom the tiles are fetched at; plus is the fine factor between levels.
	 */
	private double scale;
	private double originalScale;
	private double tileWidth;
	private double tileHeight;
	private MyArrayList tempTiles;

	private float density;

	/**
	 * Zoom the radar tiles are fetched at, capped at 9; -1 until setZoom runs.
	 */
	int realZoom;

	float rotation;

	double[] oldTopLeft;
	double[] oldBottomRight;

	/**
	 * Displayed zoom chosen by setZoom; the initial -1 makes the first call set up both layers.
	 */
	int zoom = -1;

	Paint mPaint;

	/**
	 * Current and previous radar frame slot, 1..animationLength. Changed under indexLock and
	 * volatile because worker threads read them.
	 */
	volatile int index;
	volatile int previousIndex;
	MyOverlay$AnimationThread animation;

	/**
	 * Base-map counterparts of the radar zoom, scale and tile fields; the base map's fetch zoom is
	 * capped at 11.
	 */
	int map_realZoom;
	private double map_pixelPerKm;
	private double map_scale;
	private double originalMap_scale;
	private double tileWidthMap;
	private double tileHeightMap;
	int map_sampleSize;
	private boolean shareMode;
	private ArrayList<MyOverlay$TileObject> map_tiles;
	private MyArrayList tempTilesMap;
	private MyOverlay$Recycler recycler;
	MyOverlay$CopyrightHolderSetter copyrightHolderSetter;
	boolean showMap;
	private Rect bitmapR;
	SensorManager sensorManager;
	private SensorEventListener sensorEventListener;
	private Sensor sensor;
	private Object sensorInvalidateSync;
	private Handler sensorHandler;

	/**
	 * Guards animation, so only one animation thread is started at a time.
	 */
	Object animationLock;
	/**
	 * Scratch top-left for findVisible, so the caller's array is not overwritten when the
	 * date-line pass moves it to -180.
	 */
	private double[] floatTopLeft;
	private Handler timeHandler;

	CachedLoader loader;

	/**
	 * One map per frame slot, from tile to MapObject; each map is its own lock.
	 */
	private HashMap<XYObject, MyOverlay$MapObject>[] frameObjects;

	private ParallelDraw parallel;
	private String osmCopyright;

	/**
	 * Guards draw, which stays true while a redraw from lazyInvalidate is pending.
	 */
	private Object invalidateSync;
	private boolean draw;
	private Handler handler;
	
	final String mapPrefix;

	/**
	 * Tiles no longer visible. findVisible appends to it and notifies its monitor.
	 */
	ArrayList<MyOverlay$TileObject> recycling = new ArrayList<MyOverlay$TileObject>(10);
    Object loaderSync;
    
	/**
	 * recycle is set when recycle() starts and makes load() and onDraw back out. recycled is set
	 * when recycle() has finished, even after an error.
	 */
	boolean recycled;
	
	boolean recycle;

	View parent;
	
	protected GoogleMap map;
	
	int animationLength;
	int intervalInMins;
	/**
	 * Load workers in creation order; the supervisor relies on their positions.
	 */
	ArrayList<MyOverlay$LoadThread2> loadThreads = new ArrayList<MyOverlay$LoadThread2>(6);
	private Handler loadHandler;
	boolean fresh;
	/**
	 * Set to null by refresh() and refreshCertainly(). While it is null and a frame other than 1
	 * is shown, load() also requests one tile of frame 1. Guarded by latestSync.
	 */
	Calendar latest;
	final Object indexLock = new Object();

	TextView copyrightHolder;
	int animationRate;
	Object latestSync;

	Context context;
	
	Thread supervisor;

	{
		// Instance initializers run after View's constructor and before the constructor body, so
		// the threads and handlers created here already exist when the body starts them.
		parallel = new ParallelDraw();
		bitmapR = new Rect();

		copyrightHolderSetter = new MyOverlay$CopyrightHolderSetter(this);

		sensorInvalidateSync = new Object();

		// Redraws for the compass updates that sensorInvalidate schedules.
		sensorHandler = new Handler(new Handler.Callback() {

			// Interface
			public boolean handleMessage(Message msg) {
				invalidate();
				return true;
			}
		});

		floatTopLeft = new double[2];
		kmTopLeft = new double[2];

		kmBottomRight = new double[2];

		loaderSync = new Object();

		invalidateSync = new Object();

		// Runs invalidate for lazyInvalidate and clears draw, so the next request gets through.
		handler = new Handler(new Handler.Callback() {

			// Interface
			public boolean handleMessage(Message msg) {
				invalidate();
				draw = false;
				return true;
			}
		});

		// Every 7666 to 8665 ms, under the loadThreads lock, clears loadObject on busy workers at
		// even positions. For the first busy worker at an odd position, when more than one request
		// is queued, it searches from queue position 2 for a request of the current or previous
		// frame.
		supervisor = new Thread("MyOverlay$Supervisor") {
			
			public void run() {
				for (;;) {
					synchronized (loadThreads) {
						MyOverlay$LoadObject load = null;
						loadLoop: for (int i = 0; i < loadThreads.size(); i++) {
							MyOverlay$LoadThread2 loadThread = loadThreads.get(i);

							if (loadThread.loadObject != null) {
								if (i % 2 == 0) {
									loadThread.loadObject = null;
								} else {
									if (load == null) {
										synchronized (indexLock) {
											if (loadObjects.size() > 1) {
												synchronized (loadObjects) {
													for (int j = 2; j < loadObjects
															.size(); j++) {
														MyOverlay$LoadObject load2 = loadObjects
																.get(j);

														// On a match at j, the request at j moves to
														// position 1 and the former position-1 request moves
														// to position 2. [A, B, C, D] with D matching
														// becomes [A, D, B, C], and B is then handed to the
														// first idle worker at an odd position.
														if (index == load2.index
																|| previousIndex == load2.index) {
															load = loadObjects
																	.get(1);
															loadObjects.remove(1);

															load2 = loadObjects
																	.get(j - 1);
															loadObjects
																	.remove(j - 1);

															loadObjects
																	.add(1,
																			load2);
															loadObjects.add(2,
																			load);

															break loadLoop;
														}
													}
												}
											}
										}
									}
								}
							}
						}

						if (load != null) {
							// Idle means the worker has no loadObject and is in the WAITING state.
							for (int i = 1; i < loadThreads.size(); i += 2) {
								MyOverlay$LoadThread2 loadThread = loadThreads.get(i);

								if (loadThread.loadObject == null
										&& loadThread.getState() == Thread.State.WAITING) {
									loadThread.loadObject = load;

									break;
								}
							}
						}
					}

					// An interrupt, as sent by recycle(), ends the loop.
					try {
						Thread.sleep(7666 + (int) (Math.random() * 1000));
					} catch (final InterruptedException e) {
						break;
					}
				}
			}
		};
	}

	{
		mPaint = new Paint();

		tempTiles = new MyArrayList(4);

		density = 1f;

		topLeft = new double[] { 360, 360 };
		bottomRight = new double[] { 360, 360 };

		// 360 lies outside any longitude, so ParallelDraw's first pass always sees a change
		// against these values.
		oldTopLeft = new double[] { 360, 360 };
		oldBottomRight = new double[] { 360, 360 };

		bounds = new Rect(0, 0, 0, 0);

		pixelTopLeft = new float[2];

		// Frames start at slot 1, the newest.
		index = 1;
		previousIndex = 1;
		
		sampleSize = 1;

		animationLock = new Object();
		animation = null;
	}

	{
		realZoom = -1;
		scale = 1;
		originalScale = 1;

		// Base-map defaults until setZoom runs; PIXEL_PER_KMS is indexed by zoom.
		map_realZoom = 7;
		map_pixelPerKm = PIXEL_PER_KMS[map_realZoom];
		map_scale = 1;
		originalMap_scale = 1;
		map_sampleSize = 1;
	}

	{
		map_tiles = new ArrayList<MyOverlay$TileObject>(4);
		tempTilesMap = new MyArrayList(4);
	}

	{
		// Started in the constructor and interrupted by recycle().
		recycler = new MyOverlay$Recycler(this);
	}

	{
		kmLocation = new double[2];
		oval = new RectF();

		tiles = new ArrayList<MyOverlay$TileObject>(4);

		latestSync = new Object();
	}

	/**
	 * Looks up without creating. Returns null when the entry is absent or the index is outside
	 * 0..animationLength.
	 */
	MyOverlay$MapObject get(final XYObject tileObject, final int index) {
		MyOverlay$MapObject object = null;

		if (index >= 0 && index < frameObjects.length) {
			synchronized (frameObjects[index]) {
				object = frameObjects[index].get(tileObject);
			}
		}

		return object;
	}

	/**
	 * No range check here: index must lie within 0..animationLength.
	 */
	final MyOverlay$MapObject remove(final XYObject tileObject, final int index) {
		MyOverlay$MapObject object;

		synchronized (frameObjects[index]) {
			object = frameObjects[index].remove(tileObject);
		}

		return object;
	}

	/**
	 * Fetches the shared CachedLoader once under loaderSync, so concurrent first calls see the
	 * same instance.
	 */
	CachedLoader getCachedLoader() {
		synchronized (loaderSync) {
			if (loader == null) {
				loader = CachedLoader.getInstance(getContext());
			}
		}

		return loader;
	}

	/**
	 * Rebuilds tiles and map_tiles for the new view under the tiles lock. The old lists move into
	 * scratch lists, findVisibleImpl takes back whatever stays visible, and the rest is moved to
	 * the recycling list afterwards. bounds is changed while wrapping, so callers pass a copy.
	 */
	void findVisible(final double[] topLeft,
			final double[] bottomRight, final Rect bounds,
			final Projection projection, final int boundHeight) {
		MyArrayList oldTiles = tempTiles;

		MyArrayList oldMapTiles = tempTilesMap;

		synchronized (tiles) {
			oldTiles.addAll(tiles);
			tiles.clear();

			oldMapTiles.addAll(map_tiles);
			map_tiles.clear();
			
			int top, bottom, startX, endX;

            top = bounds.top;
			bottom = bounds.bottom;

			double[] topLeft2 = this.floatTopLeft;

			topLeft2[0] = topLeft[0];
			topLeft2[1] = topLeft[1];

			startX = findVisibleImpl(topLeft2, bounds, oldTiles, boundHeight, true,
					scale, pixelPerKm, tiles, realZoom, tileWidth, tileHeight, false);

			// The base map gets its own grid only when its scale or source resolution differs from
			// the radar's; otherwise its tiles are copies of the radar tiles, made at the end.
			if (scale != map_scale || pixelPerKm != map_pixelPerKm) {
				endX = findVisibleImpl(topLeft2, bounds, oldMapTiles, boundHeight,
						false, map_scale, map_pixelPerKm, map_tiles, map_realZoom, tileWidthMap, tileHeightMap, true);
			} else {
				endX = startX;
			}

			// Saved because the passes below point kmTopLeft at longitude -180. Restoring it keeps
			// recalculatePixelLocation relative to the real top-left.
			double[] savedKmTopLeft = new double[] { kmTopLeft[0], kmTopLeft[1] };

			// Continues behind the date line
			while (startX < bounds.right) {
				// Each further pass starts where the last column ended and lays out tiles from
				// longitude -180 until the width is covered.
				bounds.top = top;
				bounds.bottom = bottom;

				bounds.left = startX;

				topLeft2[0] = -180;
				kmTopLeft = GeoToolDouble.getKmDefault(topLeft2,
						kmTopLeft);

				startX = findVisibleImpl(topLeft2, bounds, oldTiles, boundHeight, false,
						scale, pixelPerKm, tiles, realZoom, tileWidth, tileHeight, false);
			}

			if (scale != map_scale || pixelPerKm != map_pixelPerKm) {
				while (endX < bounds.right) {
					bounds.top = top;
					bounds.bottom = bottom;

					bounds.left = endX;

					topLeft2[0] = -180;
					kmTopLeft = GeoToolDouble.getKmDefault(topLeft2,
							kmTopLeft);

					endX = findVisibleImpl(topLeft2, bounds, oldMapTiles, boundHeight, false,
							map_scale, map_pixelPerKm, map_tiles, map_realZoom, tileWidthMap, tileHeightMap, true);
				}
			}

			kmTopLeft = savedKmTopLeft;

			if (scale == map_scale && pixelPerKm == map_pixelPerKm) {
				for (MyOverlay$TileObject object : tiles) {
					map_tiles.add(object.toMap());
				}
			}
		}

		// Leftovers are handed over after the tiles lock is released.
		if (oldTiles.size() > 0) {
			synchronized (recycling) {
				recycling.addAll(oldTiles);
				recycling.notifyAll();
			}

			oldTiles.clear();
		}

		if (oldMapTiles.size() > 0) {
			synchronized (recycling) {
				recycling.addAll(oldMapTiles);
				recycling.notifyAll();
			}

			oldMapTiles.clear();
		}
	}

	/**
	 * True, if the base map is shown below the radar
	 */
	public boolean isShowMap() {
		return showMap;
	}

	/**
	 * Only done, if its animation is not running. It creates a new animation
	 * thread and starts it.
	 */
	@Override
	public void start(final boolean backward) {
		// The check and the start happen under animationLock, so two calls cannot start two
		// threads.
		synchronized (animationLock) {
			if (animation == null || !animation.isAlive()) {
				animation = new MyOverlay$AnimationThread(this, backward);
				animation.start();
			}
		}
	}

	/**
	 * what carries the change in pending loads, and total goes to arg1. KEY_MAX_LOADING counts
	 * every frame while animating: 6 tiles × 13 frames = 78, plus 6 base-map tiles = 84 when the
	 * map shows.
	 */
	void sendLoadHandler(int what, int total) {
		Message msg = loadHandler.obtainMessage(what, total, 4);

		Bundle bundle = new Bundle();

		int size;

        synchronized (tiles) {
			if (isRunning()) {
				size = tiles.size() * animationLength;
			} else {
				size = tiles.size();
			}

			bundle.putInt(KEY_MAX_LOADING, showMap ? size + map_tiles.size()
					: size);
		}

		msg.setData(bundle);

		loadHandler.sendMessage(msg);
	}

	void sendLoadHandlerOutOfMemory() {
		// Sent with what 0, carrying only the flag in the bundle.
		Message msg = loadHandler.obtainMessage();

		Bundle bundle = new Bundle();

		bundle.putBoolean(KEY_OUT_OF_MEMORY, true);

		msg.setData(bundle);

		loadHandler.sendMessage(msg);
	}

	/**
	 * Set by the first load(); until then both isLoading methods report true.
	 */
	boolean initialLoad;

	/**
	 * True, while nothing was loaded yet or tiles are still being loaded
	 */
	@Override
	public boolean isLoading() {
		// Checks the queue first, then every radar frame's and the base map's loading flags. Locks
		// are taken in the order tiles, then the object, as elsewhere.
		if (!initialLoad) {
			return true;
		}

		boolean loading;

		synchronized (loadObjects) {
			loading = loadObjects.size() > 0;
		}

		if (loading) {
			return true;
		}

		synchronized (tiles) {
			for (int i = 1; i <= animationLength; i++) {
				for (MyOverlay$TileObject tileObject : tiles) {
					MyOverlay$MapObject object = get(tileObject, i);

					if (object != null) {
						synchronized (object) {
							if (object.loading) {
								return true;
							}
						}
					}
				}
			}

			for (MyOverlay$TileObject tileObject : map_tiles) {
				MyOverlay$MapObject object = get(tileObject, 0);

				if (object != null) {
					synchronized (object) {
						if (object.loading) {
							return true;
						}
					}
				}
			}

			return false;
		}
	}

	/**
	 * True, while tiles of the given frame are still being loaded. Frame 0 is
	 * the base map.
	 */
	boolean isLoading(int index) {
		// Frame 0 checks only base-map tiles and other frames only radar tiles. The queue itself
		// is not read; queued tiles show up through their loading flags.
		synchronized (tiles) {
			if (!initialLoad) {
				return true;
			}

			if (index == 0) {
				for (MyOverlay$TileObject tileObject : map_tiles) {
					MyOverlay$MapObject object = get(tileObject, 0);

					if (object != null) {
						synchronized (object) {
							if (object.loading) {
								return true;
							}
						}
					}
				}
			} else {
				for (MyOverlay$TileObject tileObject : tiles) {
					MyOverlay$MapObject object = get(tileObject, index);

					if (object != null) {
						synchronized (object) {
							if (object.loading) {
								return true;
							}
						}
					}
				}
			}

			return false;
		}
	}

	/**
	 * Requests every missing tile in a fixed order under the tiles lock. The base map comes first
	 * if shown, then one tile of frame 1 while latest is unknown and another frame shows, then the
	 * whole current frame. While animating, the frames from index down to 1 follow, then those
	 * from animationLength down to index + 1. Last comes the base map when it is hidden but
	 * loadMap is set. A tile is requested when it has no bitmap or one of another sample size.
	 */
	void load() {
		synchronized (tiles) {
			// When set, fresh is copied onto each radar MapObject before its check.
			final boolean fresh = this.fresh;

			if (!initialLoad) {
				initialLoad = true;
			}

			if (showMap) {
				for (MyOverlay$TileObject tileObject : map_tiles) {
					MyOverlay$MapObject object = getAndCreate(tileObject, 0);

					if (object != null) {

						synchronized (object) {
							if (object.bitmap == null
									|| object.bitmap.bitmap == null
									|| map_sampleSize != object.bitmap.sampleSize) {
								load(object, tileObject.x, tileObject.y, 0,
										map_sampleSize, tileObject.zoom);
							}
						}
					}
				}
			}

			if (!isRunning() && index != 1) {
				boolean latest;

				synchronized (latestSync) {
					latest = this.latest != null;
				}

				if (!latest && tiles.size() > 0) {
					MyOverlay$TileObject tileObject = tiles.get(0);
					MyOverlay$MapObject object = getAndCreate(tileObject, 1);

					if (object != null) {
						synchronized (object) {
							if (fresh) {
								object.fresh = fresh;
							}

							if (object.bitmap == null
									|| object.bitmap.bitmap == null
									|| sampleSize != object.bitmap.sampleSize) {
								load(object, tileObject.x, tileObject.y, 1,
										sampleSize, tileObject.zoom);
							}
						}
					}
				}
			}

			for (MyOverlay$TileObject tileObject : tiles) {
				MyOverlay$MapObject object = getAndCreate(tileObject, index);

				if (object != null) {
					synchronized (object) {
						if (fresh) {
							object.fresh = fresh;
						}

						if (object.bitmap == null
								|| object.bitmap.bitmap == null
								|| sampleSize != object.bitmap.sampleSize) {
							load(object, tileObject.x, tileObject.y, index,
									sampleSize, tileObject.zoom);
						}
					}
				}
			}

			if (isRunning()) {
				// For index 4 of 6 frames the order is 4, 3, 2, 1, then 6, 5.
				int index = this.index;

				for (int i = index; i >= 1; i--) {
					for (MyOverlay$TileObject tileObject : tiles) {
						MyOverlay$MapObject object = getAndCreate(tileObject, i);

						if (object != null) {

							synchronized (object) {
								if (object.bitmap == null
										|| object.bitmap.bitmap == null
										|| sampleSize != object.bitmap.sampleSize) {
									load(object, tileObject.x, tileObject.y, i,
											sampleSize, tileObject.zoom);
								}
							}
						}
					}
				}

				for (int i = animationLength; i > index; i--) {
					for (MyOverlay$TileObject tileObject : tiles) {
						MyOverlay$MapObject object = getAndCreate(tileObject, i);

						if (object != null) {

							synchronized (object) {
								if (object.bitmap == null
										|| object.bitmap.bitmap == null
										|| sampleSize != object.bitmap.sampleSize) {
									load(object, tileObject.x, tileObject.y, i,
											sampleSize, tileObject.zoom);
								}
							}
						}
					}
				}
			}

			if (!showMap && loadMap.get()) {
				for (MyOverlay$TileObject tileObject : map_tiles) {
					MyOverlay$MapObject object = getAndCreate(tileObject, 0);

					if (object != null) {
						synchronized (object) {
							if (object.bitmap == null
									|| object.bitmap.bitmap == null
									|| map_sampleSize != object.bitmap.sampleSize) {
								load(object, tileObject.x, tileObject.y, 0,
										map_sampleSize, tileObject.zoom);
							}
						}
					}
				}
			}


		}
	}

	/**
	 * Requests all missing tiles of all frames, starting with the current one.
	 */
	@Override
	public void loadAll() {
		// Same order as load() but without the animation check; it neither sets initialLoad nor
		// copies fresh.
		synchronized (tiles) {
		if (showMap) {
			for (MyOverlay$TileObject tileObject : map_tiles) {
				MyOverlay$MapObject object = getAndCreate(tileObject, 0);

				if (object != null) {
					synchronized (object) {
						if (object.bitmap == null
								|| object.bitmap.bitmap == null
								|| map_sampleSize != object.bitmap.sampleSize) {
							load(object, tileObject.x, tileObject.y, 0,
									map_sampleSize, tileObject.zoom);
						}
					}
				}
			}
		}

		if (index != 1) {
			boolean latest;

			synchronized (latestSync) {
				latest = this.latest != null;
			}

			if (!latest && tiles.size() > 0) {
				MyOverlay$TileObject tileObject = tiles.get(0);
				MyOverlay$MapObject object = getAndCreate(tileObject, 1);

				if (object != null) {
					synchronized (object) {
						if (object.bitmap == null
								|| object.bitmap.bitmap == null
								|| sampleSize != object.bitmap.sampleSize) {
							load(object, tileObject.x, tileObject.y, 1,
									sampleSize, tileObject.zoom);
						}
					}
				}
			}
		}

		for (MyOverlay$TileObject tileObject : tiles) {
			MyOverlay$MapObject object = getAndCreate(tileObject, index);

			if (object != null) {
				synchronized (object) {
					if (object.bitmap == null
							|| object.bitmap.bitmap == null
							|| sampleSize != object.bitmap.sampleSize) {
						load(object, tileObject.x, tileObject.y, index,
								sampleSize, tileObject.zoom);
					}
				}
			}
		}

		int index = this.index;

		for (int i = index; i >= 1; i--) {
			for (MyOverlay$TileObject tileObject : tiles) {
				MyOverlay$MapObject object = getAndCreate(tileObject, i);

				if (object != null) {
					synchronized (object) {
						if (object.bitmap == null
								|| object.bitmap.bitmap == null
								|| sampleSize != object.bitmap.sampleSize) {
							load(object, tileObject.x, tileObject.y, i,
									sampleSize, tileObject.zoom);
						}
					}
				}
			}
		}

		for (int i = animationLength; i > index; i--) {
			for (MyOverlay$TileObject tileObject : tiles) {
				MyOverlay$MapObject object = getAndCreate(tileObject, i);

				if (object != null) {
					synchronized (object) {
						if (object.bitmap == null
								|| object.bitmap.bitmap == null
								|| sampleSize != object.bitmap.sampleSize) {
							load(object, tileObject.x, tileObject.y, i,
									sampleSize, tileObject.zoom);
						}
					}
				}
			}
		}

		if (!showMap && loadMap.get()) {
			for (MyOverlay$TileObject tileObject : map_tiles) {
				MyOverlay$MapObject object = getAndCreate(tileObject, 0);

				if (object != null) {
					synchronized (object) {
						if (object.bitmap == null
								|| object.bitmap.bitmap == null
								|| map_sampleSize != object.bitmap.sampleSize) {
							load(object, tileObject.x, tileObject.y, 0,
									map_sampleSize, tileObject.zoom);
						}
					}
				}
			}
		}
		}
	}

	/**
	 * When set, load() and loadAll() also fetch base-map tiles while the map is hidden.
	 */
	AtomicBoolean loadMap = new AtomicBoolean(false);

	/**
	 * Drops pending loads and marks the radar bitmaps of all frames as
	 * outdated.
	 */
	@Override
	public void refresh() {
		// Bitmaps are kept and still drawn. sampleSize 0 matches no real sample size, so the next
		// load() or onDraw requests each tile again. Dropped requests come off the pending count
		// with -n, and loading flags are cleared because their requests are gone.
		synchronized (latestSync) {
			latest = null;
		}

		int n;

		synchronized (loadObjects) {
			n = loadObjects.size();

			loadObjects.clear();
		}

		sendLoadHandler(-n, INVALIDATE);

		synchronized (tiles) {
			for (MyOverlay$TileObject tileObject : tiles) {
				for (int index = 1; index <= animationLength; index++) {

					MyOverlay$MapObject object = getAndCreate(tileObject, index);

					if (object != null) {
						synchronized (object) {
							if (object.bitmap != null
									&& object.bitmap.bitmap != null) {
								object.bitmap.sampleSize = 0;
							}

							object.loading = false;
						}
					}
				}
			}
		}

		clearMapLoading();

		lazyInvalidate();
	}

	/** The base map's tiles (slot 0) are requested again after the load queue was dropped. */
	private void clearMapLoading() {
		// Only loading flags are cleared; bitmaps and sample sizes stay, so later load() calls
		// queue only tiles that are missing.
		synchronized (tiles) {
			for (MyOverlay$TileObject tileObject : map_tiles) {
				MyOverlay$MapObject object = get(tileObject, 0);

				if (object != null) {
					synchronized (object) {
						object.loading = false;
					}
				}
			}
		}
	}

	/**
	 * Like refresh(), but the newest frame is requested fresh.
	 */
	@Override
	public void refreshCertainly() {
		// Same steps as refresh(), except that frame 1 objects are also marked fresh.
		synchronized (latestSync) {
			latest = null;
		}

		int n;

		synchronized (loadObjects) {
			n = loadObjects.size();

			loadObjects.clear();
		}

		sendLoadHandler(-n, INVALIDATE);

		synchronized (tiles) {
			for (MyOverlay$TileObject tileObject : tiles) {
				MyOverlay$MapObject object = getAndCreate(tileObject, 1);

				if (object != null) {
					synchronized (object) {
						if (object.bitmap != null
								&& object.bitmap.bitmap != null) {
							object.bitmap.sampleSize = 0;
						}

						object.loading = false;

						object.fresh = true;
					}
				}

				for (int index = 2; index <= animationLength; index++) {

					object = getAndCreate(tileObject, index);

					if (object != null) {
						synchronized (object) {
							if (object.bitmap != null
									&& object.bitmap.bitmap != null) {
								object.bitmap.sampleSize = 0;
							}

							object.loading = false;
						}
					}
				}
			}
		}

		clearMapLoading();

		lazyInvalidate();
	}

	/**
	 * Resets the load error counters and loads again.
	 */
	@Override
	public void reset() {
		// Without this, a tile that failed MAX_LOAD_EXCEPTIONS times is never queued again.
		for (int i = 0; i <= animationLength; i++) {
			synchronized (frameObjects[i]) {
				for (MyOverlay$MapObject object : frameObjects[i].values()) {
					synchronized (object) {
						object.loadExceptions = 0;
					}
				}
			}
		}
		
		load();
	}

	/**
	 * Stops the animation and drops pending loads of other frames.
	 */
	@Override
	public void pause() {
		// The interrupt ends the animation thread; isRunning() reports false once the thread has
		// died.
		synchronized (animationLock) {
			if (animation != null && animation.isAlive()) {
				animation.interrupt();
			}
		}

		sendTime();
		lazyInvalidate();

		int index;

		// Requests for other frames are dropped, each with a -1 to the pending count, and i--
		// keeps the position after a removal. The entry is looked up by a new XYObject of the
		// request's x and y so its loading flag can be cleared.
		synchronized (indexLock) {
			index = this.index;
		}

		synchronized (tiles) {
			synchronized (loadObjects) {
				for (int i = 0; i < loadObjects.size(); i++) {
					MyOverlay$LoadObject loadObject = loadObjects.get(i);

					if (loadObject.index != index) {
						loadObjects.remove(i);
						i--;

						sendLoadHandler(-1, INVALIDATE);

						MyOverlay$MapObject object = get(
								new XYObject(loadObject.x, loadObject.y),
								loadObject.index);

						if (object != null) {
							object.loading = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Each loaded bitmap is removed and freed. Loading is stopped as well. The
	 * instance cannot be reused afterwards.
	 */
	@Override
	public void recycle() {
		// recycle is set first, under the loadObjects lock, so load() and onDraw back out before
		// threads are stopped and bitmaps freed.
		try {
			synchronized (loadObjects) {
				recycle = true;
			}

			pause();

			if (sensorEventListener != null && sensorManager != null) {
				// The listener is removed through two tasks, each receiving the other as an
				// argument; the fields are cleared at once.
				MyOverlay$UnregisterTask task = new MyOverlay$UnregisterTask(this);
				MyOverlay$UnregisterTask2 task2 = new MyOverlay$UnregisterTask2(this);

				task.executeParallel(sensorEventListener, sensor, task2);
				task2.executeParallel(new MyOverlay$UnregisterTask[] { task });

				sensorEventListener = null;
				sensor = null;
			}

			synchronized (loadObjects) {
				loadObjects.clear();
			}
			// The supervisor, load threads and recycler are interrupted, and parallel.recycle()
			// stops ParallelDraw.
			supervisor.interrupt();
			synchronized (loadThreads) {
				for (MyOverlay$LoadThread2 loadThread : loadThreads) {
					loadThread.interrupt();
				}
			}
			recycler.interrupt();
			if (parallel != null) {
				parallel.recycle();
			}

			// Each bitmap is recycled under its object's lock, and every slot map is emptied.
			for (int i = 0; i <= animationLength; i++) {
				synchronized (frameObjects[i]) {
					for (MyOverlay$MapObject object : frameObjects[i].values()) {
						synchronized (object) {
							object.loading = false;

							if (object.bitmap != null) {
								object.bitmap.recycle();
								object.bitmap = null;
							}
						}
					}

					frameObjects[i].clear();
				}
			}
		} finally {
			// recycled is set even if a step above throws.
			synchronized (loadObjects) {
				recycled = true;
			}
		}
	}

	/**
	 * Steps to the next newer frame, wrapping around to the oldest.
	 */
	@Override
	public void ff() {
		// Lower slots are newer: with 6 frames, 3 goes to 2 and 1 wraps to 6.
		synchronized (indexLock) {
			previousIndex = index;

			if (index == 1) {
				index = animationLength;
			} else {
				index--;
			}
		}

		sendTime();

		load();
		lazyInvalidate();
	}

	/**
	 * Steps to the next older frame, wrapping around to the newest.
	 */
	@Override
	public void rew() {
		// With 6 frames, 3 goes to 4 and 6 wraps to 1.
		synchronized (indexLock) {
			previousIndex = index;

			if (index == animationLength) {
				index = 1;
			} else {
				index++;
			}
		}

		sendTime();

		load();
		lazyInvalidate();
	}

	/**
	 * Oldest frame is taken for the animation.
	 */
	@Override
	public void first() {
		synchronized (indexLock) {
			previousIndex = index;
			index = animationLength;
		}

		sendTime();

		load();
		lazyInvalidate();
	}

	/**
	 * Newest frame is taken for the animation.
	 */
	@Override
	public void last() {
		synchronized (indexLock) {
			previousIndex = index;
			index = 1;
		}

		sendTime();

		load();
		lazyInvalidate();
	}

	/**
	 * True, if animation thread is currently running
	 */
	@Override
	public boolean isRunning() {
		synchronized (animationLock) {
			return animation != null && animation.isAlive();
		}
	}

	/**
	 * Index of current frame of the animation
	 */
	@Override
	public int index() {
		// Slots count from 1, so the newest frame is reported as 0.
		synchronized (indexLock) {
			return index - 1;
		}
	}

	/**
	 * Location of the marker on the radar map
	 */
	@Override
	public double[] getLocation() {
		// Returns a copy, so callers cannot change the stored location.
		return new double[] { location[0], location[1] };
	}

	/**
	 * Sets location of the marker on the radar map
	 */
	@Override
	public void setLocation(final double[] location) {
		// Acts only on a change. kmLocation is updated first because the radius and the marker
		// offset below are derived from it.
		if (this.location[0] != location[0] || this.location[1] != location[1]) {
			this.location = new double[] { location[0], location[1] };

			kmLocation = GeoToolDouble.getKmDefault(location, kmLocation);

			if (radius > 0) {
				radiusEquator = GeoToolDouble.adaptRadius(location, kmLocation, radius);
				radiusPixel = MMath.round(radiusEquator * pixelPerKm * scale);
			}

			// Declination is updated only within ±180 longitude and ±85 latitude; otherwise the
			// previous value stays.
			if (location != null && location[0] >= -180 && location[0] <= 180
					&& location[1] >= -85 && location[1] <= 85) {
				GeomagneticField field = new GeomagneticField(
						(float) location[1], (float) location[0], 0f,
						System.currentTimeMillis());
				declination = field.getDeclination();
			}

			recalculatePixelLocation();

			lazyInvalidate();
		}
	}

	/**
	 * Converts a radius in pixels to km.
	 */
	@Override
	public double convertRadius(int pixel) {
		// Converts screen pixels to km at the unadapted scale, then adapts to the location. With
		// pixelPerKm * scale = 2, 100 px is 50 km before adapting.
		return GeoToolDouble.adaptRadiusKm(location, kmLocation, pixel / (pixelPerKm * scale));
	}

	/**
	 * Shows a circle or a sector around the location. The angles are measured
	 * clockwise from north.
	 */
	@Override
	public void viewRadius(float radius, int radiusTransparency, int from, int to) {
		this.radius = radius;
		radiusEquator = GeoToolDouble.adaptRadius(location, kmLocation, radius);
		radiusPixel = MMath.round(radiusEquator * pixelPerKm * scale);
		this.radiusTransparency = radiusTransparency;

		// From 350 to 10 gives sweep -340 + 360 = 20 and start 350 - 90 = 260. Equal angles give
		// sweep 0, drawn as a full circle.
		int sweep = to - from;

		if (sweep < 0) {
			sweep += 360;
		}

		// Canvas angles start at east
		int start = from - 90;

		if (start < 0) {
			start += 360;
		} else if (start >= 360) {
			start -= 360;
		}

		sectorFrom = start;
		sectorFromTo = sweep;

		lazyInvalidate();
	}

	@Override
	public void hideRadius() {
		// Negative values hide the circle and stop setZoom and setLocation from recomputing it.
		radius = -1;
		radiusEquator = -1;
		radiusPixel = -1;

		lazyInvalidate();
	}

	/**
	 * In share mode drawing waits for the parallel calculation and the
	 * copyright is drawn into the view.
	 */
	public void setShareMode(boolean sharedMode) {
		this.shareMode = sharedMode;

		// Before the first pass there is nothing to wait for, so a pass is requested now.
		if (sharedMode && !parallel.isRanOnce()) {
			parallel.setProjection(map.getProjection());
		}
	}

	public void setShowMap(boolean showMap) {
		if (this.showMap != showMap) {
			this.showMap = showMap;

			prepareCopyright(mPaint);

			if (showMap) {
				load();
			}

			lazyInvalidate();
		}
	}

	public void setBlackText(boolean black) {
		if (black) {
			mPaint.setColor(Color.BLACK);
		} else {
			mPaint.setColor(Color.WHITE);
		}

		lazyInvalidate();
	}

	public void changed() {
		// Requests a new ParallelDraw pass. GoogleMap calls belong on the UI thread.
		parallel.setProjection(map.getProjection());
	}

	/**
	 * Chooses the displayed zoom whose PIXEL_PER_KMS entry is nearest the view's pixels per km,
	 * the zooms tiles are fetched at, and a factor plus that scales tiles to the exact width. With
	 * a table of 1, 2, 4 and a target of 1.8, zoom 2 is picked with plus 1 - 0.2 / 1 = 0.8, then
	 * 0.5 + 0.4 = 0.9, and 2 × 0.9 = 1.8. A target of 2.4 lies above 2, so plus = 0.4 / 2 = 0.2,
	 * then 0.6 at level 4, and 4 × 0.6 = 2.4.
	 */
	final void setZoom(final double[] topLeft, final double[] bottomRight) {
		double[] start = GeoToolDouble.getKmDefault(topLeft, kmTopLeft);
		double[] end = GeoToolDouble.getKmDefault(bottomRight, kmBottomRight);

		final double km;

		// If the right corner lies west of the left one, the view crosses the date line, and the
		// width is the distance to RIGHT plus the part beyond it.
		if (end[0] > start[0]) {
			km = end[0] - start[0];
		} else {
			km = GeoToolDouble.getKmDefault(new double[] { RIGHT, start[1] })[0] - start[0] + end[0];
		}

		final double targetPixelPerKm = (bounds.right - bounds.left) / km;

		double closest = Double.MAX_VALUE;
		int zoom = -1;

		// The search stops at the first entry farther away than the best so far.
		for (int i = 1; i < PIXEL_PER_KMS.length; i++) {
			final double delta = Math.abs(PIXEL_PER_KMS[i] - targetPixelPerKm);

			if (delta < closest) {
				closest = delta;
				zoom = i;
			} else if (delta > closest) {
				break;
			}
		}

		double plus;

		if (closest < 0.000001) {
			plus = 1;
		} else {
			double delta = PIXEL_PER_KMS[zoom] - targetPixelPerKm;

			if (delta > 0) {
				plus = 1
						- delta
								/ (PIXEL_PER_KMS[zoom] - PIXEL_PER_KMS[zoom - 1]);

				plus = 0.5 + plus / 2;
			} else {
				// The last entry has no next level, so the step below it is used.
				if (zoom == PIXEL_PER_KMS.length - 1) {
					zoom--;

					delta = PIXEL_PER_KMS[zoom] - targetPixelPerKm;
				}

				plus = -delta
						/ (PIXEL_PER_KMS[zoom + 1] - PIXEL_PER_KMS[zoom]);

				zoom++;

				plus = 0.5 + plus / 2;
			}
		}

		if (this.zoom != zoom) {
			this.zoom = zoom;

			// Above the caps, tiles of the capped zoom are enlarged by a power of two: zoom 12
			// gives base-map zoom 11 at ×2 and radar zoom 9 at ×8.
			if (zoom >= 12) {
				map_realZoom = 11;
				originalMap_scale = Math.pow(2,
						zoom - map_realZoom);
			} else {
				map_realZoom = zoom;
				originalMap_scale = 1;
			}

			map_pixelPerKm = PIXEL_PER_KMS[map_realZoom];

			// Sample maps too
			map_sampleSize = getSampleSize(map_scale);

			if (zoom >= 10) {
				realZoom = 9;
				originalScale = Math.pow(2, zoom - realZoom);
			} else {
				realZoom = zoom;
				originalScale = 1;

				// At a density above 2, or exactly 2 without an exact match, radar tiles come from
				// one level lower and are drawn twice as large.
				if (density > 2 || (density == 2 && closest >= 0.000001)) {
					realZoom--;

					originalScale *= 2;
				}
			}

			pixelPerKm = PIXEL_PER_KMS[realZoom];
			sampleSize = getSampleSize(scale);
		}

		// Applied on every call, so a pan at the same zoom still updates scale and tile sizes.
		scale = originalScale * plus;
		map_scale = originalMap_scale * plus;

		if (radius > 0) {
			radiusPixel = MMath.round(radiusEquator * pixelPerKm * scale);
		}

		tileWidth = TILE_WIDTH * scale;
		tileHeight = TILE_HEIGHT * scale;

		tileWidthMap = TILE_WIDTH * map_scale;
		tileHeightMap = TILE_HEIGHT * map_scale;
	}

	/**
	 * Coalesces redraw requests from any thread. draw stays true until the handler message runs or
	 * onDraw starts, so a burst of calls sends one message.
	 */
	public void lazyInvalidate() {
		synchronized (invalidateSync) {
			if (!draw && !handler.hasMessages(0)) {
				draw = true;

				handler.sendEmptyMessage(0);
			}

		}
	}

	/**
	 * Draws nothing before the first ParallelDraw pass and, outside share mode, nothing while a
	 * pass runs; the pass's lazyInvalidate brings the redraw. In share mode it waits for the
	 * running pass instead.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		synchronized (loadObjects) {
			if (recycle || recycled || map == null) {
				return;
			}
		}

		synchronized (invalidateSync) {
			draw = false;
		}

		Paint mPaint = this.mPaint;

		if (!parallel.isRanOnce()) {
			parallel.setProjection(map.getProjection());
			return;
		} else {
			if (!shareMode || !parallel.isRunning()) {
				if (parallel.isRunning()) {
					return;
				}
			} else {
				parallel.block();
			}

			// Taking indexLock, then tiles, keeps the frame and the tile lists fixed while
			// painting. A missing or stale tile triggers load(), which queues only tiles not
			// already loading.
			synchronized (indexLock) {
				synchronized (tiles) {
					if (showMap) {
						// Filtering smooths base-map tiles that are drawn scaled.
						if (map_scale != 1) {
							mPaint.setFilterBitmap(true);
						}

						mPaint.setAlpha(255);

						for (MyOverlay$TileObject tileObject : map_tiles) {
							bitmapR.top = tileObject.top;
							bitmapR.bottom = tileObject.bottom;

							bitmapR.left = tileObject.left;
							bitmapR.right = tileObject.right;

							MyOverlay$MapObject object = getAndCreate(tileObject, 0);

							if (object != null) {
								synchronized (object) {
									CachedBitmap bitmap = object.bitmap;

									if (bitmap == null
											|| bitmap.bitmap == null
											|| map_sampleSize != object.bitmap.sampleSize) {
										if (!object.loading) {
											if (object.loadExceptions < MAX_LOAD_EXCEPTIONS) {
												load();
											}
										}
									}

									// A stale bitmap of another sample size is still drawn until
									// its replacement arrives.
									if (bitmap != null && bitmap.bitmap != null) {
										canvas.drawBitmap(bitmap.bitmap, null,
												bitmapR, mPaint);
									}
								}
							}
						}
					}

					// Radar tiles are drawn unfiltered with the chosen alpha.
					mPaint.setFilterBitmap(false);
					mPaint.setAlpha(mapAlpha);

					for (MyOverlay$TileObject tileObject : tiles) {
						MyOverlay$MapObject object = getAndCreate(tileObject,
								index);

						if (object != null) {
							bitmapR.top = tileObject.top;
							bitmapR.bottom = tileObject.bottom;

							bitmapR.left = tileObject.left;
							bitmapR.right = tileObject.right;

							synchronized (object) {
								CachedBitmap bitmap = object.bitmap;

								// A drawing error, such as a bitmap recycled in the meantime,
								// skips only this tile for this draw.
								try {
									if (bitmap == null
											|| bitmap.bitmap == null
											|| sampleSize != object.bitmap.sampleSize) {
										if (!object.loading) {
											if (object.loadExceptions < MAX_LOAD_EXCEPTIONS) {
												load();
											}
										}

										// A radar bitmap of another sample size is drawn as it is
										// in the meantime.
										if (bitmap != null
												&& bitmap.bitmap != null) {
											canvas.drawBitmap(bitmap.bitmap,
													null, bitmapR, mPaint);
										} else {
											// Shows the previous frame until this one is loaded
											if (index != previousIndex) {
												object = getAndCreate(
														tileObject,
														previousIndex);

												if (object != null
														&& object.bitmap != null
														&& object.bitmap.bitmap != null) {
													try {
														canvas.drawBitmap(
																object.bitmap.bitmap,
																null, bitmapR,
																mPaint);
													} catch (RuntimeException e) {
													}
												}
											}
										}
									} else {
										canvas.drawBitmap(bitmap.bitmap, null,
												bitmapR, mPaint);
									}
								} catch (RuntimeException e) {
								}
							}
						}
					}
				}

				mPaint.setAlpha(255);
			}

			final int x, y;
			boolean showMarker;

			// With a location outside the valid range, the circle centres on the view and no arrow
			// is drawn.
			if (location[0] >= -180 && location[0] <= 180 && location[1] >= -85
					&& location[1] <= 85) {
				x = bounds.left + pixelLocation[0];
				y = bounds.top + pixelLocation[1];
				showMarker = true;
			} else {
				x = bounds.width() / 2;
				y = bounds.height() / 2;
				showMarker = false;
			}

			if (radiusPixel >= 0) {
				final int radius = radiusPixel;

				// Stroke width and style are saved and restored, since mPaint is shared with the
				// tile and text drawing.
				final float st = mPaint.getStrokeWidth();
				final Paint.Style style = mPaint.getStyle();

				mPaint.setAntiAlias(true);

				mPaint.setStrokeWidth(1.5f * density);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setAlpha(radiusTransparency);

				if (sectorFromTo == 0) {
					canvas.drawCircle(x, y, radius, mPaint);
				} else {
					oval.left = x - radius;
					oval.right = x + radius;
					oval.top = y - radius;
					oval.bottom = y + radius;

					canvas.drawArc(oval, sectorFrom, sectorFromTo, true, mPaint);
				}

				mPaint.setStyle(style);
				mPaint.setStrokeWidth(st);
				mPaint.setAntiAlias(false);

				mPaint.setAlpha(255);
			}

			if (showMarker) {

				final float rotation;

				// Compass heading plus declination points the arrow to true north. The canvas
				// turns around the marker point and then back.
				if (viewingDirection) {
					rotation = this.rotation + declination;
				} else {
					rotation = 0;
				}

				canvas.rotate(rotation, x, y);
				canvas.drawBitmap(arrow, x - arrow.getWidth() / 2, y
						- arrow.getHeight(), mPaint);
				canvas.rotate(-rotation, x, y);
			}

			if (shareMode) {
				mPaint.setAntiAlias(true);

				String main = "";

				synchronized (copyrights) {
					if (copyrights.size() > 0) {
						main = copyrights.get(0);
					}
				}

				int n = main.length();

				ArrayList<String> temp = new ArrayList<String>();

				// Wraps the copyright at spaces or separators
				int last = 0;
				// max is the width from the last pass minus both margins. A break point is
				// remembered at each space or separator end. When a prefix gets too wide and a
				// break point exists, the text before it becomes a line and the character at the
				// break is dropped. If 10 characters fit, "aaaa bbbb cccc" yields "aaaa bbbb" and
				// "cccc"; text without a break point stays on one line.
				int max = oldBounds.right - (int) ((left + right) * density);

				for (int i = 1; i <= n; i++) {
					String test = main.substring(0, i);

					if (mPaint.measureText(test) > max && last > 0) {
						String result = main.substring(0, last);

						temp.add(result);

						main = main.substring(last + 1);

						n -= last + 1;

						last = 0;
						i = 1;
					}

					if (i == n) {
						temp.add(test);
					} else {
						if (Character.isSpaceChar(main.charAt(i - 1))) {
							last = i - 1;
						} else if (test.endsWith(separator)) {
							last = i - 1;
						}
					}
				}

				// Lines start at the top margin plus 10 px and are 10 dp apart.
				final int px = (int) (bounds.left + left * density), py = (int) (top
						* density + 10);

				for (int i = 0, s = temp.size(); i < s; i++) {
					canvas.drawText(temp.get(i), px,
							(int) (10 * density * i) + py, mPaint);
				}

				mPaint.setAntiAlias(false);
			}
		}
	}

	/**
	 * Turning on registers an orientation-sensor listener only when none exists and the sensor is
	 * present, and only then does viewingDirection become true. Turning off unregisters it. Each
	 * reading stores the heading in rotation and schedules a throttled redraw.
	 */
	@Override
	public void setViewingDirection(boolean viewingDirection) {
		if (sensorManager != null) {
			if (viewingDirection && sensorEventListener == null) {
				sensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_ORIENTATION);

				if (sensor != null) {
					this.viewingDirection = viewingDirection;

					sensorEventListener = new SensorEventListener() {

						// Interface
						public void onAccuracyChanged(final Sensor sensor,
								final int accuracy) {
							// Accuracy is not used
						}

						// Interface
						public void onSensorChanged(final SensorEvent event) {
							rotation = event.values[0];

							sensorInvalidate();
						}
					};

					sensorManager.registerListener(sensorEventListener, sensor,
							SensorManager.SENSOR_DELAY_UI);
				}
			} else if (!viewingDirection && sensorEventListener != null) {
				this.viewingDirection = viewingDirection;

				sensorManager.unregisterListener(sensorEventListener, sensor);
				sensorEventListener = null;
				sensor = null;

				lazyInvalidate();
			}
		}
	}

	/**
	 * Only one redraw is pending at a time, sent 50 ms later, so a burst of sensor events yields
	 * at most about one redraw per 50 ms.
	 */
	void sensorInvalidate() {
		synchronized (sensorInvalidateSync) {
			if (!sensorHandler.hasMessages(0)) {
				sensorHandler.sendEmptyMessageDelayed(0, 50);
			}
		}
	}

	/**
	 * Works out off the UI thread what the map's projection shows: the zoom level, the visible
	 * tiles with their loads, and the copyright of the covered area. The corners are read from the
	 * projection on the UI thread. onDraw draws nothing before the first pass.
	 */
	class ParallelDraw extends Thread {
		/**
		 * Guards the request fields and flags below. running is true from a request until a pass
		 * ends with no newer request waiting; ranOnce becomes true after the first pass.
		 */
		private final Object runningSync = new Object();
		private boolean running = false;
		private boolean ranOnce = false;
		private boolean recycle = false;
		private Projection projection;
		private double[] nextTopLeft;
		private double[] nextBottomRight;
		private Rect nextBounds;

		ParallelDraw() {
			super("MyOverlay$ParallelDraw");
		}

		/**
		 * Requests a pass for the visible area of this projection.
		 */
		public void setProjection(Projection projection) {
			// Size and corners are read on the calling thread, and the corners are stored as {
			// longitude, latitude }. Each call makes new arrays, which run() uses to notice a
			// newer request.
			int width = getWidth();
			int height = getHeight();
			LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
			LatLng bottomRight = projection.fromScreenLocation(new Point(width, height));

			synchronized (runningSync) {
				this.projection = projection;
				nextTopLeft = new double[] { topLeft.longitude, topLeft.latitude };
				nextBottomRight = new double[] { bottomRight.longitude, bottomRight.latitude };
				nextBounds = new Rect(0, 0, width, height);
				running = true;
				runningSync.notifyAll();
			}
		}

		public boolean isRanOnce() {
			synchronized (runningSync) {
				return ranOnce;
			}
		}

		public boolean isRunning() {
			synchronized (runningSync) {
				return running;
			}
		}

		/**
		 * Waits until the pass in progress ends, or the thread is recycled.
		 */
		public void block() {
			// Waits in one-second slices and returns at once on an interrupt.
			synchronized (runningSync) {
				while (running && !recycle) {
					try {
						runningSync.wait(1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		public void recycle() {
			// Sets the flag, wakes waiters and interrupts, so both the waiting loop and block()
			// return.
			synchronized (runningSync) {
				recycle = true;
				runningSync.notifyAll();
			}

			interrupt();
		}

		@Override
		public void run() {
			while (true) {
				double[] passTopLeft;
				double[] passBottomRight;
				Rect passBounds;
				Projection passProjection;

				synchronized (runningSync) {
					// The request is copied under the lock, so setProjection can replace it during
					// the pass.
					while (!running && !recycle) {
						try {
							runningSync.wait(1000L);
						} catch (InterruptedException e) {
							return;
						}
					}

					if (recycle) {
						return;
					}

					passTopLeft = nextTopLeft;
					passBottomRight = nextBottomRight;
					passBounds = nextBounds;
					passProjection = projection;
				}

				try {
					// Skipped when the view is empty or nothing has changed since the last pass.
					if (!passBounds.isEmpty() && (!passBounds.equals(oldBounds)
							|| passTopLeft[0] != oldTopLeft[0] || passTopLeft[1] != oldTopLeft[1]
							|| passBottomRight[0] != oldBottomRight[0] || passBottomRight[1] != oldBottomRight[1])) {
						// Under the tiles lock, setZoom runs before findVisible because the grid
						// uses the scale, tile sizes and kmTopLeft that setZoom sets; the marker
						// offset follows.
						synchronized (tiles) {
							topLeft = passTopLeft;
							bottomRight = passBottomRight;
							bounds = new Rect(passBounds);

							setZoom(passTopLeft, passBottomRight);
							findVisible(passTopLeft, passBottomRight, new Rect(passBounds), passProjection,
									passBounds.height());
							recalculatePixelLocation();
						}

						ArrayList<String> covered = Util.getProviderCopyrights(context, passTopLeft, passBottomRight);

						synchronized (copyrights) {
							copyrights.clear();
							copyrights.addAll(covered);
						}

						prepareCopyright(mPaint);

						// Remembered for the next pass's change check.
						oldTopLeft = passTopLeft;
						oldBottomRight = passBottomRight;
						oldBounds = passBounds;

						// Queues requests for the new tile lists.
						load();
					}
				} finally {
					synchronized (runningSync) {
						// A newer request that came during the pass runs next.
						if (passTopLeft == nextTopLeft) {
							running = false;
						}

						// ranOnce is set even for a skipped pass, so onDraw can start drawing.
						ranOnce = true;
						runningSync.notifyAll();
					}
				}

				// Redraws after every pass, since onDraw returned early while the pass was
				// running.
				lazyInvalidate();
			}
		}
	}
}
