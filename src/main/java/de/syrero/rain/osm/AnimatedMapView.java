/*
 * Draws a tiled base map (frame slot 0) with an animated series of semi-transparent radar frames
 * (slots 1 to animationLength) on top, plus a location arrow and an optional radius circle or
 * sector. findVisible picks the visible tiles and load queues LoadObjects. LoadThread2 workers
 * fetch those through CachedLoader into MapObjects kept per frame in frameObjects, while the
 * supervisor drops queued work for frames not about to be shown. AnimationThread steps the shared
 * index, and each step posts a time label and a coalesced redraw. Callers take indexLock before
 * tiles and tiles before a MapObject's lock. recycle stops all threads, and the view is not used
 * again after it.
 */
package de.syrero.rain.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.syrero.rain.core.util.TouchableLinearLayout;
import de.syrero.mutil.GeoToolDouble;
import de.syrero.mutil.MMath;
import de.syrero.mutil.XYObject;
import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.CachedLoader.CachedBitmap;
import de.syrero.rain.core.util.SensorManagerHelper;
import de.syrero.rain.core.util.Util;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class AnimatedMapView extends View implements RainAConstants,
CoreMap
{
  /**
   * State of one tile in one frame slot: its decoded bitmap, whether a fetch is queued or running,
   * whether the next fetch carries the fresh flag, and how many fetches have failed. Most reads
   * and writes hold the object's own monitor.
   */
  static class MapObject
  {
    CachedBitmap bitmap = null;
    boolean      loading;
    /**
     * Set by load or refreshCertainly and cleared by the worker that reads it, so only one fetch
     * passes it on to CachedLoader.getBitmap.
     */
    boolean      fresh;
    /**
     * Counts failed fetches. Once it reaches MAX_LOAD_EXCEPTIONS, load queues nothing more for
     * this tile until reset sets it back to 0.
     */
    int loadExceptions = 0;
  }
  
  /**
   * One queued fetch: the tile column and row held by XYObject, the frame slot, the sample size in
   * force when it was queued, and the zoom that goes into the tile path.
   */
  static class LoadObject extends XYObject
  {
    int index;
    int sampleSize;
    int zoom;
    
    LoadObject (int x, int y, int index, int sampleSize, int zoom)
    {
      super (x, y);
      this.index = index;
      this.sampleSize = sampleSize;
      this.zoom = zoom;
    }
  }
  
  /**
   * Tile edge in source pixels; findVisible multiplies it by scale or map_scale to get the edge on
   * screen.
   */
  static final int TILE_WIDTH         = 256;
  static final int TILE_HEIGHT        = 256;
  
  /**
   * Highest zoom fetched for base map tiles. Above it onZoom keeps the base zoom here and doubles
   * map_scale instead.
   */
  public static final int    MAP_MAX_ZOOM  = 11;
  public static final String MAP_PREFIX_HD = "hdmz/";
  public static final String MAP_PREFIX_ND = "mz/";
  
  static final String PICTURE_URL_END  = ".png";
  
  public static final String KEY_OUT_OF_MEMORY  = "outOfMemory";
  public static final String KEY_MAX_LOADING    = "maxLoading";
  public static final String KEY_PROVIDER_GROUPS = "providerGroups";
  
  /**
   * The supervisor sleeps these times between its steps, the same 400 ms per frame and 1600 ms
   * hold on the newest frame that AnimationThread uses.
   */
  static final int           ANIMATION_PAUSE                     = 400;
  static final int           ANIMATION_PAUSE_FIRST               = 1600;
  static final int           ANIMATION_PAUSE_INIT                = 1000;
  /**
   * Message code for both redraw handlers; hasMessages checks it so that at most one request is
   * pending at a time.
   */
  static final int           INVALIDATE                          = 0;
  /**
   * Failures after which a tile is no longer queued; the worker retries a tile while its count
   * stays below this.
   */
  static final int           MAX_LOAD_EXCEPTIONS                 = 4;
  
  Paint mPaint = new Paint ();
  /**
   * Frame on screen, from 1 to animationLength. Frame 1 is fetched without a timestamp and is the
   * newest; each higher value lies further back in time. times[index - 1] is its label.
   */
  volatile int       index         = 1;
  /**
   * The frame shown before the last index change. onDraw draws it for tiles whose current frame
   * has no bitmap yet.
   */
  volatile int       previousIndex = 1;
  /**
   * Guards index and previousIndex so they change together.
   */
  Object             indexLock     = new Object ();
  /**
   * Guards the animation field; start, isRunning, pause and the thread's own exit all lock it.
   */
  Object             animationLock = new Object ();
  
  AnimationThread animation;
  
  private Recycler           recycler = new Recycler (this);
  private ParallelDraw       parallel = new ParallelDraw (this);
  
  Rect               full     = new Rect (0, 0, 0, 0);
  Rect               oldFull  = new Rect (0, 0, 0, 0);
  Rect               oldBounds = new Rect (0, 0, 0, 0);
  Rect               bounds   = new Rect (0, 0, 0, 0);
  
  /**
   * Scratch lists that findVisible reuses, so calls to findVisible must not overlap.
   */
  private ArrayList<TileObject> tempTiles = new ArrayList<TileObject> (4);
  private ArrayList<TileObject> newTiles  = new ArrayList<TileObject> (4);
  
  /**
   * Pending fetches. Base map fetches are inserted at the front and radar fetches appended;
   * workers take from the front. Its monitor also serves wait and notify between load, the workers
   * and the supervisor.
   */
  ArrayList<LoadObject> loadObjects   = new ArrayList<LoadObject> (16);
  /**
   * Live workers; each one removes itself in the finally of its run.
   */
  ArrayList<LoadThread2> loadThreads = new ArrayList<LoadThread2> (8);
  private float density           = 1;
  /**
   * Last sensor heading plus the display rotation, in degrees; onDraw adds declination before
   * turning the arrow.
   */
  float              rotation     = 0;
  
  /**
   * Internal zoom, one less than the level handed in; onZoom derives all tile zooms, scales and
   * sizes from it.
   */
  private int        zoom        = 7;
  /**
   * Zoom of the radar tiles; it can lag behind zoom, and scale makes up the difference on screen.
   */
  int       realZoom    = zoom;
  private float        scale       = 1.f;
  /**
   * Sample size sent with radar fetches; a cached bitmap with another sample size counts as
   * missing.
   */
  int        sampleSize  = getSampleSize (scale);
  /**
   * Visible radar tiles, rebuilt by findVisible. Its monitor is also held while either tile list
   * is iterated or replaced.
   */
  ArrayList<TileObject> tiles       = new ArrayList<TileObject> (4);
  
  /**
   * Zoom, pixel density, scale and sample size of the base map layer, which stops at MAP_MAX_ZOOM.
   */
  int map_realZoom = zoom;
  double   map_pixelPerKm = PIXEL_PER_KMS[map_realZoom];
  float       map_scale   = 1.f;
  int        map_sampleSize  = getSampleSize (map_scale);
  private ArrayList<TileObject> map_tiles = new ArrayList<TileObject> (4);
  
  /**
   * True on denser screens; selects the base map prefix and goes to CachedLoader with each fetch.
   */
  boolean    hd;
  
  /**
   * Time of the newest frame, taken from frame 1's lastModified and rounded down to the interval.
   * Frames 2 and up cannot build their paths until it is set; refresh clears it.
   */
  Calendar           latest;
  Object             latestSync       = new Object ();
  
  private double[] kmLocation = new double[2];
  /**
   * Longitude at [0], latitude at [1], the order in which GeomagneticField receives them below.
   */
  private double[]   location;
  /**
   * The location in base-map pixels at the current zoom, before pinch scaling; -1 until first
   * computed.
   */
  private int[]      pixelLocation = new int[] {-1, -1};
  
  /**
   * Degrees added to the sensor heading; it stays 0 for a location outside the checked range.
   */
  private float      declination = 0;
  
  ArrayList<String> copyrights = new ArrayList<String> (0);
  
  /**
   * Paint alpha for radar tiles; the constructor turns a transparency percentage into it.
   */
  private int        alpha       = 120;
  
  private int    top         = 4;
  private int    left        = 4;
  private int    right       = 4;
  
  /**
   * Radius as given, its adapted equator value and that value in map pixels. onDraw draws nothing
   * while radiusPixel is below 0, which hideRadius ensures by setting all three to -1.
   */
  private double  radiusEquator;
  private float  radius;
  private int         radiusPixel  = -1;
  private int radiusTransparency = -1;
  private RectF oval = new RectF ();
  
  private boolean viewingDirection;
  /**
   * Display rotation in degrees (0, 90, 180 or 270), added to each sensor heading.
   */
  int      orientation;
  SensorManager     sensorManager;
  private Sensor             sensor;
  private SensorEventListener sensorEventListener;
  private boolean          shareMode    = false;
  String             separator;
  
  DateFormat prettyTimeFormat;
  private String             time;
  /**
   * One label per frame; index - 1 selects the one sent by sendTime.
   */
  String[]           times;
  /**
   * True for labels relative to now, false for clock times that are rebuilt once latest is known.
   */
  boolean            timeAgo;
  
  Object            loaderSync     = new Object ();
  CachedLoader loader;
  
  /**
   * Start angle and sweep for drawArc; a sweep of 0 draws a full circle instead.
   */
  private int sectorFrom;
  private int sectorFromTo;
  /**
   * One map per frame slot, keyed by tile: slot 0 holds base map tiles and slots 1 to
   * animationLength hold radar frames. Each map is locked on its own.
   */
  private HashMap[] frameObjects;
  
  /**
   * Counts LoadThread2 instances from construction until their run ends.
   */
  static final AtomicInteger numberOfThreads = new AtomicInteger (0);
  
  private Bitmap arrow;
  private Bitmap     emptyMap;
  
  int                intervalInMins;
  int                animationLength;
  int                animationRate;
  
  private int width;
  private int height;
  
  /**
   * Separate from handler so that sensor redraws can be delayed and throttled without touching the
   * coalesced requests.
   */
  private Handler sensorHandler = new Handler (new Handler.Callback ()
  {
    public boolean handleMessage (Message msg)
    {
      invalidate ();
      
      return true;
    }
  });
  private Object sensorInvalidateSync = new Object ();
  
  /**
   * Receives the change in pending loads as what, the tile's failure count as arg1 and 4 as arg2,
   * with the upper bound in its data bundle.
   */
  Handler            loadHandler;
  TextView copyrightHolder;
  TouchableLinearLayout holder;
  
  /**
   * Stays false until load first runs, and both isLoading methods report loading until then.
   */
  boolean            initialLoad    = false;
  String mapPrefix;
  /** The folder of the radar tiles: "rain/" for the intensity palette, "snow/" for the type palette. */
  public String layer = "rain/";
  private Rect                 bitmapR = new Rect ();
  
  /**
   * recycle stops loading and the threads; recycled is set once recycle has finished and ends the
   * workers' waits.
   */
  boolean            recycle        = false;
  boolean            recycled       = false;
  
  private Object invalidateSync    = new Object ();
  /**
   * True from a posted redraw until onDraw runs, so lazyInvalidate posts nothing in between.
   */
  private boolean draw             = false;
  private Handler handler = new Handler (new Handler.Callback ()
  {
    public boolean handleMessage (Message msg)
    {
      invalidate ();
      
      return true;
    }
  });
  private Handler timeHandler;
  /**
   * Pinch zoom factor and focal point, applied in onDraw until resetPinchScale turns the factor
   * into a zoom level.
   */
  private float     pinchScale  = 1.f;
  private float     pinchX      = 0.f;
  private float     pinchY      = 0.f;
  
  /**
   * Tiles that left the screen; findVisible adds to it and notifies its waiters.
   */
  ArrayList<TileObject> recycling = new ArrayList<TileObject> (10);
  
  // keeps the number of load threads at what the connection allows, until recycle()
  final Thread loadThreadManager = new LoadThreadManager (this, "AnimatedMapView$LoadThreadManager");
  
  // drops queued loads of frames that are not going to be shown next
  Thread       supervisor = new Thread ("AnimatedMapView$Supervisor") {
    // Loops until recycle. While fetches are queued, it walks the frames in step with the
    // animation and drops queued fetches for frames other than the one it expects next. Otherwise
    // it waits on loadObjects.
    public void run ()
    {
      while (! recycle)
      {
        boolean stop;
        
        synchronized (loadObjects)
        {
          // Only the size is read under the lock; the decision itself is made outside it.
          stop = loadObjects.size () > 0;
        }
        
        if (stop)
        {
          try
          {
            // Gives the workers a head start before anything is pruned.
            Thread.sleep (ANIMATION_PAUSE);
            
            // Walks frames downward the way the animation plays them. The reset at 0 sends i back
            // to animationLength, so the loop ends only through a break or an interrupt.
            for (int i = index - 1; i >= 0; i = i - 1)
            {
              // Polls briefly while the index has not moved since its last change.
              if (index == previousIndex)
              {
                Thread.sleep (10);
              }
              
              if (i == 0)
                i = animationLength;
              int frame;
              
              // Chooses the single frame whose queued fetches are kept this step: the shown index
              // when the walk position i is below it, otherwise i itself. i is moved to stay near
              // the index.
              synchronized (indexLock)
              {
                if (index > i)
                {
                  if (index - i > 1)
                  {
                    i = index - 2;
                  }
                  
                  frame = index;
                }
                else
                {
                  if (i == index + 1)
                  {
                    i = animationLength;
                  }
                  
                  frame = i;
                }
              }
              
              if (! recycle)
              {
                // Holding tiles keeps the visible lists fixed while queued fetches for other
                // frames are dropped.
                synchronized (tiles)
                {
                  for (TileObject tile: tiles)
                  {
                    int j = 0;
                    
                    while (j < loadObjects.size ())
                    {
                      LoadObject loadObject;
                      
                      synchronized (loadObjects)
                      {
                        // Checks the size again under the lock, because workers remove entries
                        // between the loop test and this read.
                        if (j < loadObjects.size ())
                        {
                          loadObject = loadObjects.get (j);
                        }
                        else
                          break;
                      }
                      
                      if (! recycle)
                      {
                        if (frame != loadObject.index)
                        {
                          MapObject mapObject = get (loadObject, loadObject.index);
                          
                          if (mapObject != null)
                          {
                            synchronized (mapObject)
                            {
                              // A queued fetch is dropped only while its tile is still marked
                              // loading. Clearing the flag lets a later load queue it again, and
                              // the handler is told that one fewer is pending.
                              if (mapObject.loading)
                              {
                                synchronized (loadObjects)
                                {
                                  loadObjects.remove (j);
                                  // Steps back so that the increment below reaches the entry that
                                  // moved into slot j.
                                  j = j - 1;
                                  
                                  sendLoadHandler (- 1, 0);
                                }
                                
                                mapObject.loading = false;
                              }
                            }
                          }
                        }
                      }
                      else
                        break;
                      
                      j = j + 1;
                    }
                  }
                }
              }
              else
                break;
              
              try
              {
                // Waits as long as the animation stays on a frame: 1600 ms after a full round, 400
                // ms otherwise.
                if (i < animationLength)
                  Thread.sleep (ANIMATION_PAUSE_FIRST);
                else
                  Thread.sleep (ANIMATION_PAUSE);
              }
              catch (Throwable t)
              {
                break;
              }
            }
          
            // After the walk, queued base map fetches are dropped as well. stop remains true only
            // if none were found, and then the thread waits until something is queued.
            stop = true;
            
            int j = 0;
            
            while (j < loadObjects.size ())
            {
              LoadObject loadObject;
              
              synchronized (loadObjects)
              {
                if (j < loadObjects.size ())
                {
                  loadObject = loadObjects.get (j);
                }
                else
                  break;
              }
              
              if (! recycle)
              {
                if (loadObject.index == 0)
                {
                  MapObject mapObject = get (loadObject, loadObject.index);
                  
                  if (mapObject != null)
                  {
                    synchronized (mapObject)
                    {
                      if (mapObject.loading)
                      {
                        synchronized (loadObjects)
                        {
                          loadObjects.remove (j);
                          j = j - 1;
                          
                          sendLoadHandler (- 1, 0);
                        }
                        
                        mapObject.loading = false;
                      }
                    }
                  }
                  
                  stop = false;
                }
              }
              else
                break;
              
              j = j + 1;
            }
            
            if (stop)
            {
              synchronized (loadObjects)
              {
                if (loadObjects.size () == 0)
                {
                  try
                  {
                    loadObjects.wait ();
                  }
                  catch (InterruptedException e)
                  {
                  }
                }
              }
            }
          }
          catch (InterruptedException e)
          {
          }
        }
        else
        {
          synchronized (loadObjects)
          {
            if (! recycle)
            {
              if (loadObjects.size () == 0)
              {
                try
                {
                  loadObjects.wait ();
                }
                catch (InterruptedException e)
                {
                }
              }
            }
          }
        }
      }
    }
  };
  
  CopyrightHolderSetter copyrightHolderSetter = new CopyrightHolderSetter (this);
  
  boolean           fresh       = false;
  String            osmCopyright;
  
  /**
   * Same as the full constructor with no holder layout and fresh set to false.
   */
  public AnimatedMapView (Context context, double[] location, Handler loadHandler, int intervalInMins, int animationLength, int animationRate, float density, boolean viewingDirection, int orientation, int level, boolean timeAgo, int alpha, Handler timeHandler, boolean extraMargins, TextView copyrightHolder)
  {
    this (context, location, loadHandler, intervalInMins, animationLength, animationRate, density, viewingDirection, orientation, level, timeAgo, alpha, timeHandler, extraMargins, copyrightHolder, null, false);
  }
  
  public AnimatedMapView (final Context context, double[] location, Handler loadHandler, int intervalInMins, int animationLength, int animationRate, float density, boolean viewingDirection, int orientation, int level, boolean timeAgo, int alpha, Handler timeHandler, boolean extraMargins, TextView copyrightHolder, final TouchableLinearLayout holder, boolean fresh)
  {
    super (context);
    this.location = location;
    
    // Fills the preallocated kmLocation from the location.
    kmLocation = GeoToolDouble.getKmDefault (location, kmLocation);
    
    // Declination is only computed for longitude within ±180 and latitude within ±85; otherwise it
    // stays 0.
    if (location != null)
      if (location[0] >= - 180 && location[0] <= 180)
        if (location[1] >= - 85 && location[1] <= 85)
        {
          GeomagneticField field = new GeomagneticField ((float) location[1], (float) location[0], 0, System.currentTimeMillis ());
          declination = field.getDeclination ();
        }
    
    // A level below the smallest allowed one is raised to it, and zoom is stored one lower.
    if (level < Main.ZOOMS[0])
      level = Main.ZOOMS[0];
    zoom = level - 1;
    
    this.loadHandler = loadHandler;
    sampleSize = getSampleSize (scale);
    
    // Clamps the frame count to 1 to 13.
    if (animationLength < 1)
      animationLength = 1;
    else if (animationLength > 13)
      animationLength = 13;
      
    this.animationLength = animationLength;
    this.animationRate = animationRate;
    this.intervalInMins = intervalInMins;
    
    // animationLength + 1 slots, because slot 0 belongs to the base map.
    frameObjects = new HashMap [animationLength + 1];
    
    for (int i = 0; i <= animationLength; i = i + 1)
    {
      frameObjects [i] = new HashMap ();
    }
    
    time = context.getText (R.string.map_time).toString ();
    
    arrow = BitmapFactory.decodeResource (getResources (), R.drawable.location4);
    emptyMap = BitmapFactory.decodeResource (getResources (), R.drawable.osm_empty);
    
    this.density = density;
    // Densities of 1.33 and up read base tiles from the high-resolution prefix.
    hd = density >= 1.33f;
    mapPrefix = hd ? MAP_PREFIX_HD : MAP_PREFIX_ND;
    
    mPaint.setTextSize (8 * density);
    mPaint.setTypeface (Typeface.DEFAULT);
    mPaint.setColor (Color.BLACK);
    
    times = new String [animationLength];
    
    this.timeAgo = timeAgo;
    
    // Relative labels: frame i shows i × interval × rate minutes. For example 3 × 5 × 2 gives 30.
    // The newest frame gets no label.
    if (timeAgo)
    {
      for (int i = animationLength - 1; i >= 1; i = i - 1)
      {
        times [i] = String.format (time, (i * intervalInMins * animationRate));
      }
      
      times [0] = null;
    }
    else
    {
      prettyTimeFormat = Util.getPrettyTimeFormat (context);
      
      Calendar c = Calendar.getInstance ();
      
      // Rounds now down to the interval and goes one interval further back: at 10:23 with 5-minute
      // intervals this gives 10:15. Each later label is interval × rate minutes earlier.
      c.add (Calendar.MINUTE, -(c.get (Calendar.MINUTE) % intervalInMins) - intervalInMins);
      
      for (int i = 0; i < animationLength; i = i + 1)
      {
        times [i] = prettyTimeFormat.format (c.getTime ());
        c.add (Calendar.MINUTE, -(intervalInMins * animationRate));
      }
    }
    
    // Turns a transparency percentage into paint alpha. For example 40 percent gives 255 - 10200 /
    // 100 = 255 - 102 = 153.
    this.alpha = 255 - ((alpha * 255) / 100);
    
    // Maps rotation codes 0 to 3 to degrees; any other value leaves the field at 0.
    if (orientation == 0)
      this.orientation = 0;
    else if (orientation == 1)
      this.orientation = 90;
    else if (orientation == 2)
      this.orientation = 180;
    else if (orientation == 3)
      this.orientation = 270;
    
    this.sensorManager = SensorManagerHelper.getSensorManager (context);
    // Must follow the sensorManager assignment, because it registers the orientation listener on
    // it.
    setViewingDirection (viewingDirection);
    
    // Sets scales, pixelLocation, width, height and radiusPixel for the starting zoom before
    // anything is drawn.
    onZoom ();
        
    this.timeHandler = timeHandler;
    separator = context.getText (R.string.source_separator).toString ();
    
    if (extraMargins)
    {
      if (Util.isGoogleTV (context))
      {
        if (density > 1 && density < 1.5)
        {
          left = left + 122;
          right = right + 45;
        }
        else
        {
          left = left + 133;
          right = right + 54;
          top = top + 2;
        }
      }
      else
      {
        top = top + 48;
      }
    }
    
    this.copyrightHolder = copyrightHolder;
    this.holder = holder;
    
    if (holder != null)
    {
      holder.initDrawing (top, left, right, density);
      holder.setText (Collections.EMPTY_LIST);
    }
    
    this.fresh = fresh;
    
    osmCopyright = getContext ().getText (R.string.source_map).toString ();
    
    // Starts four workers. The first two only take base map fetches and run at a higher priority
    // than the other two.
    LoadThread2 temp = null;
    
    temp = new LoadThread2 (this, 0, true);
    loadThreads.add (temp);
    temp.start ();
    
    temp = new LoadThread2 (this, 1, true);
    loadThreads.add (temp);
    temp.start ();
    
    temp = new LoadThread2 (this, 2, false);
    loadThreads.add (temp);
    temp.start ();
    
    temp = new LoadThread2 (this, 3, false);
    loadThreads.add (temp);
    temp.start ();
    
    // Background threads start here, so the view owns running threads from construction until
    // recycle.
    supervisor.setPriority (Thread.MIN_PRIORITY + 1);
    supervisor.start ();
    
    recycler.start ();
    parallel.start ();
    loadThreadManager.start ();
    
    sendTime ();
  }
  
  /**
   * Stores the location in base-map pixels: x from the longitude's offset from -180, y from the
   * Mercator distance below the reference latitude, each times 111.12, map_pixelPerKm and
   * map_scale.
   */
  private void calculatePixelLocation ()
  {
    double kmLeftStart  = Math.abs ((-180 - location [0]) * 111.12);
    double kmTopStart   = Math.abs ((GeoToolDouble.mercator (GeoToolDouble.REFERENCE [1]) - GeoToolDouble.mercator (location [1])) * 111.12);
    
    pixelLocation [0] = (int) (kmLeftStart * map_pixelPerKm * map_scale);
    pixelLocation [1] = (int) (kmTopStart * map_pixelPerKm * map_scale);
  }
  
  /**
   * Returns the tile's MapObject in a frame and inserts a new one on first use, under the frame
   * map's lock so that two threads receive the same object. A frame outside 0 to animationLength
   * yields null.
   */
  private MapObject getAndCreate (XYObject xy, int frame)
  {
    MapObject mapObject;
    
    if (frame >= 0 && frame < frameObjects.length)
    {
      synchronized (frameObjects [frame])
      {
        mapObject = (MapObject) frameObjects [frame].get (xy);
        
        if (mapObject == null)
        {
          mapObject = new MapObject ();
          frameObjects [frame].put (xy, mapObject);
        }
      }
    }
    else
    {
      mapObject = null;
    }
    
    return mapObject;
  }
  
  /**
   * Turns a scale into a power-of-two sample size of at least 1: floor(1 / scale), made even, then
   * lowered by 2 until it is a power of two. For example 0.5 gives 2, 0.15 gives 6 then 4, 0.13
   * gives 7, 6, 4, and any scale of 1 or more gives 1.
   */
  private int getSampleSize (float scale)
  {
    int sampleSize = (int) FloatMath.floor (1 / scale);
    
    if ((sampleSize % 2) == 1)
    {
      sampleSize = sampleSize - 1;
    }
    
    while (sampleSize > 0 && ! isPowerOfTwo (sampleSize))
    {
      sampleSize = sampleSize - 2;
    }
    
    if (sampleSize < 1)
      sampleSize = 1;
    
    return sampleSize;
  }
  
  /**
   * A power of two has a single bit set, so n - 1 shares no bit with it: 8 & 7 is 0, while 6 & 5
   * is 4. Zero fails the n > 0 test.
   */
  private static boolean isPowerOfTwo (int n)
  {
    return ((n - 1) & n) == 0 && n > 0;
  }
  
  /**
   * Queues one fetch unless one is already pending or the tile has failed MAX_LOAD_EXCEPTIONS
   * times; callers hold the MapObject's lock. The recycle check inside the queue lock keeps
   * fetches out once recycle has started. Base map fetches jump the queue and take map_sampleSize;
   * radar ones are appended with sampleSize.
   */
  private void load (MapObject mapObject, int x, int y, int index, int zoom)
  {
    if (! mapObject.loading && mapObject.loadExceptions < MAX_LOAD_EXCEPTIONS)
    {
      mapObject.loading = true;
      
      synchronized (loadObjects)
      {
        if (recycle)
        {
          mapObject.loading = false;
          return;
        }
        
        if (index == 0)
          loadObjects.add (0, new LoadObject (x, y, index, map_sampleSize, zoom));
        else
          loadObjects.add (new LoadObject (x, y, index, sampleSize, zoom));
        
        // Wakes workers and the supervisor waiting on the queue.
        loadObjects.notifyAll ();
      }
      
      // Tells the handler that one more fetch is pending.
      sendLoadHandler (1, 0);
    }
  }
  
  /**
   * Derives both layers' zooms and scales from zoom. At zoom 12 the base map uses zoom 11 at
   * map_scale 2 and radar uses zoom 9 at scale 2^3 = 8. At zoom 7 on a density-3 screen, radar
   * uses zoom 6 at scale 2. A zoom above 12 is lowered to 12.
   */
  private void onZoom ()
  {
    if (zoom > MAP_MAX_ZOOM)
    {
      zoom = MAP_MAX_ZOOM + 1;
      map_realZoom = MAP_MAX_ZOOM;
      map_pixelPerKm = PIXEL_PER_KMS [map_realZoom];
      map_scale = 2;
    }
    else
    {
      map_realZoom = zoom;
      map_pixelPerKm = PIXEL_PER_KMS [map_realZoom];
      map_scale = 1;
    }
    
    map_sampleSize = getSampleSize (map_scale);
    
    if (zoom >= 10)
    {
      realZoom = 9;
      scale = (float) Math.pow (2, zoom - realZoom);
    }
    else
    {
      realZoom = zoom;
      scale = 1;
      
      if (density > 2)
      {
        realZoom = realZoom - 1;
        scale = scale * 2;
      }
    }
    
    sampleSize = getSampleSize (scale);
    
    calculatePixelLocation ();
    
    // Full map size in pixels, from the whole longitude range and from the Mercator span between
    // the reference latitude and its negative.
    double kmAll = Math.abs ((-180 - 180) * 111.12);
    double pixelAll = Math.abs (GeoToolDouble.mercator (GeoToolDouble.REFERENCE [1]) - GeoToolDouble.mercator (- GeoToolDouble.REFERENCE [1])) * 111.12;
    
    width = (int) (kmAll * map_pixelPerKm * map_scale);
    height = (int) (pixelAll * map_pixelPerKm * map_scale);
    
    // With radiusEquator at -1 the result is negative, so a hidden circle stays hidden.
    radiusPixel = MMath.round (radiusEquator * map_pixelPerKm * map_scale);
  }
  
  /**
   * Looks up without creating; null for a missing tile or an out-of-range frame.
   */
  MapObject get (XYObject xy, int frame)
  {
    MapObject mapObject;
    
    if (frame >= 0 && frame < frameObjects.length)
    {
      synchronized (frameObjects [frame])
      {
        mapObject = (MapObject) frameObjects [frame].get (xy);
      }
    }
    else
    {
      mapObject = null;
    }
    
    return mapObject;
  }
  
  /**
   * Unlike get, it does not check the range; frame must lie between 0 and animationLength.
   */
  final MapObject remove (XYObject xy, int frame)
  {
    synchronized (frameObjects [frame])
    {
      return (MapObject) frameObjects [frame].remove (xy);
    }
  }
  
  /**
   * Posts the current frame's label with what = -1; with relative labels, index 1 sends null.
   */
  final void sendTime ()
  {
    if (timeHandler != null)
    {
      Message m = timeHandler.obtainMessage (- 1, times [index - 1]);
      timeHandler.sendMessage (m);
    }
  }

  /**
   * Same conversion as the private method, but into a new array, leaving pixelLocation untouched.
   */
  public int [] calculatePixelLocation (double[] location)
  {
    double yAll = Math.abs ((GeoToolDouble.mercator (GeoToolDouble.REFERENCE [1]) - GeoToolDouble.mercator (location [1])) * 111.12);
    double xAll = Math.abs ((-180 - location [0]) * 111.12);
    
    int xPixel = (int) (xAll * map_pixelPerKm * map_scale);
    int yPixel = (int) (yAll * map_pixelPerKm * map_scale);
    
    return new int [] {xPixel, yPixel};
  }

  /**
   * Inverse of calculatePixelLocation: x = 0 gives longitude -180, and y is taken back through the
   * inverse Mercator projection.
   */
  public double [] convertPixelLocation (int [] pixelLocation)
  {
    double xAll = pixelLocation [0] / (map_pixelPerKm * 111.12 * map_scale);
    double x = - 180 + xAll;
    double yAll = GeoToolDouble.mercator (GeoToolDouble.REFERENCE [1]) - (pixelLocation [1] / (map_pixelPerKm * 111.12 * map_scale));
    double y = GeoToolDouble.inverseMercator (yAll);
    
    return new double [] {x, y};
  }

  /**
   * Turns a radius in map pixels into km at the base map's density, then adapts it to the
   * location.
   */
  @Override
  public double convertRadius (int radius)
  {
    double kmRadius = radius / (map_pixelPerKm * map_scale);
    
    return GeoToolDouble.adaptRadiusKm (location, kmLocation, kmRadius);
  }
  
  /**
   * Steps one frame newer, wrapping from the newest (1) to the oldest, as the animation does. Then
   * it sends the label, queues missing tiles and asks for a redraw.
   */
  @Override
  public void ff ()
  {
    synchronized (indexLock)
    {
      previousIndex = index;
      
      if (index == 1)
        index = animationLength;
      else
        index = index - 1;
    }
    
    sendTime ();
    load ();
    lazyInvalidate ();
  }

  /**
   * Rebuilds tiles and map_tiles for the visible part of the map. Old tiles matched again at the
   * same zoom are left out of the leftovers, and all leftovers go to recycling. The new lists hold
   * new TileObject instances in either case.
   */
  void findVisible (Rect all, Rect visible)
  {
    ArrayList<TileObject> references = tempTiles;
    
    ArrayList<TileObject> targets = newTiles;
    
    synchronized (tiles)
    {
      references.addAll (tiles);
    }
    
    float tileWidth = TILE_WIDTH * scale;
    float tileHeight = TILE_HEIGHT * scale;
    
    // With scale 2 a tile spans 512 pixels. visible.left 300, visible.right 1100 and all.left 0
    // give columns 300 / 512 = 0 to 1099 / 512 = 2. The -1 keeps a right edge of 1024 in column 1.
    int colStartIndex = (int) ((visible.left - all.left) / tileWidth);
    int colEndIndex = (int) ((visible.right - all.left - 1) / tileWidth);
    int rowStartIndex = (int) ((visible.top - all.top) / tileHeight);
    int rowEndIndex = (int) ((visible.bottom - all.top - 1) / tileHeight);
    
    for (int c = colStartIndex; c <= colEndIndex; c = c + 1)
    {
      for (int r = rowStartIndex; r <= rowEndIndex; r = r + 1)
      {
        int l = all.left + MMath.round (c * tileWidth);
        int t = all.top + MMath.round (r * tileHeight);
        int rt = all.left + MMath.round ((c + 1) * tileWidth);
        
        // The last column and row are cut at the map size.
        if (rt > width)
          rt = width;
        
        int bm = all.top + MMath.round ((r + 1) * tileHeight);
        
        if (bm > height)
          bm = height;
        
        TileObject tileNew = new TileObject (false, c, r, realZoom, l, t, rt, bm);
        
        targets.add (tileNew);
        
        // indexOf relies on TileObject's equality; the zoom is compared as well, so a tile from a
        // different zoom is still recycled.
        int toCompare = references.indexOf (tileNew);
        
        if (toCompare >= 0)
        {
          TileObject tileCompare = (TileObject) references.get (toCompare);
          
          if (tileNew.zoom == tileCompare.zoom)
          {
            references.remove (toCompare);
          }
        }
      }
    }
    
    synchronized (tiles)
    {
      tiles.clear ();
      tiles.addAll (targets);
      targets.clear ();
      
      // Tiles no longer visible are handed to recycling and its waiters are woken.
      if (references.size () > 0)
      {
        synchronized (recycling)
        {
          recycling.addAll (references);
          recycling.notifyAll ();
        }
        
        references.clear ();
      }
      
      // Same pass for base map tiles at map_scale, using the old map_tiles as the reference list.
      references.addAll (map_tiles);
      map_tiles.clear ();
      
      tileWidth = TILE_WIDTH * map_scale;
      tileHeight = TILE_HEIGHT * map_scale;
      
      colStartIndex = (int) ((visible.left - all.left) / tileWidth);
      colEndIndex = (int) ((visible.right - all.left - 1) / tileWidth);
      rowStartIndex = (int) ((visible.top - all.top) / tileHeight);
      rowEndIndex = (int) ((visible.bottom - all.top - 1) / tileHeight);
      
      for (int c = colStartIndex; c <= colEndIndex; c = c + 1)
      {
        for (int r = rowStartIndex; r <= rowEndIndex; r = r + 1)
        {
          int l = all.left + MMath.round (c * tileWidth);
          int t = all.top + MMath.round (r * tileHeight);
          int rt = all.left + MMath.round ((c + 1) * tileWidth);
          
          if (rt > width)
            rt = width;
          
          int bm = all.top + MMath.round ((r + 1) * tileHeight);
          
          if (bm > height)
            bm = height;
          
          TileObject tileNew = new TileObject (true, c, r, map_realZoom, l, t, rt, bm);
          
          map_tiles.add (tileNew);
          
          int toCompare = references.indexOf (tileNew);
          
          if (toCompare >= 0)
          {
            TileObject tileCompare = (TileObject) references.get (toCompare);
            
            if (tileNew.zoom == tileCompare.zoom)
            {
              references.remove (toCompare);
            }
          }
        }
      }
      
      if (references.size () > 0)
      {
        synchronized (recycling)
        {
          recycling.addAll (references);
          recycling.notifyAll ();
        }
        
        references.clear ();
      }
    }
  }

  /**
   * Jumps to the oldest frame.
   */
  @Override
  public void first ()
  {
    synchronized (indexLock)
    {
      previousIndex = index;
      index = animationLength;
    }
    
    sendTime ();
    load ();
    lazyInvalidate ();
  }

  /**
   * Creates the shared loader on first use; loaderSync makes sure the workers share one instance.
   */
  CachedLoader getCachedLoader ()
  {
    synchronized (loaderSync)
    {
      if (loader == null)
        loader = CachedLoader.getInstance (getContext ());
      
      return loader;
    }
  }
  
  /**
   * Full map height in pixels at the current zoom, which onMeasure reports.
   */
  public int getIntrinsicHeight ()
  {
    return height;
  }
  
  public int getIntrinsicWidth ()
  {
    return width;
  }

  @Override
  public double [] getLocation ()
  {
    return location;
  }

  public int [] getPixelLocation ()
  {
    return pixelLocation;
  }

  /**
   * Sets all three radius values to -1, which onDraw and onZoom treat as hidden.
   */
  @Override
  public void hideRadius ()
  {
    radius = - 1;
    radiusEquator = - 1;
    radiusPixel = - 1;
    
    lazyInvalidate ();
  }
  
  /**
   * Zero-based index of the shown frame.
   */
  @Override
  public int index ()
  {
    synchronized (indexLock)
    {
      return index - 1;
    }
  }

  /**
   * Reports loading before the first load call, while anything is queued, or while any visible
   * radar tile in any frame or any base map tile still has loading set.
   */
  @Override
  public boolean isLoading ()
  {
    boolean loading;
    
    if (! initialLoad)
      loading = true;
    else
    {
      loading = false;
      
      synchronized (loadObjects)
      {
        if (loadObjects.size () > 0)
        {
          loading = true;
        }
        else
        {
          loading = false;
        }
      }
      
      if (! loading)
      {
        synchronized (tiles)
        {
          for (int frame = 1; frame <= animationLength; frame = frame + 1)
          {
            for (TileObject tile: tiles)
            {
              MapObject obj = get (tile, frame);
              
              if (obj != null)
              {
                synchronized (obj)
                {
                  if (obj.loading)
                  {
                    return true;
                  }
                }
              }
            }
          }
          
          for (TileObject tile: map_tiles)
          {
            MapObject obj = get (tile, 0);
            
            if (obj != null)
            {
              synchronized (obj)
              {
                if (obj.loading)
                {
                  return true;
                }
              }
            }
          }
        }
      }
    }
    
    return loading;
  }
  
  /**
   * Checks a single frame's visible tiles, with frame 0 meaning the base map. AnimationThread
   * polls this before each step.
   */
  boolean isLoading (int frame)
  {
    synchronized (tiles)
    {
      if (! initialLoad)
      {
        return true;
      }
      else
      {
        if (frame == 0)
        {
          for (TileObject tile: map_tiles)
          {
            MapObject obj = get (tile, frame);
            
            if (obj != null)
            {
              synchronized (obj)
              {
                if (obj.loading)
                {
                  return true;
                }
              }
            }
          }
        }
        else
        {
          for (TileObject tile: tiles)
          {
            MapObject obj = get (tile, frame);
            
            if (obj != null)
            {
              synchronized (obj)
              {
                if (obj.loading)
                {
                  return true;
                }
              }
            }
          }
        }
      }
      
      return false;
    }
  }
  
  /**
   * True while an animation thread exists and is alive.
   */
  @Override
  public boolean isRunning ()
  {
    boolean running;
    
    synchronized (animationLock)
    {
      running = animation != null && animation.isAlive ();
    }
    
    return running;
  }

  /**
   * Jumps to the newest frame.
   */
  @Override
  public void last ()
  {
    synchronized (indexLock)
    {
      previousIndex = index;
      index = 1;
    }
    
    sendTime ();
    load ();
    lazyInvalidate ();
  }

  /**
   * Posts a redraw only if none is pending and none has been posted since the last onDraw, so
   * bursts of calls collapse into one draw.
   */
  void lazyInvalidate ()
  {
    synchronized (invalidateSync)
    {
      if (! draw)
      {
        if (! handler.hasMessages (INVALIDATE))
        {
          draw = true;
          
          handler.sendEmptyMessage (INVALIDATE);
        }
      }
    }
  }
  
  /**
   * Queues every missing or stale tile: base map first, then, when paused on an older frame with
   * latest unknown, frame 1 of one tile, then the shown frame, and while animating all frames in
   * playing order. A tile counts as stale when its bitmap's sample size differs from the current
   * one.
   */
  void load ()
  {
    boolean fresh;
    
    synchronized (tiles)
    {
      if (! initialLoad)
      {
        this.initialLoad = true;
      }
      
      // fresh is read under the tiles lock and copied below into each radar tile queued for the
      // shown frame.
      fresh = this.fresh;
    }
    
    for (TileObject tile: map_tiles)
    {
      MapObject mapObject = getAndCreate (tile, 0);
      
      if (mapObject != null)
      {
        synchronized (mapObject)
        {
          if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || map_sampleSize != mapObject.bitmap.sampleSize)
          {
            load (mapObject, tile.x, tile.y, 0, tile.zoom);
          }
        }
      }
    }
    
    // Paused on an older frame with no latest yet: frame 1 of one tile is fetched so that its time
    // lets the other frames build their timed paths.
    if (! isRunning ())
    {
      if (index != 1)
      {
        boolean found;
        
        synchronized (latestSync)
        {
          if (latest != null)
          {
            found = true;
          }
          else
          {
            found = false;
          }
        }
        
        if (! found)
        {
          if (tiles.size () > 0)
          {
            TileObject tile = (TileObject) tiles.get (0);
            
            MapObject mapObject = getAndCreate (tile, 1);
            
            if (mapObject != null)
            {
              synchronized (mapObject)
              {
                if (fresh)
                  mapObject.fresh = fresh;
                
                if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
                {
                  load (mapObject, tile.x, tile.y, 1, tile.zoom);
                }
              }
            }
          }
        }
      }
    }
    
    for (TileObject tile: tiles)
    {
      MapObject mapObject = getAndCreate (tile, index);
      
      if (mapObject != null)
      {
        synchronized (mapObject)
        {
          if (fresh)
            mapObject.fresh = fresh;
          
          if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
          {
            load (mapObject, tile.x, tile.y, index, tile.zoom);
          }
        }
      }
    }
    
    // Queues frames in playing order, from index down to 1 and then from animationLength down to
    // index + 1. For example, index 3 of 5 queues 3, 2, 1, 5, 4.
    if (isRunning ())
    {
      int oldIndex = this.index;
      
      for (int i = this.index; i >= 1; i = i - 1)
      {
        for (TileObject tile: tiles)
        {
          MapObject mapObject = getAndCreate (tile, i);
          
          if (mapObject != null)
          {
            synchronized (mapObject)
            {
              if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
              {
                load (mapObject, tile.x, tile.y, i, tile.zoom);
              }
            }
          }
        }
      }
      
      for (int i = animationLength; i > oldIndex; i = i - 1)
      {
        for (TileObject tile: tiles)
        {
          MapObject mapObject = getAndCreate (tile, i);
          
          if (mapObject != null)
          {
            synchronized (mapObject)
            {
              if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
              {
                load (mapObject, tile.x, tile.y, i, tile.zoom);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Like load, but queues all frames whether or not the animation runs, and neither sets fresh nor
   * initialLoad.
   */
  @Override
  public void loadAll ()
  {
    for (TileObject tile: map_tiles)
    {
      MapObject mapObject = getAndCreate (tile, 0);
      
      if (mapObject != null)
      {
        synchronized (mapObject)
        {
          if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || map_sampleSize != mapObject.bitmap.sampleSize)
          {
            load (mapObject, tile.x, tile.y, 0, tile.zoom);
          }
        }
      }
    }
    
    if (index != 1)
    {
      boolean found;
      
      synchronized (latestSync)
      {
        if (latest != null)
        {
          found = true;
        }
        else
        {
          found = false;
        }
      }
      
      if (! found)
      {
        if (tiles.size () > 0)
        {
          TileObject tile = (TileObject) tiles.get (0);
          
          MapObject mapObject = getAndCreate (tile, 1);
          
          if (mapObject != null)
          {
            synchronized (mapObject)
            {
              if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
              {
                load (mapObject, tile.x, tile.y, 1, tile.zoom);
              }
            }
          }
        }
      }
    }
    
    for (TileObject tile: tiles)
    {
      MapObject mapObject = getAndCreate (tile, index);
      
      if (mapObject != null)
      {
        synchronized (mapObject)
        {
          if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
          {
            load (mapObject, tile.x, tile.y, index, tile.zoom);
          }
        }
      }
    }
    
    int oldIndex = this.index;
    
    for (int i = this.index; i >= 1; i = i - 1)
    {
      for (TileObject tile: tiles)
      {
        MapObject mapObject = getAndCreate (tile, i);
        
        if (mapObject != null)
        {
          synchronized (mapObject)
          {
            if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
            {
              load (mapObject, tile.x, tile.y, i, tile.zoom);
            }
          }
        }
      }
    }
    
    for (int i = animationLength; i > oldIndex; i = i - 1)
    {
      for (TileObject tile: tiles)
      {
        MapObject mapObject = getAndCreate (tile, i);
        
        if (mapObject != null)
        {
          synchronized (mapObject)
          {
            if (mapObject.bitmap == null || mapObject.bitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
            {
              load (mapObject, tile.x, tile.y, i, tile.zoom);
            }
          }
        }
      }
    }
  }

  /**
   * Draws base tiles opaque, then the shown radar frame with alpha, falling back to the previous
   * frame, then the radius and the arrow. indexLock is held throughout, so index cannot change
   * mid-draw. A missing bitmap with no fetch pending triggers load.
   */
  @Override
  protected void onDraw (Canvas canvas)
  {
    synchronized (invalidateSync)
    {
      draw = false;
    }
    
    // In share mode a running ParallelDraw is blocked first; otherwise it is marked running.
    if (shareMode && parallel.isRunning ())
    {
      parallel.block ();
    }
    else if (! parallel.isRunning ())
    {
      parallel.setRunning ();
    }
    
    TileObject tile;
    MapObject mapObject;
    
    Rect r = bounds;
    
    synchronized (indexLock)
    {
      Paint paint = mPaint;
      
      // Keeps the pinch focus fixed. With pinchX 100 and pinchScale 2 the offset is 100, so x 100
      // stays at 200 - 100 = 100 and a tile edge at 300 moves to 500.
      int pinchXPixel = (int) (pinchX * pinchScale - pinchX);
      int pinchYPixel = (int) (pinchY * pinchScale - pinchY);
      
      Rect bitmapRect = bitmapR;
      
      synchronized (tiles)
      {
        // Base tiles draw opaque; a tile without a bitmap shows emptyMap.
        paint.setAlpha (255);
        
        CachedBitmap cBitmap;
        
        for (int i = 0; i < map_tiles.size (); i = i + 1)
        {
          tile = (TileObject) map_tiles.get (i);
          
          if (pinchScale != 1)
          {
            bitmapRect.top = (int) (tile.top * pinchScale) - pinchYPixel;
            bitmapRect.bottom = (int) (tile.bottom * pinchScale) - pinchYPixel;
            bitmapRect.left = (int) (tile.left * pinchScale) - pinchXPixel;
            bitmapRect.right = (int) (tile.right * pinchScale) - pinchXPixel;
          }
          else
          {
            bitmapRect.top = tile.top;
            bitmapRect.bottom = tile.bottom;
            bitmapRect.left = tile.left;
            bitmapRect.right = tile.right;
          }
          
          mapObject = getAndCreate (tile, 0);
          
          if (mapObject == null)
          {
            if (emptyMap != null)
              canvas.drawBitmap (emptyMap, null, bitmapRect, paint);
          }
          else
          {
            synchronized (mapObject)
            {
              cBitmap = mapObject.bitmap;
              
              if (cBitmap == null || cBitmap.bitmap == null || map_sampleSize != mapObject.bitmap.sampleSize)
              {
                if (! mapObject.loading && mapObject.loadExceptions < MAX_LOAD_EXCEPTIONS)
                {
                  load ();
                }
              }
              
              if (cBitmap != null && cBitmap.bitmap != null)
              {
                canvas.drawBitmap (cBitmap.bitmap, null, bitmapRect, paint);
              }
              else
              {
                if (emptyMap != null)
                  canvas.drawBitmap (emptyMap, null, bitmapRect, paint);
              }
            }
          }
        }
        
        // Radar tiles share one alpha, computed in the constructor.
        paint.setAlpha (alpha);
        
        for (int i = 0; i < tiles.size (); i = i + 1)
        {
          tile = (TileObject) tiles.get (i);
          
          if (pinchScale != 1)
          {
            bitmapRect.top = (int) (tile.top * pinchScale) - pinchYPixel;
            bitmapRect.bottom = (int) (tile.bottom * pinchScale) - pinchYPixel;
            bitmapRect.left = (int) (tile.left * pinchScale) - pinchXPixel;
            bitmapRect.right = (int) (tile.right * pinchScale) - pinchXPixel;
          }
          else
          {
            bitmapRect.top = tile.top;
            bitmapRect.bottom = tile.bottom;
            bitmapRect.left = tile.left;
            bitmapRect.right = tile.right;
          }
          
          mapObject = getAndCreate (tile, index);
          
          if (mapObject != null)
          {
            synchronized (mapObject)
            {
              cBitmap = mapObject.bitmap;
              
              if (cBitmap == null || cBitmap.bitmap == null || sampleSize != mapObject.bitmap.sampleSize)
              {
                if (! mapObject.loading && mapObject.loadExceptions < MAX_LOAD_EXCEPTIONS)
                {
                  load ();
                }
              }
              
              if (cBitmap != null && cBitmap.bitmap != null)
              {
                canvas.drawBitmap (cBitmap.bitmap, null, bitmapRect, paint);
              }
              else
              {
                // fall back to the previously shown frame while this one loads
                if (index != previousIndex)
                {
                  mapObject = getAndCreate (tile, previousIndex);
                  
                  if (mapObject != null && mapObject.bitmap != null && mapObject.bitmap.bitmap != null)
                  {
                    // The previous frame's bitmap is drawn without its lock, and drawing a
                    // recycled bitmap throws. The tile is then left blank for this draw.
                    try
                    {
                      canvas.drawBitmap (mapObject.bitmap.bitmap, null, bitmapRect, paint);
                    }
                    catch (RuntimeException e)
                    {
                    }
                  }
                }
              }
            }
          }
        }
      }
      
      paint.setAlpha (255);
      
      boolean available;
      int x;
      int y;
      
      // The arrow is drawn only when the location lies in the valid range and its pinch-adjusted
      // pixel falls on the map. Otherwise the circle centres on bounds.
      if (location [0] >= - 180 && location [0] <= 180)
        if (location [1] >= - 85 && location [1] <= 85)
        {
          x = (int) (pixelLocation [0] * pinchScale) - pinchXPixel;
          y = (int) (pixelLocation [1] * pinchScale) - pinchYPixel;
          
          int mapWidth = width;
          int mapHeight = height;
          
          if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
          {
            available = false;
          }
          else
          {
            x = x + full.left;
            y = y + full.top;
            
            available = true;
          }
        }
        else
        {
          available = false;
          x = r.centerX ();
          y = r.centerY ();
        }
      else
      {
        available = false;
        x = r.centerX ();
        y = r.centerY ();
      }
      
      if (radiusPixel >= 0)
      {
        // Shadows the field with the pinch-scaled radius.
        int radiusPixel = MMath.round (this.radiusPixel * pinchScale);
        
        // Stroke width, style and alpha are put back because the same Paint draws the tiles on the
        // next call.
        float strokeWidthOld = paint.getStrokeWidth ();
        Paint.Style styleOld = paint.getStyle ();
        
        paint.setAntiAlias (true);
        paint.setStrokeWidth (1.5f * density);
        paint.setStyle (Paint.Style.STROKE);
        paint.setAlpha (radiusTransparency);
        
        if (sectorFromTo == 0)
        {
          canvas.drawCircle (x, y, radiusPixel, paint);
        }
        else
        {
          oval.left = x - radiusPixel;
          oval.right = x + radiusPixel;
          oval.top = y - radiusPixel;
          oval.bottom = y + radiusPixel;
          
          canvas.drawArc (oval, sectorFrom, sectorFromTo, true, paint);
        }
        
        paint.setStyle (styleOld);
        paint.setStrokeWidth (strokeWidthOld);
        paint.setAntiAlias (false);
        
        paint.setAlpha (255);
      }
      
      if (available)
      {
        float r2;
        
        if (viewingDirection)
        {
          r2 = rotation + declination;
        }
        else
        {
          r2 = 0;
        }
        
        // Rotates the canvas about the location, so the arrow drawn with its bottom centre there
        // turns around that point, then rotates back for later drawing.
        canvas.rotate (r2, x, y);
        canvas.drawBitmap (arrow, x - arrow.getWidth () / 2, y - arrow.getHeight (), paint);
        canvas.rotate (- r2, x, y);
      }
    }
  }
  
  /**
   * Always reports the full map size, ignoring the measure specs.
   */
  @Override
  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
  {
    setMeasuredDimension (getIntrinsicWidth (), getIntrinsicHeight ());
  }
  
  /**
   * Stops the animation and drops queued fetches of any frame but the shown one. Their tiles'
   * loading flags are cleared so that load can queue them again.
   */
  @Override
  public void pause ()
  {
    synchronized (animationLock)
    {
      if (animation != null && animation.isAlive ())
      {
        animation.interrupt ();
      }
    }
    
    sendTime ();
    lazyInvalidate ();
    
    int cIndex;
    
    synchronized (indexLock)
    {
      cIndex = index;
    }
    
    synchronized (tiles)
    {
      synchronized (loadObjects)
      {
        for (int i = 0; i < loadObjects.size (); i = i + 1)
        {
          LoadObject loadObject = (LoadObject) loadObjects.get (i);
          
          if (loadObject.index != cIndex)
          {
            loadObjects.remove (i);
            i = i - 1;
            
            sendLoadHandler (- 1, 0);
            
            MapObject mapObject = get (new XYObject (loadObject.x, loadObject.y), loadObject.index);
            
            if (mapObject != null)
              mapObject.loading = false;
          }
        }
      }
    }
  }
  
  @Override
  public void recycle ()
  {
    try
    {
      synchronized (loadObjects)
      {
        // Set under the queue lock so a concurrent load sees it before adding anything.
        recycle = true;
      }
      
      // no reuse after this
      
      pause ();
      
      if (sensorManager != null && sensorEventListener != null)
      {
        UnregisterTask task = new UnregisterTask (this);
        UnregisterTask2 task2 = new UnregisterTask2 (this);
        
        // Unregistering the sensor is handed to two tasks, and the fields are cleared at once so
        // that nothing registers twice.
        task.executeParallel (sensorEventListener, sensor, task2);
        task2.executeParallel (task);
        
        sensorEventListener = null;
        sensor = null;
      }
      
      synchronized (loadObjects)
      {
        loadObjects.clear ();
      }
      
      // Interrupts every thread the constructor started; workers also stop on the recycled flag.
      supervisor.interrupt ();
      loadThreadManager.interrupt ();
      
      synchronized (loadThreads)
      {
        for (LoadThread2 loadThread: loadThreads)
        {
          loadThread.interrupt ();
        }
      }
      
      recycler.interrupt ();
      if (parallel != null)
      {
        parallel.recycle ();
      }
      
      // Recycles every bitmap in every frame slot and empties the maps, so any later lookup gets
      // null.
      int i = 0;
      
      while (i <= animationLength)
      {
        synchronized (frameObjects [i])
        {
          Iterator iterator = frameObjects [i].values ().iterator ();
          MapObject mapObject;
          
          while (iterator.hasNext ())
          {
            mapObject = (MapObject) iterator.next ();
            
            synchronized (mapObject)
            {
              mapObject.loading = false;
              
              if (mapObject.bitmap != null)
              {
                mapObject.bitmap.recycle ();
                mapObject.bitmap = null;
              }
            }
          }
          
          frameObjects [i].clear ();
        }
        
        i = i + 1;
      }
    }
    finally
    {
      // Set under the queue lock even if cleanup throws; waiting workers check it after each
      // 2-second wait and return.
      synchronized (loadObjects)
      {
        recycled = true;
      }
    }
  }
  
  /**
   * Forgets latest and drops the queue, lowering the pending count by its size. It then sets each
   * radar bitmap's sample size to 0, so the next load sees every tile as stale and fetches it
   * again while the old bitmap stays drawable.
   */
  @Override
  public void refresh ()
  {
    synchronized (latestSync)
    {
      latest = null;
    }
    
    int loaded;
    
    synchronized (loadObjects)
    {
      loaded = loadObjects.size ();
      loadObjects.clear ();
    }
    
    sendLoadHandler (- loaded, 0);
    
    synchronized (tiles)
    {
      for (TileObject tile: tiles)
      {
        for (int frame = 1; frame <= animationLength; frame = frame + 1)
        {
          MapObject mapObject = getAndCreate (tile, frame);
          
          if (mapObject != null)
          {
            synchronized (mapObject)
            {
              if (mapObject.bitmap != null && mapObject.bitmap.bitmap != null)
              {
                mapObject.bitmap.sampleSize = 0;
              }
              
              mapObject.loading = false;
            }
          }
        }
      }
      
      // Runs inside the tiles lock that clearMapLoading expects.
      clearMapLoading ();
    }
    
    lazyInvalidate ();
  }
  
  /**
   * The base map's tiles (slot 0) are requested again after the load queue was dropped. Called
   * with the tiles lock held.
   */
  private void clearMapLoading ()
  {
    for (TileObject tile: map_tiles)
    {
      MapObject mapObject = get (tile, 0);
      
      if (mapObject != null)
      {
        synchronized (mapObject)
        {
          mapObject.loading = false;
        }
      }
    }
  }
  
  /**
   * Same as refresh, but frame 1 is also marked fresh, so its next fetch passes that flag to
   * CachedLoader.
   */
  @Override
  public void refreshCertainly ()
  {
    synchronized (latestSync)
    {
      latest = null;
    }
    
    int loaded;
    
    synchronized (loadObjects)
    {
      loaded = loadObjects.size ();
      loadObjects.clear ();
    }
    
    sendLoadHandler (- loaded, 0);
    synchronized (tiles)
    {
      for (TileObject tile: tiles)
      {
        MapObject mapObject = getAndCreate (tile, 1);
        
        if (mapObject != null)
        {
          synchronized (mapObject)
          {
            if (mapObject.bitmap != null && mapObject.bitmap.bitmap != null)
            {
              mapObject.bitmap.sampleSize = 0;
            }
            
            mapObject.loading = false;
            mapObject.fresh = true;
          }
        }
        
        for (int frame = 2; frame <= animationLength; frame = frame + 1)
        {
          mapObject = getAndCreate (tile, frame);
          
          if (mapObject != null)
          {
            synchronized (mapObject)
            {
              if (mapObject.bitmap != null && mapObject.bitmap.bitmap != null)
              {
                mapObject.bitmap.sampleSize = 0;
              }
              
              mapObject.loading = false;
            }
          }
        }
      }
      
      clearMapLoading ();
    }
    
    lazyInvalidate ();
  }

  /**
   * Clears every failure count so that tiles that gave up can be queued again, then reloads.
   */
  @Override
  public void reset ()
  {
    for (int i = 0; i <= animationLength; i = i + 1)
    {
      synchronized (frameObjects [i])
      {
        Iterator iterator = frameObjects [i].values ().iterator ();
        MapObject mapObject;
        
        while (iterator.hasNext ())
        {
          mapObject = (MapObject) iterator.next ();
          
          synchronized (mapObject)
          {
            mapObject.loadExceptions = 0;
          }
        }
      }
    }
    
    load ();
  }
  
  /**
   * Turns the pinch factor into whole zoom steps and returns the new level. Starting from level 8
   * with 3.2: halve to 1.6, level 9; halve to 0.8, level 10. Shrinking from 0.3: 0.6, level 7;
   * 1.2, level 6. Steps stop at the ends of Main.ZOOMS.
   */
  public int resetPinchScale ()
  {
    int zoom = this.zoom + 1;
    
    if (pinchScale > 1)
    {
      int maxZoom = Main.ZOOMS [Main.ZOOMS.length - 1];
      
      while (pinchScale >= 1.5 && zoom < maxZoom)
      {
        pinchScale = pinchScale / 2.f;
        zoom = zoom + 1;
      }
    }
    else if (pinchScale < 1)
    {
      int minZoom = Main.ZOOMS [0];
      
      while (pinchScale < .75 && zoom > minZoom)
      {
        pinchScale = pinchScale * 2.f;
        zoom = zoom - 1;
      }
    }
    
    pinchScale = 1;
    
    return zoom;
  }
  
  /**
   * Steps one frame older, wrapping from the oldest to frame 1.
   */
  @Override
  public void rew ()
  {
    synchronized (indexLock)
    {
      previousIndex = index;
      
      if (index == animationLength)
        index = 1;
      else
        index = index + 1;
    }
    
    sendTime ();
    load ();
    lazyInvalidate ();
  }
  
  /**
   * Reports a change in the pending count as what (+1 queued, -1 done or dropped, 0 retried) and a
   * failure count as arg1.
   */
  void sendLoadHandler (int arg0, int arg1)
  {
    Message m = loadHandler.obtainMessage (arg0, arg1, 4);
    Bundle b = new Bundle ();
    
    // When animating, the maximum counts every frame's tiles plus the base map. For example, 6
    // tiles × 10 frames + 6 = 66, against 12 when paused. The sizes are read without the tiles
    // lock, because callers may hold a tile's lock, which is always taken after the tiles lock.
    b.putInt (KEY_MAX_LOADING, (isRunning () ? tiles.size () * animationLength : tiles.size ()) + map_tiles.size ());
    
    m.setData (b);
    
    loadHandler.sendMessage (m);
  }
  
  /**
   * Flags an out-of-memory condition to the load handler, without a count change.
   */
  void sendLoadHandlerOutOfMemory ()
  {
    Message m = loadHandler.obtainMessage ();
    Bundle b = new Bundle ();
    
    b.putBoolean (KEY_OUT_OF_MEMORY, true);
    
    m.setData (b);
    
    loadHandler.sendMessage (m);
  }
  
  /**
   * Posts a redraw 50 ms ahead only if none is pending, so sensor-driven redraws come at least 50
   * ms apart.
   */
  void sensorInvalidate ()
  {
    synchronized (sensorInvalidateSync)
    {
      if (! sensorHandler.hasMessages (INVALIDATE))
      {
        sensorHandler.sendEmptyMessageDelayed (INVALIDATE, 50);
      }
    }
  }
  
  /**
   * The current location must not be null. Values are compared, so an equal new array does
   * nothing. The radius is adapted again and the pixel position recomputed.
   */
  @Override
  public void setLocation (double[] location)
  {
    if (this.location [0] != location [0] || this.location [1] != location [1])
    {
      this.location = location;
      
      kmLocation = GeoToolDouble.getKmDefault (location, kmLocation);
      
      if (radius > 0)
      {
        radiusEquator = GeoToolDouble.adaptRadius (location, kmLocation, radius);
      }
      
      if (location != null)
        if (location[0] >= - 180 && location[0] <= 180)
          if (location[1] >= - 85 && location[1] <= 85)
          {
            GeomagneticField field = new GeomagneticField ((float) location[1], (float) location[0], 0, System.currentTimeMillis ());
            declination = field.getDeclination ();
          }
      
      calculatePixelLocation ();
      lazyInvalidate ();
    }
  }
  
  /**
   * Multiplies the current factor, so successive pinch events compound: 1.2 then 1.5 gives 1.8.
   */
  public void setPinchScale (float pinchScale)
  {
    this.pinchScale = this.pinchScale * pinchScale;
    
    lazyInvalidate ();
  }
  
  /**
   * Focal point that onDraw keeps fixed while scaling.
   */
  public void setPinchXY (float x, float y)
  {
    pinchX = x;
    pinchY = y;
  }
  
  /**
   * Goes from pixels to a location and back, so pixelLocation may differ slightly from the input
   * after rounding.
   */
  public void setPixelLocation (int [] pixelLocation)
  {
    double [] locationTemp = convertPixelLocation (pixelLocation);
    
    setLocation (locationTemp);
  }

  public void setShareMode (boolean shareMode)
  {
    this.shareMode = shareMode;
    
    if (holder != null)
    {
      if (! shareMode)
      {
        holder.setText (Collections.EMPTY_LIST);
        holder.invalidate ();
      }
      else
      {
        CharSequence temp = this.copyrightHolder.getText ();
        String value = temp.toString ();
        Paint mPaint = new Paint (this.mPaint);
        
        ArrayList<String> resultLines = new ArrayList<String> (0);
        String resultLine;
        int pos = 0;
        int posLatestSpace = 0;
        int maxWidth = this.bounds.right - this.bounds.left - (int) ((this.left + this.right) * this.density);
        int length = value.length ();
        
        mPaint.setAntiAlias (true);
        
        // wraps the copyright text at spaces or separators to fit the width
        while (pos < length)
        {
          // Grows the prefix one character at a time and remembers the latest break point.
          pos = pos + 1;
          
          resultLine = value.substring (0, pos);
          
          // Once the prefix is wider than maxWidth and a break point has been seen, the text up to
          // that point becomes a line. The rest after it starts over at position 1.
          if (mPaint.measureText (resultLine) > maxWidth && posLatestSpace > 0)
          {
            resultLines.add (value.substring (0, posLatestSpace));
            value = value.substring (posLatestSpace + 1);
            
            length = length - (posLatestSpace + 1);
            pos = 1;
            posLatestSpace = 0;
          }
          
          if (pos == length)
          {
            resultLines.add (resultLine);
          }
          else
          {
            char charAt = value.charAt (pos - 1);
            
            // A space, or the end of a separator, becomes the latest break point.
            if (Character.isSpaceChar (charAt))
            {
              posLatestSpace = pos - 1;
            }
            else if (resultLine.endsWith (separator))
            {
              posLatestSpace = pos - 1;
            }
          }
        }
        
        mPaint.setAntiAlias (false);
        holder.setText (resultLines);
        holder.invalidate ();
      }
    }
  }

  /**
   * Registers the orientation listener when turned on and a sensor exists, or unregisters it when
   * turned off. With no sensor, viewingDirection stays false.
   */
  @Override
  public void setViewingDirection (boolean viewingDirection)
  {
    if (sensorManager != null)
    {
      if (viewingDirection && sensorEventListener == null)
      {
        sensor = sensorManager.getDefaultSensor (Sensor.TYPE_ORIENTATION);
        
        if (sensor != null)
        {
          this.viewingDirection = viewingDirection;
          sensorEventListener = new SensorEventListener ()
            {
              public void onAccuracyChanged (Sensor sensor, int accuracy)
              {
              }
              
              public void onSensorChanged (SensorEvent e)
              {
                float sensorRotation = e.values [0];
                
                // Adds the display rotation and wraps it: a heading of 300 at 90 gives 390, then
                // 30.
                if (orientation != 0)
                {
                  sensorRotation = sensorRotation + orientation;
                  
                  if (sensorRotation > 360)
                    sensorRotation = sensorRotation - 360;
                }
                
                // Redraws only on a real change, and only while ParallelDraw is not running.
                if (AnimatedMapView.this.viewingDirection && rotation != sensorRotation)
                {
                  rotation = sensorRotation;
                  
                  if (! parallel.isRunning ())
                  {
                    sensorInvalidate ();
                  }
                }
              }
            };
          sensorManager.registerListener (sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
      }
      else if (! viewingDirection && sensorEventListener != null)
      {
        this.viewingDirection = viewingDirection;
        
        sensorManager.unregisterListener (sensorEventListener, sensor);
        
        sensorEventListener = null;
        sensor = null;
        
        lazyInvalidate ();
      }
    }
  }
  
  public void setZoom (int level)
  {
    if (level < Main.ZOOMS [0])
      level = Main.ZOOMS [0];
    level = level - 1;
    
    // Nothing changes unless the zoom does. requestLayout is needed because onZoom changes width
    // and height.
    if (this.zoom != level)
    {
      this.zoom = level;
      
      onZoom ();
    
      requestLayout ();
    }
  }
  
  /**
   * Starts a thread only if none is alive, so repeated calls do not stack animations.
   */
  @Override
  public void start (boolean replay)
  {
    synchronized (animationLock)
    {
      if (animation == null || ! animation.isAlive ())
      {
        animation = new AnimationThread (this, replay);
        animation.start ();
      }
    }
  }
  
  /**
   * Converts a compass sector into drawArc angles, whose 0 lies at three o'clock. From 30 to 120
   * gives sweep 90 starting at 300; from 300 to 30 gives sweep 90 starting at 210. from equal to
   * to gives sweep 0, which draws a full circle.
   */
  @Override
  public void viewRadius (float radius, int transparency, int from, int to)
  {
    this.radius = radius;
    this.radiusEquator = GeoToolDouble.adaptRadius (location, kmLocation, radius);
    this.radiusPixel = MMath.round (radiusEquator * map_pixelPerKm * map_scale);
    this.radiusTransparency = transparency;
    
    int angle = to - from;
    
    if (angle < 0)
      angle = angle + 360;
    
    int angleStart = from - 90;
    
    if (angleStart < 0)
    {
      angleStart = angleStart + 360;
    }
    else if (angleStart >= 360)
    {
      angleStart = angleStart - 360;
    }
    
    sectorFrom = angleStart;
    sectorFromTo = angle;
    
    lazyInvalidate ();
  }

/**
 * Advances the shown frame in a loop until interrupted. It waits for each frame's tiles before
 * moving on and clears mapView.animation on every exit, so start can begin a new thread.
 */
static class AnimationThread extends Thread {
	final AnimatedMapView mapView;
	private boolean init;

	public AnimationThread(AnimatedMapView mapView, final boolean init) {
		super("AnimatedMapView$AnimationThread");

		this.mapView = mapView;
		this.init = init;
	}

	@Override
	public void run() {
		boolean first = true;

		while (!isInterrupted()) {
			long time = 0;

			try {
				// No pause before the first step; after that it holds the newest frame 1600 ms and
				// each other frame 400 ms.
				if (!first) {
					if (mapView.index == 1)
						time = 1600;
					else
						time = 400;
				} else {
					first = false;
				}

				Thread.sleep(time);
			} catch (InterruptedException ex) {
				synchronized (mapView.animationLock) {
					mapView.animation = null;
				}

				return;
			}

			// Holds the current frame until its tiles have loaded, polling every 400 ms.
			while (mapView.isLoading(mapView.index)) {
				try {
					Thread.sleep(400);
				} catch (InterruptedException ex) {
					synchronized (mapView.animationLock) {
						mapView.animation = null;
					}

					return;
				}
			}

			// A replay waits one extra second, once, before its first step.
			if (init) {
				init = false;

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					synchronized (mapView.animationLock) {
						mapView.animation = null;
					}

					return;
				}
			}

			// Moves one frame newer, wrapping from 1 to the oldest, then sends the label and asks
			// for a redraw.
			synchronized (mapView.indexLock) {
				mapView.previousIndex = mapView.index;
				if (mapView.index == 1) {
					mapView.index = mapView.animationLength;
				} else {
					mapView.index--;
				}
			}
			mapView.sendTime();
			mapView.lazyInvalidate();
		}
		synchronized (mapView.animationLock) {
			mapView.animation = null;
		}
	}
}

static class CopyrightHolderSetter implements Runnable {
	final AnimatedMapView mapView;
	String copyright;

	public CopyrightHolderSetter(AnimatedMapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void run() {
		String content;
		synchronized (this) {
			content = copyright;
		}
		mapView.copyrightHolder.setText(content);
	}

	public synchronized void setCopyright(String copyright) {
		this.copyright = copyright;
	}
}

/**
 * Worker that takes fetches from the queue, loads them through CachedLoader and stores the bitmap
 * in the matching MapObject. It also counts failures, retries and updates latest. Map-exclusive
 * workers only take base map fetches.
 */
static class LoadThread2 extends Thread {
	final AnimatedMapView mapView;
	/**
	 * Kept separately because the interrupt status is cleared when an InterruptedException is
	 * thrown, while this flag stays set.
	 */
	private volatile boolean interrupted = false;
	boolean mapExclusive = false;

	public LoadThread2(AnimatedMapView mapView, final int number,
									   final boolean mapExclusive) {
		super("AnimatedMapView$LoadThread" + number);
		this.mapView = mapView;
		this.mapExclusive = mapExclusive;

		if (mapExclusive)
			setPriority(Thread.NORM_PRIORITY - 2);
		else
			setPriority(Thread.MIN_PRIORITY + 1);

		AnimatedMapView.numberOfThreads.incrementAndGet();
	}

	@Override
	public void interrupt() {
		super.interrupt();
		interrupted = true;
	}

	@Override
	public boolean isInterrupted() {
		return interrupted || super.isInterrupted();
	}

	/**
	 * Runs until interrupted or recycled; the finally keeps numberOfThreads and loadThreads
	 * correct on every exit.
	 */
	@Override
	public void run() {
		try {
			final CachedLoader cachedLoader = mapView.getCachedLoader();
			final DateFormat timeFormat = Util.getServerTimeFormat();
			CachedBitmap bitmap = null;
			LoadObject loadObject;

			while (!isInterrupted()) {
				synchronized (mapView.loadObjects) {
					try {
						// Map-exclusive threads only take base map tiles (index 0).
						while (mapView.loadObjects.size() == 0
								|| (mapExclusive && mapView.loadObjects.get(0).index != 0)) {
							try {
								// Waits at most 2 seconds, so recycled is checked again even when
								// no notify comes.
								mapView.loadObjects.wait(2000);
							} catch (final InterruptedException ex) {
								return;
							}

							if (mapView.recycled)
								return;
						}

						loadObject = mapView.loadObjects.remove(0);
					} finally {
						// Notifies on every take, so that other waiters see the queue change.
						mapView.loadObjects.notifyAll();
					}
				}

				bitmap = null;

				final MapObject mapObject = mapView.get(
						new XYObject(loadObject.x, loadObject.y), loadObject.index);

				// The tile has been removed from its frame map; the fetch is counted as finished
				// without loading.
				if (mapObject == null) {
					mapView.sendLoadHandler(-1, 0);

					continue;
				}

				int loadExceptions;
				boolean fresh;

				synchronized (mapObject) {
					loadExceptions = mapObject.loadExceptions;

					// fresh is consumed here, so only this fetch carries it.
					fresh = mapObject.fresh;

					if (mapObject.fresh)
						mapObject.fresh = false;
				}

				// A tile that failed before waits half a second before the next attempt.
				if (loadExceptions > 0) {
					try {
						Thread.sleep(500);
					} catch (final InterruptedException ex) {
						synchronized (mapObject) {
							if (mapObject.bitmap != null) {
								mapObject.bitmap.recycle();
								mapObject.bitmap = null;
							}
							mapObject.loading = false;
						}

						mapView.sendLoadHandler(-1, loadExceptions);

						break;
					}
				}

				URL url = null;
				long t = 0;

				try {
					t = System.currentTimeMillis();

					// Base map paths use prefix, zoom, x and y. Radar paths use the layer folder
					// and a subfolder of x / 8 and y / 8, so x 137 and y 90 go under 17_11. Frames
					// from 2 up add a time.
					if (loadObject.index == 0) {
						url = new URL("http://osm.radar-tiles.example/rain/g2/"
								+ mapView.mapPrefix + loadObject.zoom
								+ "/" + loadObject.x + "/" + loadObject.y
								+ ".png");
					} else if (loadObject.index == 1) {
						url = new URL(
								"http://images.radar-tiles.example/" + mapView.layer + "g2/z"
										+ loadObject.zoom + "/"
										+ (loadObject.x / 8) + "_"
										+ (loadObject.y / 8) + "/"
										+ loadObject.x + "_" + loadObject.y
										+ ".png");
					} else {
						Calendar now = null;
						synchronized (mapView.latestSync) {
							if (mapView.latest != null)
								now = (Calendar) mapView.latest.clone();
						}
						// Without latest the fetch goes back to the end of the queue and is tried
						// again after 250 ms, with loading still set.
						if (now == null) {
							synchronized (mapView.loadObjects) {
								mapView.loadObjects.add(loadObject);
								mapView.loadObjects.notifyAll();
							}

							try {
								Thread.sleep(250);
							} catch (final InterruptedException ex) {
								synchronized (mapObject) {
									if (mapObject.bitmap != null) {
										mapObject.bitmap.recycle();
										mapObject.bitmap = null;
									}
									mapObject.loading = false;
								}
								mapView.sendLoadHandler(-1, loadExceptions);
								break;
							}

							continue;
						}
						// Frame i lies (i - 1) × interval × rate minutes before latest. For
						// example, frame 3 with 5-minute intervals and rate 2 is 20 minutes
						// earlier.
						now.add(Calendar.MINUTE, -mapView.intervalInMins
								* (loadObject.index - 1)
								* mapView.animationRate);
						String time = timeFormat.format(now.getTime());

						url = new URL(
								"http://images.radar-tiles.example/" + mapView.layer + "g2/z"
										+ loadObject.zoom + "/"
										+ (loadObject.x / 8) + "_"
										+ (loadObject.y / 8) + "/"
										+ loadObject.x + "_" + loadObject.y
										+ "_" + time + ".png");
					}

					bitmap = cachedLoader.getBitmap(url,
							loadObject.sampleSize, loadObject.zoom,
							loadObject.index, fresh, mapView.hd);

					// Frame 1's time is rounded down to the interval: minute 23 with 5-minute
					// intervals gives 23 - 3 = 20. It replaces latest only when newer.
					if (loadObject.index == 1 && bitmap.lastModified != null) {
						int m = bitmap.lastModified.get(Calendar.MINUTE);

						if ((m % mapView.intervalInMins) != 0)
							bitmap.lastModified.add(Calendar.MINUTE,
									-(m % mapView.intervalInMins));

						synchronized (mapView.latestSync) {
							if (mapView.latest == null
									|| bitmap.lastModified
									.after(mapView.latest)) {
								mapView.latest = bitmap.lastModified;

								// Clock labels start one interval before latest and go back
								// interval × rate minutes each.
								if (!mapView.timeAgo) {
									Calendar cal = (Calendar) mapView.latest
											.clone();
									cal.add(Calendar.MINUTE,
											-mapView.intervalInMins);
									for (int i = 0; i < mapView.animationLength; i++) {
										mapView.times[i] = mapView.prettyTimeFormat
												.format(cal.getTime());
										cal.add(Calendar.MINUTE,
												-mapView.intervalInMins
														* mapView.animationRate);
									}
									mapView.sendTime();
								}
							}
						}
					}

					bitmap.lastModified = null;

					// An interrupt during the fetch discards both bitmaps, counts the fetch as
					// done and ends the thread.
					if (isInterrupted()) {
						if (bitmap != null)
							bitmap.recycle();
						synchronized (mapObject) {
							if (mapObject.bitmap != null) {
								mapObject.bitmap.recycle();
								mapObject.bitmap = null;
							}
							mapObject.loading = false;
						}
						mapView.sendLoadHandler(-1, loadExceptions);
						break;
					}
				} catch (IOException ex) {
					loadExceptions++;
				} catch (final Exception ex) {

					// Walks the cause chain and reports out of memory once if any cause is an
					// OutOfMemoryError.
					Throwable ex2 = ex;
					while ((ex2 = ex2.getCause()) != null) {
						if (ex2 != null && ex2 instanceof OutOfMemoryError) {
							mapView.sendLoadHandlerOutOfMemory();

							break;
						}
					}

					Log.w("RainAlarm", "x " + loadObject.x + " y "
									+ loadObject.y + " z " + loadObject.index,
							ex);

					loadExceptions++;
				}

				// If the tile was removed from its frame map, or its loading flag was cleared
				// meanwhile by pause, refresh or the supervisor, the new and old bitmaps are
				// recycled and the fetch counts as done.
				boolean recycle = false;
				synchronized (mapObject) {
					recycle = !mapObject.loading;
				}

				if (mapView.get(new XYObject(loadObject.x, loadObject.y), loadObject.index) == null
						|| recycle) {
					if (bitmap != null)
						bitmap.recycle();
					synchronized (mapObject) {
						if (mapObject.bitmap != null) {
							mapObject.bitmap.recycle();
							mapObject.bitmap = null;
						}
						mapObject.loading = false;
					}
					mapView.sendLoadHandler(-1, loadExceptions);
					continue;
				}

				// True only when this attempt failed, because the local count grows only in the
				// catch blocks.
				boolean changed = mapObject.loadExceptions < loadExceptions;

				synchronized (mapObject) {
					mapObject.loading = false;
					// A successful fetch replaces the old bitmap after recycling it; a failed one
					// leaves the old bitmap drawable.
					if (mapObject.bitmap != null && bitmap != null
							&& bitmap.bitmap != null)
						mapObject.bitmap.recycle();
					if (bitmap != null && bitmap.bitmap != null)
						mapObject.bitmap = bitmap;
					mapObject.loadExceptions = loadExceptions;
				}

				if (changed) {
					// Retry a failed tile up to three times
					if (loadExceptions < 4) {
						synchronized (mapView.loadObjects) {
							mapView.loadObjects.add(loadObject);
							mapView.loadObjects.notifyAll();
						}

						// A retry leaves the pending count unchanged, so 0 is sent.
						mapView.sendLoadHandler(0, loadExceptions);
					} else {
						mapView.sendLoadHandler(-1, loadExceptions);
					}

					continue;
				}

				boolean draw = false;

				// Redraws only for base map tiles or tiles of the frame on screen.
				synchronized (mapView.indexLock) {
					if (bitmap != null
							&& (loadObject.index == 0 || mapView.index == loadObject.index))
						draw = true;
				}

				if (draw)
					mapView.lazyInvalidate();

				mapView.sendLoadHandler(-1, loadExceptions);
			}

		} finally {
			// Runs on every exit, including the returns during the wait.
			AnimatedMapView.numberOfThreads.decrementAndGet();
			synchronized (mapView.loadThreads) {
				mapView.loadThreads.remove(this);
			}
		}
	}
}
}
