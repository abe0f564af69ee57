/*
 * Activity that lets the user pick a radius by dragging a finger on a map. MapRadiusCore holds the
 * layout, menus, dialogs and stored values, and this class implements its IMapRadiusCore callbacks
 * for map creation, centering, zoom buttons and zoom steps. onCreate runs coreMain.onCreate before
 * asking for the map holder, then puts a scrollable FrameLayout into it, and createMap later fills
 * that frame with an AnimatedMapView. Each touch on the frame sets the radius to the finger's
 * pixel distance from the visible center. The start zoom is the largest level at which the radius
 * circle still fits the screen.
 */
package de.syrero.rain.osm.config;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.syrero.mutil.GeoToolDouble;
import de.syrero.mutil.MMath;
import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.config.IMapRadiusCore;
import de.syrero.rain.core.config.MapRadiusCore;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.osm.AnimatedMapView;
import de.syrero.rain.osm.Main;

public class MapRadius extends AppCompatActivity implements RainAConstants, IMapRadiusCore
{

	/**
	 * Shares Main's zoom table; the first and last entries act as the minimum and maximum level
	 * throughout this class.
	 */
	private static int[]				ZOOMS		= Main.ZOOMS;

	AnimatedMapView						map;
	FrameLayout							frame;
	LinearLayout						mapHolder;

	/**
	 * The message from onZoom is handled later from the handler's queue, after onZoom has
	 * returned. The scroll is applied only if the level actually changed, but the map is made
	 * visible again in either case.
	 */
	private Handler						scrollHandler	= new Handler(new Handler.Callback()
														{

															@Override
															public boolean handleMessage(Message msg)
															{
																final int x = msg.arg1;
																final int y = msg.arg2;

																// msg.what carries the zoom level before the change
																if (msg.what != coreMain.getZoom())
																{
																	frame.scrollTo(x, y);
																	if (map != null)
																	{
																		map.invalidate();
																	}
																}
																if (map != null)
																{
																	map.setVisibility(View.VISIBLE);
																}

																return true;
															}

														});

	/**
	 * Built with this activity for both arguments; the lifecycle and menu methods below forward to
	 * it.
	 */
	MapRadiusCore						coreMain		= new MapRadiusCore(this, this);

	/**
	 * Each level step doubles or halves pixel coordinates, so the pivot is scaled by 2 to the
	 * power of the level change. Example: from level 5 to 6 with pivot (300, 200), f is 2 and the
	 * new pivot is (600, 400); with a 480-pixel-wide holder the left scroll becomes 600 - 240 =
	 * 360. Offsets are clamped only at zero here.
	 */
	private void onZoom(int zoom, int centerX, int centerY)
	{
		final int oldZoom = (int) coreMain.getZoom();

		final double f = Math.pow(2, zoom - oldZoom);

		final int x = MMath.round(centerX * f);
		final int y = MMath.round(centerY * f);

		coreMain.setZoom(zoom);

		if (map != null)
		{
			// Stays hidden until scrollHandler has applied the matching scroll, so the rescaled
			// map is not shown at the old offset.
			map.setVisibility(View.INVISIBLE);
			map.setZoom(zoom);
		}

		int a = x - mapHolder.getWidth() / 2;
		if (a < 0)
		{
			a = 0;
		}

		int b = y - mapHolder.getHeight() / 2;
		if (b < 0)
		{
			b = 0;
		}

		// what carries oldZoom so the handler can compare it with the new level; arg1 and arg2
		// carry the scroll offsets.
		scrollHandler.sendMessage(scrollHandler.obtainMessage(oldZoom, a, b));

		checkZoomButtons();
	}

	/**
	 * Steps one level within the ZOOMS bounds; at a bound the level stays the same and onZoom
	 * still runs, with a scale factor of 1.
	 */
	private void onZoom(boolean in, int x, int y)
	{

		int zoom = (int) coreMain.getZoom();

		if (in && zoom < ZOOMS[ZOOMS.length - 1])
		{
			++zoom;
		}
		else if (!in && zoom > ZOOMS[0])
		{
			--zoom;
		}

		onZoom(zoom, x, y);
	}

