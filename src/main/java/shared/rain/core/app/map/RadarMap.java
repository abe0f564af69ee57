package shared.rain.core.app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import de.syrero.rain.wear.Main;
import de.syrero.rain.wear.WearLoader2;
import de.syrero.rain.wear.WearService2;
import de.syrero.rain.wear.WearUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shared.rain.core.app.CopyrightsListener;

/**
 * The radar map of the watch: GRID x GRID tiles around the location, the base map with the rain of
 * the shown frame over it. The phone fetches each tile that the map asks for ("loadImage" with the
 * tile's URL, index 0 for a map tile and frame + 1 for a rain tile) and sends it back as a data item,
 * which WearService2 hands to this LoadListener. Frame 0 is the newest scan, frame i lies
 * i * rate * INTERVAL minutes before it; its tiles are asked for once the newest tile tells the time.
 * The animation runs from the oldest frame to the newest. timeHandler gets the time of the shown
 * frame, loadHandler each change of the pending loads (what: the change, arg1: the failed loads,
 * arg2 and Main.KEY_MAX_LOADING: the loads asked for).
 */
public class RadarMap extends View implements WearService2.LoadListener {

	public static final int TILE = 256;
	public static final int GRID = 3;
	/** Minutes between two radar scans. */
	public static final int INTERVAL = 5;

	private final Handler loadHandler;
	private final Handler timeHandler;
	private final CopyrightsListener copyrightsListener;
	private final int frames;
	private final int rate;
	private final boolean keepRadar;
	private final Paint rainPaint = new Paint();
	private final Paint radiusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ExecutorService requests = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler();
	private WearLoader2 wearLoader;

	private double[] location;
	private int zoom;
	private boolean mapbox;
	private int left;
	private int top;

	/** Each tile URL asked for: {frame, or -1 for the base map; column; row}. */
	public final HashMap<String, int[]> urls = new HashMap<String, int[]>();
	private final HashSet<String> pending = new HashSet<String>();
	/** [frame + 1][row * GRID + column], index 0 the base map. */
	private Bitmap[][] tiles;
	private Calendar latest;
	private int asked;
	private int failed;

	private int frame;
	private boolean running;

	private float radius = -1;
	private int sectorFrom;
	private int sectorTo;

	public RadarMap(Context context, double[] location, Handler loadHandler, int concurrentLoads,
			int animationLength, int animationRate, float density, boolean interpolateAnimation,
			int orientation, int zoom, int transparency, Handler timeHandler, boolean keepRadar,
			CopyrightsListener copyrightsListener) {
		super(context);
		this.loadHandler = loadHandler;
		this.timeHandler = timeHandler;
		this.copyrightsListener = copyrightsListener;
		this.frames = Math.max(1, animationLength);
		this.rate = Math.max(1, animationRate);
		this.keepRadar = keepRadar;
		this.zoom = zoom;
		rainPaint.setAlpha(255 * (100 - transparency) / 100);
		setLocationOnly(location);
		WearService2.registerLoadHandler(this);
		wearLoader = WearLoader2.getInstance(context);
		load();
	}

	/** An unset location (360) shows the map around 0, 0. */
	private void setLocationOnly(double[] location) {
		this.location = location[0] >= -180 && location[0] <= 180 && location[1] >= -85 && location[1] <= 85
				? location : new double[] { 0, 0 };
	}

	public void setMapbox(boolean mapbox) {
		if (this.mapbox != mapbox) {
			this.mapbox = mapbox;
			reload();
		}
	}

	private static double worldX(double longitude, int zoom) {
		return (longitude + 180) / 360 * TILE * (1 << zoom);
	}

