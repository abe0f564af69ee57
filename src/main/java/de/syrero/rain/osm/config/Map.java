/*
 * MapCore drives this activity through IMapCore: it builds the view with createMap and calls back
 * center, onZoom, onDoubleTap and checkZoomButtons. The map view sits in a FrameLayout whose
 * scroll offset is the visible window, and every move goes through scrollTo, which clamps that
 * offset to the map. The map is null until createMap, so center and the touch listener check it.
 * coreMain.onCreate runs before the holder is fetched and the frame added to it.
 */
package de.syrero.rain.osm.config;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import de.syrero.rain.core.CoreMap;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.config.IMapCore;
import de.syrero.rain.core.config.MapCore;
import de.syrero.rain.osm.AnimatedMapView;
import de.syrero.rain.osm.Main;

/**
 * Activity for choosing a location on the OpenStreetMap map: a drag moves the map, a double tap
 * or long press picks the location. Lifecycle, menu and dialog calls are forwarded to coreMain,
 * which returns the pick as "longitude_new" / "latitude_new".
 */
public class Map extends AppCompatActivity implements RainAConstants, IMapCore
{
	AnimatedMapView	map;
	FrameLayout		frame;
	LinearLayout	mapHolder;

	/**
	 * Built before onCreate, with this activity passed both as the context and as the IMapCore
	 * callbacks.
	 */
	MapCore			coreMain	= new MapCore(this, this);

	@Override
	public void center()
	{
		// The centered flag makes this move the view only once.
		if (!coreMain.isCentered() && map != null)
		{
			int[] p = map.calculatePixelLocation(coreMain.getCurrentLocation());
			// Half the holder is subtracted so the location lands mid-view: pixel (1000, 800) in a
			// 400×600 holder scrolls to (800, 500).
			scrollTo(p[0] - mapHolder.getWidth() / 2, p[1] - mapHolder.getHeight() / 2);
			coreMain.setCentered(true);
		}
	}

	/**
	 * Scrolls the frame, kept within the map.
	 */
	void scrollTo(int x, int y)
	{
		// Map 2048 wide, holder 480, x 1800 gives 1568; a map narrower than the holder makes the
		// upper bound negative, and max turns it into 0.
		frame.scrollTo(Math.max(0, Math.min(x, map.getWidth() - mapHolder.getWidth())), Math.max(0, Math.min(y, map.getHeight() - mapHolder.getHeight())));
		map.invalidate();
	}

	@Override
	public void checkZoomButtons()
	{
		int zoom = (int) coreMain.getZoom();
		// The float zoom is truncated, and the limits are the first and last entries of
		// Main.ZOOMS.
		coreMain.getZoomInButton().setEnabled(zoom < getMaxZoom());
		coreMain.getZoomOutButton().setEnabled(zoom > Main.ZOOMS[0]);
	}

	@Override
	public CoreMap createMap(double[] point, Handler handler, float density, float zoom, int transparency)
	{
		map = new AnimatedMapView(this, point, handler, 10, 1, 1, density, false, 0, (int) zoom, false, transparency, null, false, coreMain.getCopyrightHolder());

		// The new view replaces any earlier one in the frame.
		frame.removeAllViews();
		frame.addView(map);

		return map;
	}

	@Override
	public int[] getCurrentCenter()
	{
		// Holder coordinates, without the scroll offset.
		return new int[] { mapHolder.getWidth() / 2, mapHolder.getHeight() / 2 };
	}

	@Override
	public int getMaxZoom()
	{
		return Main.ZOOMS[Main.ZOOMS.length - 1];
	}

	/**
	 * The location at the frame position x, y, which is also marked on the map.
	 */
	@Override
	public double[] onDoubleTap(int x, int y)
	{
		// Adding the scroll offset turns frame coordinates into map pixels.
		double[] location = map.convertPixelLocation(new int[] { x + frame.getScrollX(), y + frame.getScrollY() });
		map.setLocation(location);
		return location;
	}

	/**
	 * Keeps the point in the middle of the holder in place while the map is scaled.
	 */
	@Override
	public void onZoom(boolean in)
	{
		int oldZoom = (int) coreMain.getZoom();
		// At a limit the zoom stays the same, f is 1 and the view does not move.
		int zoom = Math.max(Main.ZOOMS[0], Math.min(getMaxZoom(), in ? oldZoom + 1 : oldZoom - 1));
		double f = Math.pow(2, zoom - oldZoom);
		// Zoom 5 to 6 with scroll 300 and holder width 400: the centre 500 doubles to 1000, so the
		// new scroll is 800.
		int x = (int) ((frame.getScrollX() + mapHolder.getWidth() / 2) * f);
		int y = (int) ((frame.getScrollY() + mapHolder.getHeight() / 2) * f);

		coreMain.setZoom(zoom);
		map.setZoom(zoom);
		// The view is measured and laid out at once so that scrollTo clamps against the new map
		// size.
		map.measure(0, 0);
		map.layout(0, 0, map.getMeasuredWidth(), map.getMeasuredHeight());
		scrollTo(x - mapHolder.getWidth() / 2, y - mapHolder.getHeight() / 2);

		checkZoomButtons();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		coreMain.onCreate(savedInstanceState);

		mapHolder = coreMain.getMapHolder();

		frame = new FrameLayout(this);
		frame.setOnTouchListener(new View.OnTouchListener()
		{
			float lastX, lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				coreMain.getGestureDetector().onTouchEvent(event);

				if (event.getAction() == MotionEvent.ACTION_MOVE && map != null)
				{
					// Moving the finger right lowers the scroll, so the map follows the finger.
					scrollTo(frame.getScrollX() + (int) (lastX - event.getX()), frame.getScrollY() + (int) (lastY - event.getY()));
				}
				// Every event, including the down, stores its position, so each move is relative
				// to the one before.
				lastX = event.getX();
				lastY = event.getY();
				// Returning true keeps the rest of the gesture coming to this listener.
				return true;
			}
		});

		mapHolder.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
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
		// Items that coreMain does not handle fall back to the base class.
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
}