	/**
	 * Scrolls the map so that its location is centered, unless this has already been done.
	 */
	@Override
	public void center()
	{
		if (!coreMain.isCentered())
		{
			if (map != null)
			{
				double[] point = map.getLocation();

				// A first value outside ±180 or a second outside ±85 is rejected, and the country
				// location from Util is used instead.
				if (point[0] < -180 || point[0] > 180 || point[1] < -85 || point[1] > 85)
				{
					point = Util.getCountryLocation(this);
				}

				int[] latLong = map.calculatePixelLocation(point);

				final int x = latLong[0];
				final int y = latLong[1];

				final int mw = map.getWidth();
				final int mh = map.getHeight();

				// Only a point that falls on the map is centered; otherwise the centered flag
				// stays false and a later call tries again.
				if (x >= 0 && x < mw && y >= 0 && y < mh)
				{
					int width = mapHolder.getWidth();
					if (width > mw)
					{
						width = mw;
					}
					// Clamped so the view never scrolls past either map edge. Example: map 1000
					// wide, holder 480, x = 900 gives a = 660, above 1000 - 480 = 520, so a
					// becomes 520.
					int a = x - width / 2;
					if (a < 0)
					{
						a = 0;
					}
					else if (a > mw - width)
					{
						a = mw - width;
					}

					int height = mapHolder.getHeight();
					if (height > mh)
					{
						height = mh;
					}
					int b = y - height / 2;
					if (b < 0)
					{
						b = 0;
					}
					else if (b > mh - height)
					{
						b = mh - height;
					}

					frame.scrollTo(a, b);
					map.invalidate();

					// Marked centered only if the frame really reached both requested offsets;
					// otherwise the next call repeats the work.
					coreMain.setCentered(frame.getScrollY() == b && frame.getScrollX() == a);
				}
			}
		}
	}

	@Override
	public void checkZoomButtons()
	{
		final ImageButton btnZoomIn = coreMain.getZoomInButton();
		final ImageButton btnZoomOut = coreMain.getZoomOutButton();

		int zoom = (int) coreMain.getZoom();

		btnZoomIn.setEnabled(zoom < ZOOMS[ZOOMS.length - 1]);

		// Zooming out also needs the map's intrinsic size to exceed the holder in at least one
		// direction, so the button is off once the whole map fits.
		btnZoomOut.setEnabled(zoom > ZOOMS[0] && map != null && (map.getIntrinsicWidth() > mapHolder.getWidth() || map.getIntrinsicHeight() > mapHolder.getHeight()));
	}

	@Override
	public CoreMap createMap(double point[], Handler handler, float zoomMin, float zoomMax, int mainData)
	{
		// Each call replaces whatever the frame held with the new map view and points the map
		// field at it.
		map = new AnimatedMapView(this, point, handler, 10, 1, 1, zoomMin, false, 0, (int) zoomMax, false, mainData, null, false, coreMain.getCopyrightHolder());

		frame.removeAllViews();
		frame.addView(map);

		return map;
	}

	/**
	 * Returns the middle of the visible area relative to the frame, using the holder size capped
	 * at the map size; no scroll offset is added, which matches touch coordinates measured on the
	 * frame. Example: holder 480x700 over a 1024x1024 map gives (240, 350).
	 */
	public int[] getCurrentCenter()
	{
		final int bmw = map.getWidth();
		final int bmh = map.getHeight();

		int width = mapHolder.getWidth();
		if (width > bmw)
		{
			width = bmw;
		}
		int pLeft = 0;

		int x = pLeft + width / 2;

		if (x < pLeft)
		{
			x = pLeft;
		}
		else if (x > bmw)
		{
			x = bmw;
		}

		int height = mapHolder.getHeight();
		if (height > bmh)
		{
			height = bmh;
		}
		int pTop = 0;

		int y = pTop + height / 2;

		if (y < pTop)
		{
			y = pTop;
		}
		else if (y > bmh)
		{
			y = bmh;
		}

		return new int[] { x, y };
	}

