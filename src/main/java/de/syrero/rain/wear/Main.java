package de.syrero.rain.wear;

import shared.rain.core.app.CopyrightsListener;
import shared.rain.core.app.MapListener;
import shared.rain.core.app.map.RadarMap;
import common.lib.android.util.tasks.RemotePreferences;
import shared.rain.core.app.remote.UpdateTask;
import de.syrero.mutil.MMath;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import de.syrero.rain.usa.R;
import de.syrero.rain.wear.osm.Loading;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Main extends Activity implements MapListener, CopyrightsListener
{
	/**
	 * Intent extra that picks the round-screen layout in onCreate instead of the rectangular one.
	 */
	public final static String		KEY_ROUND							= "round";

	/**
	 * Bundle key under which onSaveInstanceState stores the map centre as a longitude and latitude
	 * pair.
	 */
	public final static String		SAVE_CENTER							= "saveCenter";

	/**
	 * Allowed zoom levels; only the first and last entries are read, as the lower and upper
	 * bounds.
	 */
	public static final int[]		ZOOMS								=
	{
			3, 4, 5, 6, 7, 8, 9, 10, 11, 12
	};

	/**
	 * Dialog ids. They are passed to showDialog and also used as entries in the dialogs queue.
	 */
	public final static int			DIALOG_LOAD_EXCEPTION				= 8;
	public final static int			DIALOG_OUT_OF_MEMORY				= 18;
	public final static int			DIALOG_COPYRIGHT					= 235;

	/**
	 * Bundle keys that loadHandler checks to tell a progress report from an out-of-memory report.
	 */
	public final static String		KEY_MAX_LOADING						= "maxLoading";
	public final static String		KEY_OUT_OF_MEMORY					= "outOfMemory";

	public static final int			sdk									= WearUtils.getSdkVersion();

	public Loading					loading;

	public SharedPreferences		globalPreferences;

	public SharedPreferences.Editor	editor;

	public float					density;
	public int						orientation;
	public boolean					fromNotification					= false;

	/**
	 * Set when the load-failure dialog is queued and cleared by its positive button, so repeated
	 * failure reports queue the dialog only once.
	 */
	public boolean					loadException						= false;
	public TextView					time								= null;

	public LinearLayout				mapHolder;
	public FrameLayout				frame;
	public GestureDetector			gestureDetector;
	public Scroller					scroller;
	/**
	 * Runs on the UI thread for each fling step posted by scrollerR and moves the frame to the
	 * scroll position in arg1 and arg2. Steps that arrive after the map has been destroyed are
	 * dropped.
	 */
	public Handler					scrollerHandler						= new Handler(new Handler.Callback()
																		{
																			@Override
																			public boolean handleMessage(
																					Message msg)
																			{
																				if (map == null)
																					return true;
																				frame.scrollTo(
																						msg.arg1,
																						msg.arg2);
																				map.invalidate();
																				return true;
																			}
																		});

	/**
	 * Retries centring on a later pass of the message loop, used by center while the map has no
	 * usable size yet.
	 */
	public Handler					centerHandler						= new Handler(new Handler.Callback()
																		{
																			@Override
																			public boolean handleMessage(
																					Message msg)
																			{
																				center(false);
																				return true;
																			}
																		});

	/**
	 * Fling animation loop, started on its own thread by onFling. It posts the scroller position
	 * roughly every 10 ms until the scroller finishes or is force-finished by onDown or a zoom.
	 * Posting at the front of the queue keeps frames from piling up behind other messages. An
	 * interrupt ends the loop.
	 */
	public Runnable					scrollerR							= new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				while (scroller
																						.computeScrollOffset())
																				{
																					scrollerHandler.sendMessageAtFrontOfQueue(scrollerHandler
																							.obtainMessage(
																									0,
																									scroller.getCurrX(),
																									scroller.getCurrY()));
																					try
																					{
																						Thread.sleep(10);
																					}
																					catch (final InterruptedException ie)
																					{
																						break;
																					}
																				}
																			}
																		};

	public ImageButton				zoomInB;
	public ImageButton				zoomOutB;
	public boolean					zoomLong_plus;
	public boolean					zoomLong_minus;
	public Handler					zoomHandler							= new Handler();
	/**
	 * Repeats a zoom step every 750 ms while a long press holds one of the flags. It stops once
	 * checkZoomButtons has hidden the button at the zoom limit, clearing the pressed state so the
	 * button does not stay highlighted. The flags are also cleared by the buttons' touch listener
	 * on release or cancel.
	 */
	public Runnable					zoomHandlerR						= new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				if (zoomLong_plus)
																				{
																					if (zoomInB.getVisibility() == View.GONE)
																					{
																						zoomInB.setPressed(false);
																						zoomLong_plus = false;
																						return;
																					}
																					onZoom(true);
																					zoomHandler
																							.postDelayed(this,
																									750);
																				}
																				else
																					if (zoomLong_minus)
																					{
																						if (zoomOutB.getVisibility() == View.GONE)
																						{
																							zoomOutB.setPressed(false);
																							zoomLong_minus = false;
																							return;
																						}
																						onZoom(false);
																						zoomHandler
																								.postDelayed(
																										this,
																										750);
																					}
																			}
																		};
	public ImageButton				animationB;
	/**
	 * Whether animation is on. It mirrors the play/pause icon and is written to the "animate"
	 * preference when changed by the user or by an out-of-memory report.
	 */
	public boolean					animationChecked					= true;
	public int						animationLength;

	public ImageButton				copyrightB;

	/**
	 * Last known position as {longitude, latitude}, filled from preferences; 360 marks an unknown
	 * value.
	 */
	public float[]					currentLocation						= null;
	/**
	 * Current zoom level; integer casts of it are used wherever a level is compared or stepped.
	 */
	public float					zoom								= 8.0f;
	/**
	 * Once true, center returns at once, so later focus changes or retries do not pull the view
	 * back.
	 */
	public boolean					centered							= false;
	public Object					centeredLock						= new Object();
	/**
	 * Centre restored from saved state, consumed at most once by getPreviousCenter.
	 */
	public double[]					previousCenter;

	public RemotePreferences		remotePreferences;

	public PowerManager.WakeLock	wakeLock							= null;

	public Runnable					wakeLockRelease						= new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				releaseWakeLock();
																			}
																		};

	public String					locationId							= null;

	public RadarMap					map;

	/**
	 * Finishes a zoom after the map has switched level. msg.what holds the previous level, so the
	 * frame is scrolled to the precomputed arg1 and arg2 only when the level actually changed. The
	 * map is then made visible again after onZoom hid it.
	 */
	public Handler					scrollHandler						= new Handler(new Handler.Callback()
																		{
																			@Override
																			public boolean handleMessage(
																					Message msg)
																			{
																				final int scrollX = msg.arg1;
																				final int scrollY = msg.arg2;

																				if (msg.what != zoom)
																				{
																					frame.scrollTo(
																							scrollX,
																							scrollY);
																					map.invalidate();
																				}

																				if (map != null)
																					map.setVisibility(View.VISIBLE);
																				return true;
																			}
																		});
	public String					currentTime							= null;
	public Object					currentTimeSync						= new Object();

	/**
	 * Queue of pending dialog ids without duplicates; the head is the one shown. currentDialog
	 * holds the showing id, or -1 when none is shown.
	 */
	public List<Integer>			dialogs								= new ArrayList<Integer>(1);
	public int						currentDialog						= -1;

	public double[]					center								= null;

	/**
	 * Number of loads still outstanding. It is adjusted by deltas in loadHandler and reset to zero
	 * whenever the map is rebuilt or destroyed.
	 */
	public AtomicInteger			loadingCount						= new AtomicInteger();

	/**
	 * Processes load reports from the map. A progress report adds msg.what to the outstanding
	 * count and updates the bar. When arg1 reaches arg2, it queues the failure dialog once and
	 * releases the wake lock. Otherwise the lock is released when no loads remain. An
	 * out-of-memory report turns animation off, saves that choice, stops the map animation and
	 * queues its dialog. The loading view stays visible only while the count is above zero.
	 */
	public Handler					loadHandler							= new Handler(new Handler.Callback()
																		{
																			@Override
																			public boolean handleMessage(
																					Message msg)
																			{
																				int loadingCount_write = loadingCount
																						.get();
																				Bundle extra = msg
																						.getData();

																				if (extra != null && extra
																						.containsKey(KEY_MAX_LOADING))
																				{
																					loadingCount_write = loadingCount
																							.addAndGet(msg.what);

																					int maxLoading = extra
																							.getInt(KEY_MAX_LOADING);

																					// A maximum of zero is raised to one so the progress
																					// bar never gets a zero range.
																					if (maxLoading == 0)
																						maxLoading = 1;

																					loading.setProgress(
																							loadingCount_write,
																							maxLoading);

																					if (msg.arg1 >= msg.arg2 && loadException == false)
																					{
																						loadException = true;
																						showSingletonDialog(DIALOG_LOAD_EXCEPTION);
																						releaseWakeLock();
																					}
																					else
																						if (loadingCount_write <= 0)
																							releaseWakeLock();
																				}
																				else
																					if (extra != null && extra
																							.containsKey(KEY_OUT_OF_MEMORY))
																					{
																						if (animationChecked)
																						{
																							setAnimationChecked(false);
																							editor.putBoolean(
																									"animate",
																									animationChecked);
																							editor.apply();
																							if (map != null)
																								map.stopAnimation();
																						}

																						showSingletonDialog(DIALOG_OUT_OF_MEMORY);
																					}

																				loading.setVisibility(loadingCount_write <= 0
																						? View.GONE : View.VISIBLE);
																				return true;
																			}
																		});

	/**
	 * Receives the timestamp of the shown radar frame from the map and shows it in the time label.
	 */
	public Handler					timeHandler							= new Handler(new Handler.Callback()
																		{
																			@Override
																			public boolean handleMessage(
																					Message msg)
																			{
																				synchronized (currentTimeSync)
																				{
																					currentTime = (String) msg.obj;
																					refreshTitleFull();
																					return true;
																				}
																			}
																		});

	public String					copyrights							= "";
	public Object					copyrightsSync						= new Object();

	/**
	 * Called at the end of init; it only syncs the map with the location stored in preferences.
	 */
	private void initFromPreferences(boolean load)
	{
		initLocation();
	}

	/**
	 * Entry point used by onResume; both flags are ignored and the map is always rebuilt.
	 */
	public void guard(boolean first, boolean restart)
	{
		init();
	}

	/**
	 * Builds a new RadarMap with the given settings, applies the "mapbox" preference and makes it
	 * the only child of the scroll frame. The map and the returned value are the same object.
	 */
	public RadarMap createMap(final double[] location, final Handler loadHandler, final int concurrentLoads,
			final int animationLength, final int animationRate, float density, boolean interpolateAnimation,
			int orientation, float zoom, int transparency, final Handler timeHandler, boolean keepRadar)
	{
		map = new RadarMap(this, location, loadHandler, concurrentLoads, animationLength, animationRate, density,
				interpolateAnimation, orientation, (int) zoom, transparency, timeHandler, keepRadar, this);
		map.setMapbox(globalPreferences.getBoolean("mapbox", false));

		frame.removeAllViews();
		frame.addView(map);

		return map;
	}

	/**
	 * Rebuilds the map from preferences. The old map is destroyed first and the load count reset,
	 * so reports about the old map's loads cannot affect the new progress bar. currentLocation
	 * must already be set, which onCreate does.
	 */
	public void init()
	{
		if (map != null)
		{
			map.destroy();
			map = null;

			loadingCount.set(0);
		}

		final double[] location = new double[]
		{
				currentLocation[0], currentLocation[1]
		};

		animationLength = globalPreferences.getInt("animationLength", 4);

		boolean keepRadar = false;

		// A launch from a notification is honoured once, as the keepRadar argument to this build
		// only.
		if (fromNotification)
		{
			fromNotification = false;

			keepRadar = true;
		}

		map = createMap(location, loadHandler, 5, animationLength, globalPreferences.getInt("animationRate", 6),
				density, globalPreferences.getBoolean("viewingDirection", true), orientation, zoom,
				globalPreferences.getInt("transparency", 35), timeHandler, keepRadar);

		// The radius is drawn only when a real location is known. The default of 360 from
		// queryCurrentLocation fails the ±180 test, so an unknown position hides it.
		final boolean l_showRadius = globalPreferences.getBoolean("showRadius", false) && currentLocation[0] <= 180
				&& currentLocation[1] <= 180 && currentLocation[0] >= -180 && currentLocation[1] >= -180;

		if (l_showRadius)
		{
			float radiusNew = globalPreferences.getFloat("radiusNew", 75);
			int sectorFrom = globalPreferences.getInt("sectorFrom", 0);
			int sectorTo = globalPreferences.getInt("sectorTo", 0);
			map.showRadius(radiusNew, 63, sectorFrom, sectorTo);
		}
		else
			map.hideRadius();

		checkZoomButtons();

		if (globalPreferences.getBoolean("animate", true))
		{
			map.startAnimation(true);
			setAnimationChecked(true);
		}
		else
			setAnimationChecked(false);

		initFromPreferences(true);

		// Centring needs a laid-out window; without focus, onWindowFocusChanged centres later.
		if (hasWindowFocus() && getWindow() != null)
			center(false);
	}

	/**
	 * Re-reads the stored location and, if it differs from currentLocation, updates both the field
	 * and the map. It returns true only in that case and does nothing while there is no map.
	 */
	public boolean initLocation()
	{
		if (map != null)
		{
			final float[] location = queryCurrentLocation();

			if (currentLocation[0] != location[0] || currentLocation[1] != location[1])
			{
				currentLocation[0] = location[0];
				currentLocation[1] = location[1];

				map.setLocation(new double[]
				{
						location[0], location[1]
				});

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns {longitude, latitude} from preferences, defaulting each to 360, which lies outside
	 * every valid coordinate range.
	 */
	public float[] queryCurrentLocation()
	{
		return new float[]
		{
				globalPreferences.getFloat("longitude_actual", 360), globalPreferences.getFloat("latitude_actual", 360)
		};
	}

	public void setZoom(float zoom)
	{
		this.zoom = zoom;

		if (zoom > getMaxZoom())
		{
			zoom = getMaxZoom();
		}
	}

	/**
	 * The largest level in ZOOMS, 12. It caps the stored zoom on start.
	 */
	public int getMaxZoom()
	{
		return ZOOMS[ZOOMS.length - 1];
	}

	/**
	 * Zooms by one step, keeping the point at the middle of the visible area in place.
	 */
	public void onZoom(final boolean v)
	{
		onZoom(v, frame.getScrollX() + frame.getWidth() / 2, frame.getScrollY() + frame.getHeight() / 2);
	}

	/**
	 * Steps the level by one within the bounds and then applies it around content point (x, y).
	 * Zooming in needs zoom + 1 below the last ZOOMS entry, so from 10 it goes to 11 but stops at
	 * 11. Zooming out stops at ZOOMS[0], which is 3. When no step is possible, the same level is
	 * passed on and scrollHandler skips the scroll.
	 */
	private void onZoom(boolean v, int x, int y)
	{
		int zoom = (int) this.zoom;

		if (v && (zoom + 1) < ZOOMS[ZOOMS.length - 1])
			zoom = zoom + 1;
		else
			if (!v && zoom > ZOOMS[0])
				zoom = zoom - 1;

		onZoom(zoom, x, y);
	}

	/**
	 * Applies level "to" while keeping content point (x, y) under the same place on screen. Each
	 * level doubles the pixel scale, so the point is multiplied by 2^(to - previous). For example,
	 * going from 8 to 9 moves x from 300 to 600; with a 320-pixel holder the scroll becomes 600 -
	 * 160 = 440. Any running fling is stopped first so it cannot overwrite that scroll.
	 */
	private void onZoom(final int to, int x, int y)
	{
		if (scroller.isFinished() == false)
			scroller.forceFinished(true);

		final int previous = (int) zoom;

		x = MMath.round(x * Math.pow(2, to - previous));
		y = MMath.round(y * Math.pow(2, to - previous));

		setZoom(to);

		if (map != null)
		{
			// The map stays hidden until scrollHandler has applied the new scroll, so the old
			// offset is never drawn at the new scale.
			map.setVisibility(View.INVISIBLE);
			map.setZoom(to);
		}

		x -= mapHolder.getWidth() / 2;
		if (x < 0)
			x = 0;

		y -= mapHolder.getHeight() / 2;
		if (y < 0)
			y = 0;

		// Sent through the handler so the scroll runs after the map has taken the new level. The
		// previous level travels as the message's what.
		scrollHandler.sendMessage(scrollHandler.obtainMessage(previous, x, y));

		checkZoomButtons();

		// The level is saved as "zoomF" and read back on the next onCreate.
		editor.putFloat("zoomF", to);
		editor.apply();
	}

	/**
	 * Zoom-in shows under the same bound that onZoom uses. Zoom-out shows only above the lowest
	 * level and while the map is still larger than the holder in at least one direction, since
	 * zooming further out would leave nothing to scroll.
	 */
	public void checkZoomButtons()
	{
		zoomInB.setVisibility((int) zoom + 1 < ZOOMS[ZOOMS.length - 1] ? View.VISIBLE : View.GONE);
		zoomOutB.setVisibility(
				(int) zoom > ZOOMS[0] && map != null
						&& (map.getIntrinsicWidth() > mapHolder.getWidth()
								|| map.getIntrinsicHeight() > mapHolder.getHeight())
										? View.VISIBLE : View.GONE);
	}

	/**
	 * Keeps the icon in step with the flag: pause while animating, play otherwise. It also enables
	 * the button, which onCreate disables until the first map is built.
	 */
	private void setAnimationChecked(boolean animationChecked)
	{
		animationB.setEnabled(true);
		if (animationChecked)
			animationB.setImageResource(R.drawable.ic_media_pause_black);
		else
			animationB.setImageResource(R.drawable.ic_media_play_black);

		this.animationChecked = animationChecked;
	}

	/**
	 * Without a map there is nothing to animate, so the button falls back to the stopped state.
	 * Otherwise it flips the state, saves it as "animate" and starts or stops the map animation to
	 * match.
	 */
	public void toggleAnimation()
	{
		if (map == null)
		{
			setAnimationChecked(false);
			return;
		}

		setAnimationChecked(!animationChecked);
		editor.putBoolean("animate", animationChecked);
		editor.apply();

		if (animationChecked)
			map.startAnimation(false);
		else
			map.stopAnimation();
	}

	private void refreshTitle()
	{
		refreshTitleFull();
	}

	/**
	 * Shows the time label only once a frame time has arrived. It reads under currentTimeSync, the
	 * same lock timeHandler writes under.
	 */
	private void refreshTitleFull()
	{
		synchronized (currentTimeSync)
		{
			if (currentTime != null)
			{
				time.setVisibility(View.VISIBLE);
				time.setText(currentTime);
			}
			else
				time.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
		}
		catch (final NullPointerException e)
		{
			super.onCreate(savedInstanceState);
		}

		Intent intent = getIntent();

		locationId = intent.getStringExtra("locationId");

		density = getResources().getDisplayMetrics().density;
		orientation = getWindowManager().getDefaultDisplay().getOrientation();

		getWindow().setBackgroundDrawable(null);

		// Round screens get their own layout, chosen by the KEY_ROUND extra.
		boolean round = intent != null && intent.getBooleanExtra(KEY_ROUND, false);

		if (round)
			setContentView(R.layout.main_core_round);
		else
			setContentView(R.layout.main_core);

		globalPreferences = WearUtils.getPreferences(this);
		remotePreferences = new RemotePreferences(this, globalPreferences);

		fromNotification = intent.hasExtra("notification")
				&& intent.getBooleanExtra("notification", false);

		editor = globalPreferences.edit();

		time = findViewById(R.id.main_time);
		refreshTitle();

		mapHolder = findViewById(R.id.mapmapmap);

		zoomInB = findViewById(R.id.zoomIn);
		zoomOutB = findViewById(R.id.zoomOut);

		// A tap steps the zoom once. A long press starts zoomHandlerR, which repeats until
		// release.
		zoomInB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onZoom(true);
			}
		});
		zoomOutB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onZoom(false);
			}
		});

		zoomInB.setVisibility(View.GONE);
		zoomOutB.setVisibility(View.GONE);

		View.OnLongClickListener longClick = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if (v == zoomInB)
				{
					zoomLong_plus = true;
					zoomHandler.post(zoomHandlerR);
				}
				else
					if (v == zoomOutB)
					{
						zoomLong_minus = true;
						zoomHandler.post(zoomHandlerR);
					}

				return true;
			}
		};

		zoomInB.setOnLongClickListener(longClick);
		zoomOutB.setOnLongClickListener(longClick);

		View.OnTouchListener touch = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP)
				{
					zoomLong_plus = false;
					zoomLong_minus = false;
				}

				return false; // return false is necessary to handle pressed
								// states!!!
			}
		};

		zoomInB.setOnTouchListener(touch);
		zoomOutB.setOnTouchListener(touch);

		// Disabled until init builds a map and calls setAnimationChecked, which enables it again.
		animationB = findViewById(R.id.animationB);
		setAnimationChecked(false);
		animationB.setEnabled(false);

		animationB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleAnimation();
			}
		});

		// Motorola devices get extra bottom padding on the animation button. With density 2, the
		// padding is 12 on three sides and 34 at the bottom, using the density truncated to an
		// integer.
		if (Build.MANUFACTURER.equalsIgnoreCase("motorola"))
		{
			final int density = (int) getResources().getDisplayMetrics().density;
			animationB.setPadding(6 * density, 6 * density, 6 * density, 30 + 2 * density);
		}

		copyrightB = findViewById(R.id.copyrightB);

		copyrightB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(DIALOG_COPYRIGHT);
			}
		});

		loading = findViewById(R.id.loading);

		// A centre saved before a recreate is kept so the next centring restores it instead of the
		// current location.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(SAVE_CENTER))
			{
				previousCenter = savedInstanceState.getDoubleArray(SAVE_CENTER);
			}
		}

		currentLocation = queryCurrentLocation();

		// The stored level is capped at getMaxZoom, but not at the stricter bound that onZoom uses
		// for stepping.
		zoom = globalPreferences.getFloat("zoomF", zoom);
		if (zoom > getMaxZoom())
			zoom = getMaxZoom();

		scroller = new Scroller(this);

		// Translates touches on the frame into map moves. Double tap zooms in around the tapped
		// content point, which is the frame scroll plus the touch offset. Any new touch stops a
		// running fling. Fling and drag both keep the scroll between zero and map size minus frame
		// size, clamped at zero when the map is smaller than the frame.
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				onZoom(true, frame.getScrollX() + (int) e.getX(), frame.getScrollY() + (int) e.getY());
				return true;
			}

			@Override
			public boolean onDown(MotionEvent e)
			{
				if (scroller.isFinished() == false)
					scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				int maxX = map.getWidth() - frame.getWidth();

				if (maxX < 0)
					maxX = 0;

				int maxY = map.getHeight() - frame.getHeight();

				if (maxY < 0)
					maxY = 0;

				// Velocities are negated because the scroll offset moves opposite to the finger.
				scroller.fling(frame.getScrollX(), frame.getScrollY(), -(int) velocityX,
						-(int) velocityY, 0, maxX, 0, maxY);

				new Thread(scrollerR).start();

				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				final int x_scroll = MMath.round(distanceX);
				final int y_scroll = MMath.round(distanceY);

				int maxX = map.getWidth() - frame.getWidth();

				if (maxX < 0)
					maxX = 0;

				int maxY = map.getHeight() - frame.getHeight();

				if (maxY < 0)
					maxY = 0;

				int x = frame.getScrollX() + x_scroll;
				int y = frame.getScrollY() + y_scroll;

				x = x < 0 ? 0 : x > maxX ? maxX : x;
				y = y < 0 ? 0 : y > maxY ? maxY : y;

				frame.scrollTo(x, y);
				map.invalidate();

				return true;
			}
		});

		frame = new FrameLayout(this);
		frame.setVerticalFadingEdgeEnabled(false);
		frame.setVerticalScrollBarEnabled(false);
		frame.setFocusable(false);
		frame.setHorizontalFadingEdgeEnabled(false);
		frame.setHorizontalScrollBarEnabled(false);
		// Touches are consumed only while a map exists; without one they are left to other views.
		frame.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (map == null)
					return false;

				gestureDetector.onTouchEvent(event);

				return true;
			}
		});

		mapHolder.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_LOAD_EXCEPTION)
		{
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.main_loadException)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Clearing the flag lets a later failure queue the dialog again. Retry
							// reloads the current map, or rebuilds it if none exists.
							endDialog(DIALOG_LOAD_EXCEPTION);
							loadException = false;

							if (map != null)
								map.reload();
							else
								init();
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							endDialog(DIALOG_LOAD_EXCEPTION);
						}
					})
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							endDialog(DIALOG_LOAD_EXCEPTION);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							endDialog(DIALOG_LOAD_EXCEPTION);
						}
					}).setIcon(R.drawable.ic_report_problem_white_24dp);
			return builder.create();
		}
		else
			if (id == DIALOG_OUT_OF_MEMORY)
			{
				// No dialog is built for this id; an OutOfMemoryError is thrown instead.
				throw new OutOfMemoryError("out of memory");
			}
			else
				if (id == DIALOG_COPYRIGHT)
				{
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(this);
					synchronized (copyrightsSync)
					{
						builder.setMessage(copyrights);
					}
					builder.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							endDialog(DIALOG_COPYRIGHT);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							endDialog(DIALOG_COPYRIGHT);
						}
					}).setIcon(R.drawable.ic_info_white_24dp);
					return builder.create();
				}
		return super.onCreateDialog(id);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the new location id and notification flag. They take effect on the next onResume,
	 * which rebuilds the map and starts an UpdateTask with that id.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		if (intent.hasExtra("locationId"))
		{
			final String l_locationId_new = intent.getStringExtra("locationId");

			if (l_locationId_new != null && !l_locationId_new.equals(locationId))
			{
				locationId = l_locationId_new;
			}
		}

		fromNotification = intent.hasExtra("notification")
				&& intent.getBooleanExtra("notification", false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		remotePreferences.close();

		if (map != null)
		{
			map.destroy();
		}

		map = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			super.onBackPressed();
		}
		catch (final IllegalStateException ise)
		{

		}
	}

	/**
	 * Each resume starts from nothing: count reset, map rebuilt through guard, remote update
	 * started, and a screen-dim wake lock taken.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		loadingCount.set(0); // just to be sure

		guard(true, true);

		final UpdateTask up = new UpdateTask(this, locationId);
		up.start(new Void[0]);

		final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

		// The lock keeps the screen on at dim level. ON_AFTER_RELEASE also restarts the
		// user-activity timer when the lock is released.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, Main.class.getName());

		try
		{
			wakeLock.acquire();

			// With reference counting off, the single release call in releaseWakeLock frees the
			// lock however often it was acquired.
			wakeLock.setReferenceCounted(false);

			// keep the screen on for two minutes at most
			zoomHandler.postDelayed(wakeLockRelease, 2 * 60 * 1000);
		}
		catch (SecurityException e)
		{
			// If taking the lock is refused, it is dropped, so releaseWakeLock has nothing to
			// free.
			Log.w("RainAlarm", e);

			wakeLock = null;
		}
	}

	/**
	 * The map is destroyed on every pause and rebuilt by onResume, so no loads or animation run in
	 * the background.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (map != null)
		{
			map.destroy();
		}

		map = null;

		loadingCount.set(0);

		releaseWakeLock();
	}

	/**
	 * Saves the current centre, or the restored one if it has not been used yet. Nothing is saved
	 * when neither exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		double[] center = getCenter();

		if (center == null)
			if (previousCenter != null)
				center = previousCenter;

		if (center != null)
		{
			outState.putDoubleArray(SAVE_CENTER, center);
		}

		outState.putBoolean("oldInstance", true);
	}

	@Override
	public void setCopyrights(String copyrights)
	{
		synchronized (copyrightsSync)
		{
			this.copyrights = copyrights;
		}
	}

	/**
	 * Adds the id to the end of the queue unless it is already there. It is shown at once only
	 * when it is the sole entry and the window has focus. Otherwise it waits for endDialog or a
	 * focus gain.
	 */
	public void showSingletonDialog(final int id)
	{
		synchronized (dialogs)
		{
			if (dialogs.contains(id) == false)
				dialogs.add(id);

			if (dialogs.size() == 1)
				if (hasWindowFocus())
				{
					currentDialog = id;
					showDialog(id);
				}
		}
	}

	/**
	 * Like showSingletonDialog, but a new id goes to the head of the queue so it is shown next.
	 */
	public void showSingletonDialogFirst(final int id)
	{
		synchronized (dialogs)
		{
			if (dialogs.contains(id) == false)
				dialogs.add(0, id);

			if (dialogs.size() == 1)
				if (hasWindowFocus())
				{
					currentDialog = id;
					showDialog(id);
				}
		}
	}

	public void endDialog(final int id)
	{
		endDialog(id, true);
	}

	/**
	 * Removes the dialog and takes its id out of the queue. When next is true and the window has
	 * focus, it shows the new head. Errors from removeDialog, such as for a dialog never shown,
	 * are ignored so the queue is still updated.
	 */
	public void endDialog(final int id, final boolean next)
	{
		try
		{
			removeDialog(id);
		}
		catch (final Exception e)
		{

		}

		synchronized (dialogs)
		{
			dialogs.remove(Integer.valueOf(id));
			currentDialog = -1;

			if (next && dialogs.size() >= 1)
				if (hasWindowFocus())
				{
					currentDialog = dialogs.get(0);
					showDialog(currentDialog);
				}
		}
	}

	public boolean hasDialog()
	{
		synchronized (dialogs)
		{
			return dialogs.size() > 0;
		}
	}

	/**
	 * On focus gain, shows the queued head if nothing is showing, which covers dialogs queued
	 * while unfocused. It then centres the map, which needs the laid-out window.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			synchronized (dialogs)
			{
				if (currentDialog == -1)
					if (dialogs.size() >= 1)
					{
						currentDialog = dialogs.get(0);
						showDialog(currentDialog);
					}
			}

			center(false);
		}
	}

	/**
	 * When marking the view as centred, also snapshots the centre coordinates.
	 */
	public void setCentered(boolean centered)
	{
		synchronized (centeredLock)
		{
			this.centered = centered;

			if (centered)
			{
				center = getCenter();
			}
		}
	}

	/**
	 * Scrolls the frame so the map location, or the restored centre unless overview is set, sits
	 * in the middle of the holder. The offset is clamped to the map bounds. For example, with a
	 * 1024-pixel map and a 400-pixel holder, x = 900 gives 700, clamped to 624. The view counts as
	 * centred only if the frame took exactly that offset.
	 */
	public void center(boolean overview)
	{
		if (centered)
			return;
		if (map == null)
			return;

		double[] coords = map.getLocation();

		if (!overview)
		{
			double[] previous = getPreviousCenter();

			if (previous != null)
				coords = previous;
		}

		// Coordinates must lie within ±180 longitude and ±85 latitude. Anything else leaves the
		// view uncentred.
		if (coords[0] < -180 || coords[0] > 180 || coords[1] < -85 || coords[1] > 85)
			return;

		int xy[] = map.toPixels(coords);

		int x = xy[0];
		int y = xy[1];

		final int maxX = map.getWidth();
		final int maxY = map.getHeight();

		if (x >= 0 && x < maxX && y >= 0 && y < maxY)
		{
			int mw = mapHolder.getWidth();
			mw = mw > maxX ? maxX : mw;
			x -= mw / 2;
			x = x < 0 ? 0 : x > maxX - mw ? maxX - mw : x;

			int mh = mapHolder.getHeight();
			mh = mh > maxY ? maxY : mh;
			y -= mh / 2;
			y = y < 0 ? 0 : y > maxY - mh ? maxY - mh : y;

			frame.scrollTo(x, y);
			map.invalidate();

			if (frame.getScrollY() == y && frame.getScrollX() == x)
				setCentered(true);
			else
				setCentered(false);
		}
		else
		{
			// map not laid out yet, try again later
			setCentered(false);
			centerHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Returns the restored centre once and clears it, so it affects only the first centring.
	 */
	public double[] getPreviousCenter()
	{
		double[] result = previousCenter;
		previousCenter = null;
		return result;
	}

	/**
	 * Converts the middle of the visible area back to map coordinates, clamped inside the map. For
	 * example, scroll 440 with a 320-pixel holder gives pixel 600. It returns null while the frame
	 * sits at the origin and the view was never centred, since that position carries no user
	 * choice.
	 */
	public double[] getCenter()
	{
		double[] result = null;

		if (map != null)
		{
			int x = frame.getScrollX();
			int y = frame.getScrollY();

			if (x != 0 || y != 0 || centered)
			{
				final int maxX = map.getWidth();
				final int maxY = map.getHeight();

				int mw = mapHolder.getWidth();
				mw = mw > maxX ? maxX : mw;
				x += mw / 2;
				x = x < 0 ? 0 : x >= maxX ? maxX - 1 : x;

				int mh = mapHolder.getHeight();
				mh = mh > maxY ? maxY : mh;
				y += mh / 2;
				y = y < 0 ? 0 : y >= maxY ? maxY - 1 : y;

				result = map.fromPixels(new int[]
				{
						x, y
				});
			}
		}

		return result;
	}

	/**
	 * Frees the lock if held and always cancels the pending two-minute release, so a stale timer
	 * cannot fire later.
	 */
	public void releaseWakeLock()
	{
		if (wakeLock != null)
		{
			try
			{
				wakeLock.release();
			}
			catch (SecurityException e)
			{
			}

			wakeLock = null;
		}

		zoomHandler.removeCallbacks(wakeLockRelease);
	}
}