	private static double worldY(double latitude, int zoom) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE * (1 << zoom);
	}

	/** Asks for the base map and the newest frame of the grid around the location. */
	private synchronized void load() {
		int max = 1 << zoom;
		left = (int) Math.floor(worldX(location[0], zoom) / TILE) - GRID / 2;
		top = Math.max(0, Math.min(max - GRID, (int) Math.floor(worldY(location[1], zoom) / TILE) - GRID / 2));
		tiles = new Bitmap[frames + 1][GRID * GRID];
		latest = null;
		frame = 0;
		ask(-1);
		ask(0);
		copyrightsListener.setCopyrights(WearUtils.join(getContext(), WearUtils.getCopyrightsInArea(getContext(),
				lonAt(0), latAt(0), lonAt(GRID * TILE), latAt(GRID * TILE)), "\n").trim());
	}

	private double lonAt(int x) {
		return (left * TILE + x) * 360.0 / (TILE * (1 << zoom)) - 180;
	}

	private double latAt(int y) {
		double n = Math.PI - 2 * Math.PI * (top * TILE + y) / (TILE * (1 << zoom));
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/** Asks the phone for the tiles of a frame (-1 the base map). */
	private synchronized void ask(final int frame) {
		String time = "";
		if (frame > 0) {
			Calendar cal = (Calendar) latest.clone();
			cal.add(Calendar.MINUTE, -frame * rate * INTERVAL);
			time = "_" + WearUtils.getCompactTimeFormat().format(cal.getTime());
		}
		int max = 1 << zoom;
		final List<String> list = new ArrayList<String>(GRID * GRID);
		for (int row = 0; row < GRID; row++) {
			for (int column = 0; column < GRID; column++) {
				int x = (((left + column) % max) + max) % max;
				int y = top + row;
				String url;
				if (frame < 0)
					url = (mapbox ? "https://api.maptiler.com/maps/DEFAULT_MAP_ID/256/" + zoom + "/" + x + "/" + y
							: "http://osm.radar-tiles.example/rain/g2/mz/" + zoom + "/" + x + "/" + y) + ".png";
				else
					url = "http://images.radar-tiles.example/rain/g2/z" + zoom + "/" + (x / 8) + "_" + (y / 8) + "/"
							+ x + "_" + y + time + ".png";
				if (urls.put(url, new int[] { frame, column, row }) == null) {
					pending.add(url);
					list.add(url);
				}
			}
		}
		asked += list.size();
		report(list.size());
		final int zoom = this.zoom;
		requests.execute(new Runnable() {
			@Override
			public void run() {
				for (String url : list) {
					try {
						wearLoader.sendLoadImage(url, zoom, frame + 1, frame == 0 && !keepRadar, false);
					} catch (WearLoader2.NoConnectionAvailableException2 e) {
						Log.w("RainAlarm", "no wear connection available for " + url);
						onLoadFailure(url);
					}
				}
			}
		});
	}

	private void report(int change) {
		Message msg = loadHandler.obtainMessage(change, failed, asked);
		Bundle data = new Bundle();
		data.putInt(Main.KEY_MAX_LOADING, asked);
		msg.setData(data);
		loadHandler.sendMessage(msg);
	}

	@Override
	public void onImageLoaded(String id, InputStream inputStream, Calendar lastModifiedCal) {
		int[] slot;
		synchronized (this) {
			slot = id == null ? null : urls.get(id);
		}
		if (slot == null || inputStream == null) {
			close(inputStream);
			return;
		}
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (OutOfMemoryError e) {
			onLoadOutOfMemory();
			return;
		} finally {
			close(inputStream);
		}
		synchronized (this) {
			if (urls.get(id) != slot)
				return;
			tiles[slot[0] + 1][slot[2] * GRID + slot[1]] = bitmap;
			if (pending.remove(id))
				report(-1);
			if (slot[0] == 0 && latest == null && lastModifiedCal != null) {
				latest = (Calendar) lastModifiedCal.clone();
				latest.add(Calendar.MINUTE, -(latest.get(Calendar.MINUTE) % INTERVAL));
				for (int i = 1; i < frames; i++)
					ask(i);
				showTime();
			}
		}
		postInvalidate();
	}

	private static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/** The tile itself comes as a data item. */
	@Override
	public void onLoaded(String id) {
		postInvalidate();
	}

	@Override
	public synchronized void onLoadFailure(String id) {
		if (pending.remove(id)) {
			failed++;
			report(-1);
		}
	}

	@Override
	public void onLoadOutOfMemory() {
		Message msg = loadHandler.obtainMessage(0);
		Bundle data = new Bundle();
		data.putBoolean(Main.KEY_OUT_OF_MEMORY, true);
		msg.setData(data);
		loadHandler.sendMessage(msg);
	}

	private synchronized void showTime() {
		if (latest == null)
			return;
		Calendar cal = (Calendar) latest.clone();
		cal.add(Calendar.MINUTE, -frame * rate * INTERVAL);
		timeHandler.sendMessage(timeHandler.obtainMessage(0, WearUtils.getTimeFormat(getContext()).format(cal.getTime())));
	}

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			synchronized (RadarMap.this) {
				if (!running)
					return;
				// oldest to newest, the newest stays twice as long
				frame = frame == 0 ? frames - 1 : frame - 1;
				showTime();
				handler.postDelayed(this, frame == 0 ? 1000 : 500);
			}
			invalidate();
		}
	};

	public synchronized void startAnimation(boolean first) {
		running = true;
		handler.removeCallbacks(animation);
		handler.postDelayed(animation, first ? 1000 : 0);
	}

	public synchronized void stopAnimation() {
		running = false;
		handler.removeCallbacks(animation);
		frame = 0;
		showTime();
		invalidate();
	}

	/** A filled circle of radius km around the location, or the sector from..to (degrees) of it. */
	public void showRadius(float radius, int alpha, int sectorFrom, int sectorTo) {
		this.radius = radius;
		this.sectorFrom = sectorFrom;
		this.sectorTo = sectorTo;
		radiusPaint.setColor(Color.BLUE);
		radiusPaint.setAlpha(alpha);
		invalidate();
	}

	public void hideRadius() {
		radius = -1;
		invalidate();
	}

	public double[] getLocation() {
		return location;
	}

	public void setLocation(double[] location) {
		setLocationOnly(location);
		reload();
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		reload();
	}

	/** Asks for every tile again. */
	public synchronized void reload() {
		for (String url : pending)
			stopLoading(url);
		if (!pending.isEmpty())
			report(-pending.size());
		urls.clear();
		pending.clear();
		load();
		invalidate();
	}

	private void stopLoading(final String url) {
		requests.execute(new Runnable() {
			@Override
			public void run() {
				try {
					wearLoader.sendStopImageLoading(url);
				} catch (WearLoader2.NoConnectionAvailableException2 e) {
					Log.w("RainAlarm", "no wear connection available");
				}
			}
		});
	}

	public synchronized void destroy() {
		running = false;
		handler.removeCallbacks(animation);
		WearService2.unregisterLoadHandler(this);
		for (String url : pending)
			stopLoading(url);
		pending.clear();
		requests.execute(new Runnable() {
			@Override
			public void run() {
				wearLoader.release();
			}
		});
		requests.shutdown();
	}

	public int getIntrinsicWidth() {
		return GRID * TILE;
	}

	public int getIntrinsicHeight() {
		return GRID * TILE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getIntrinsicWidth(), getIntrinsicHeight());
	}

	/** The pixel of {longitude, latitude} on the map. */
	public int[] toPixels(double[] coords) {
		return new int[] { (int) Math.round(worldX(coords[0], zoom)) - left * TILE,
				(int) Math.round(worldY(coords[1], zoom)) - top * TILE };
	}

	/** The {longitude, latitude} of a pixel on the map. */
	public double[] fromPixels(int[] xy) {
		return new double[] { lonAt(xy[0]), latAt(xy[1]) };
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		for (int i = 0; i < GRID * GRID; i++) {
			float x = (i % GRID) * TILE;
			float y = (i / GRID) * TILE;
			if (tiles[0][i] != null)
				canvas.drawBitmap(tiles[0][i], x, y, null);
			if (tiles[frame + 1][i] != null)
				canvas.drawBitmap(tiles[frame + 1][i], x, y, rainPaint);
		}
		if (radius > 0) {
			int[] xy = toPixels(location);
			// pixels per km at the location's latitude
			double perKm = TILE * (1 << zoom) / (40075.0 * Math.cos(Math.toRadians(location[1])));
			float r = (float) (radius * perKm);
			RectF oval = new RectF(xy[0] - r, xy[1] - r, xy[0] + r, xy[1] + r);
			if (sectorFrom == sectorTo)
				canvas.drawOval(oval, radiusPaint);
			else
				// the sector runs clockwise from north
				canvas.drawArc(oval, sectorFrom - 90, ((sectorTo - sectorFrom) % 360 + 360) % 360, true, radiusPaint);
		}
	}
}