	@Override
	public int getMaxZoom()
	{
		return ZOOMS[ZOOMS.length - 1];
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come first: getMapHolder returns the holder that the core sets up here.
		coreMain.onCreate(savedInstanceState);

		mapHolder = coreMain.getMapHolder();

		frame = new FrameLayout(this);

		frame.setVerticalFadingEdgeEnabled(false);

		frame.setVerticalScrollBarEnabled(false);

		frame.setFocusable(false);

		frame.setHorizontalFadingEdgeEnabled(false);

		frame.setHorizontalScrollBarEnabled(false);

		frame.setOnTouchListener(new View.OnTouchListener()
		{
			// Radius at the start of the current gesture, put back on ACTION_CANCEL.
			private double radiusBefore;

			private boolean	down	= false;

			@Override
			public synchronized boolean onTouch(View v, MotionEvent event)
			{
				try
				{
					final int action = event.getAction();
					switch (action)
					{
						case MotionEvent.ACTION_DOWN:
							if (!down)
							{
								radiusBefore = coreMain.getRadius();
							}
							down = true;
							break;

						// Falls through to ACTION_UP so a cancelled gesture also clears down.
						case MotionEvent.ACTION_CANCEL:
							// go back to start
							coreMain.setRadiusReal(radiusBefore);
						case MotionEvent.ACTION_UP:
							down = false;
							break;

						// A move with no recorded down still saves the starting radius and opens
						// the gesture.
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_OUTSIDE:
							if (!down)
							{
								radiusBefore = coreMain.getRadius();
								down = true;
							}
							break;
					}

					if (map != null)
					{
						final int mapWidth = map.getWidth();
						// Nonzero only when the holder is wider than the map, and in that case
						// touches leave the radius alone.
						int pLeft = mapHolder.getWidth() > mapWidth ? (mapHolder.getWidth() - mapWidth) / 2 : 0;
						if (pLeft == 0 && (down || action == MotionEvent.ACTION_UP))
						{
							final int[] p = getCurrentCenter();

							int m_x = MMath.round(event.getX() - p[0]);
							int m_y = MMath.round(event.getY() - p[1]);

							// Distance from the visible center in pixels. Example: center (240,
							// 350) and touch (400, 250) give dx 160 and dy -100, so sqrt(35600) ≈
							// 188.7, rounded to 189.
							int radius = MMath.round(Math.sqrt(m_x * m_x + m_y * m_y));

							coreMain.setRadius(radius);
						}
					}
				}
				catch (final ArrayIndexOutOfBoundsException ex)
				{
					// The event is reported as unhandled instead of letting the exception leave
					// the touch callback.
					return false;
				}
				catch (final IllegalArgumentException ex)
				{
					return false;
				}

				return true;
			}
		});

		mapHolder.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		final double[] point = coreMain.getCurrentLocation();

		final double kms = GeoToolDouble.adaptRadius(point, GeoToolDouble.getKmDefault(point), coreMain.getRadius());

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int availableWidth = metrics.widthPixels;
		int availableHeight = metrics.heightPixels - 100;

		int zoom = 0;

		// pick the largest zoom at which the radius circle still fits on screen
		for (int i = 1; i < ZOOMS.length; ++i)
		{
			// w is the circle's diameter in pixels at level ZOOMS[i], with PIXEL_PER_KMS indexed
			// by level minus one. Example: kms 10 and a table entry of 20 give w = 400, which fits
			// a 480 by 700 area. Since the loop starts at 1, ZOOMS[0] is kept when even ZOOMS[1]
			// does not fit.
			int w = MMath.round(kms * PIXEL_PER_KMS[ZOOMS[i] - 1] * 2);

			if (w > availableWidth || w > availableHeight)
			{
				break;
			}

			zoom = i;
		}

		coreMain.setZoom(ZOOMS[zoom]);

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return coreMain.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		return coreMain.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		coreMain.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return coreMain.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		coreMain.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		coreMain.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		coreMain.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		coreMain.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onZoom(boolean zoomIn)
	{
		// The pivot is the visible center in content coordinates: scroll offset plus half the
		// frame size.
		onZoom(zoomIn, frame.getScrollX() + frame.getWidth() / 2, frame.getScrollY() + frame.getHeight() / 2);
	}
}
