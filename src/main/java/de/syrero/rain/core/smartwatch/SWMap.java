package de.syrero.rain.core.smartwatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.syrero.rain.core.R;
import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.Util;

import java.net.URL;
import java.util.Calendar;

/**
 * The animated radar map of SWControl: base map and rain tiles around the location, drawn into one
 * bitmap of the display's size per frame and handed to the control. Frame 0 is the newest scan, each
 * further frame lies interval * rate minutes before. The corners hold the controls: zoom in (top left),
 * zoom out (bottom left), play (bottom right) and copyright (top right).
 */
class SWMap {

	private static final int TILE = 256;

	private final Context context;
	private final int interval;
	private final int frames;
	private final int rate;
	private final int controlSize;
	private final boolean marker;
	private final int width;
	private final int height;
	private final SWControl control;
	private final double[] location;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int zoom;
	private double centerX;
	private double centerY;
	private Bitmap[] bitmaps;
	private int frame = 0;
	private boolean running = false;
	private boolean controlsShown = false;
	private boolean copyright = false;
	private final int[] states = new int[4];
	private Thread loader;

	/**
	 * @param interval minutes between two radar scans
	 * @param rate scans skipped between two frames
	 * @param controlSize edge of a corner control in pixels
	 * @param marker whether the location is marked
	 */
	SWMap(Context context, double[] center, int interval, int frames, int rate, int zoom, int controlSize,
			boolean marker, int width, int height, SWControl control, double[] location) {
		this.context = context;
		this.interval = interval;
		this.frames = Math.max(1, frames);
		this.rate = Math.max(1, rate);
		this.controlSize = controlSize;
		this.marker = marker;
		this.width = width;
		this.height = height;
		this.control = control;
		// an unset position (360) is replaced by the location
		this.location = center[0] != 360 && center[1] != 360 ? center : location;
		this.zoom = zoom;
		center();
	}

	private void center() {
		double scale = TILE * Math.pow(2, zoom);
		centerX = (location[0] + 180) / 360 * scale;
		double sin = Math.sin(Math.toRadians(location[1]));
		centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
	}

	/** Starts the animation, oldest frame to newest; the frames load first when missing. */
	synchronized void start(boolean first) {
		running = true;
		if (!load()) {
			handler.removeCallbacks(animation);
			handler.post(animation);
		}
	}

	/** Starts loading the frames in the background when they are missing; true while they load. */
	private boolean load() {
		if (bitmaps == null && loader == null) {
			loader = new Thread() {
				@Override
				public void run() {
					Bitmap[] loaded = loadFrames();
					synchronized (SWMap.this) {
						if (loader != this) {
							recycle(loaded);
							return;
						}
						loader = null;
						bitmaps = loaded;
						frame = 0;
					}
					handler.post(animation);
				}
			};
			loader.start();
		}
		return bitmaps == null;
	}

	synchronized void pause() {
		running = false;
		frame = 0;
		handler.removeCallbacks(animation);
		show();
	}

	synchronized boolean isRunning() {
		return running;
	}

	private final Runnable animation = new Runnable() {
		@Override
		public void run() {
			synchronized (SWMap.this) {
				if (bitmaps == null) {
					return;
				}
				show();
				if (running) {
					// oldest to newest, the newest stays twice as long
					frame = frame == 0 ? frames - 1 : frame - 1;
					handler.postDelayed(this, frame == frames - 1 ? 1000 : 500);
				}
			}
		}
	};

	/** Composes the current frame with the controls or the copyright and hands it to the control. */
	private synchronized void show() {
		if (load()) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bitmaps[frame], 0, 0, null);
		paint.setTextSize(Math.max(10, height / 12f));
		if (copyright) {
			canvas.drawColor(Color.argb(200, 0, 0, 0));
			paint.setColor(Color.WHITE);
			canvas.drawText(context.getString(R.string.source_map), 2, height / 2f, paint);
		} else if (controlsShown) {
			String[] labels = { "+", "-", running ? "||" : ">", "©" };
			float[][] corners = { { 0, 0 }, { 0, height - controlSize }, { width - controlSize, height - controlSize },
					{ width - controlSize, 0 } };
			for (int i = 0; i < 4; i++) {
				paint.setColor(states[i] == 1 ? Color.rgb(7, 64, 175) : Color.argb(160, 0, 0, 0));
				canvas.drawRect(corners[i][0], corners[i][1], corners[i][0] + controlSize, corners[i][1] + controlSize, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(labels[i], corners[i][0] + controlSize / 3f, corners[i][1] + controlSize * 2 / 3f, paint);
			}
		}
		control.showBitmap(bitmap);
	}

	/** The base map with each rain frame on it, frame 0 the newest. */
	private Bitmap[] loadFrames() {
		CachedLoader cachedLoader = CachedLoader.getInstance(context);
		Bitmap[] result = new Bitmap[frames];
		Bitmap base = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		base.eraseColor(Color.LTGRAY);
		Calendar latest = null;
		int left = (int) Math.floor((centerX - width / 2.0) / TILE);
		int top = (int) Math.floor((centerY - height / 2.0) / TILE);
		int right = (int) Math.floor((centerX + width / 2.0) / TILE);
		int bottom = (int) Math.floor((centerY + height / 2.0) / TILE);
		for (int index = 0; index <= frames; index++) {
			Bitmap target = index == 0 ? base : base.copy(Bitmap.Config.RGB_565, true);
			Canvas canvas = new Canvas(target);
			String time = null;
			if (index > 1) {
				if (latest == null) {
					result[index - 1] = target;
					continue;
				}
				Calendar cal = (Calendar) latest.clone();
				cal.add(Calendar.MINUTE, -interval * (index - 1) * rate);
				time = Util.getServerTimeFormat().format(cal.getTime());
			}
			for (int x = left; x <= right; x++) {
				for (int y = top; y <= bottom; y++) {
					int max = 1 << zoom;
					if (y < 0 || y >= max) {
						continue;
					}
					int tx = ((x % max) + max) % max;
					CachedLoader.CachedBitmap tile = null;
					try {
						URL url = index == 0
								? new URL("http://osm.radar-tiles.example/rain/g2/mz" + zoom + "/" + tx + "/" + y + ".png")
								: new URL("http://images.radar-tiles.example/rain/g2/z" + zoom + "/" + (tx / 8) + "_" + (y / 8)
										+ "/" + tx + "_" + y + (time != null ? "_" + time : "") + ".png");
						tile = cachedLoader.getBitmap(url, 1, zoom, index, false, false);
						if (index == 1 && tile.lastModified != null && (latest == null || tile.lastModified.after(latest))) {
							latest = (Calendar) tile.lastModified.clone();
							latest.add(Calendar.MINUTE, -(latest.get(Calendar.MINUTE) % interval));
						}
						if (tile.bitmap != null) {
							canvas.drawBitmap(tile.bitmap, (float) (x * TILE - centerX + width / 2.0),
									(float) (y * TILE - centerY + height / 2.0), null);
						}
					} catch (Exception e) {
						Log.w("RainAlarm", "sw tile " + zoom + "/" + x + "/" + y + " " + e);
					} finally {
						if (tile != null) {
							tile.recycle();
						}
					}
				}
			}
			if (index > 0) {
				if (marker) {
					paint.setColor(Color.RED);
					canvas.drawCircle(width / 2f, height / 2f, 3, paint);
				}
				result[index - 1] = target;
			}
		}
		base.recycle();
		return result;
	}

	private static void recycle(Bitmap[] bitmaps) {
		if (bitmaps != null) {
			for (Bitmap b : bitmaps) {
				if (b != null) {
					b.recycle();
				}
			}
		}
	}

	/** Drops the frames and loads them again for the new area. */
	private synchronized void reload() {
		handler.removeCallbacks(animation);
		recycle(bitmaps);
		bitmaps = null;
		loader = null;
		load();
	}

	synchronized void recycle() {
		running = false;
		loader = null;
		handler.removeCallbacks(animation);
		handler.removeCallbacks(hideControls);
		recycle(bitmaps);
		bitmaps = null;
	}

	private final Runnable hideControls = new Runnable() {
		@Override
		public void run() {
			synchronized (SWMap.this) {
				controlsShown = false;
				show();
			}
		}
	};

	/** Shows the corner controls for three seconds. */
	synchronized void showControls() {
		controlsShown = true;
		handler.removeCallbacks(hideControls);
		handler.postDelayed(hideControls, 3000);
		show();
	}

	synchronized boolean isControlsShown() {
		return controlsShown;
	}

	synchronized boolean isCopyright() {
		return copyright;
	}

	synchronized void toggleCopyright() {
		copyright = !copyright;
		show();
	}

	synchronized void setZoom(int zoom) {
		double factor = Math.pow(2, zoom - this.zoom);
		centerX *= factor;
		centerY *= factor;
		this.zoom = zoom;
		reload();
	}

	private synchronized void setState(int control, int state) {
		states[control] = state;
		show();
	}

	void setZoomInState(int state) {
		setState(0, state);
	}

	void setZoomOutState(int state) {
		setState(1, state);
	}

	void setPlayState(int state) {
		setState(2, state);
	}

	void setCopyrState(int state) {
		setState(3, state);
	}

	private synchronized void move(double dx, double dy) {
		centerX += dx;
		centerY += dy;
		reload();
	}

	void moveUp() {
		move(0, height / 2.0);
	}

	void moveDown() {
		move(0, -height / 2.0);
	}

	void moveLeft() {
		move(width / 2.0, 0);
	}

	void moveRight() {
		move(-width / 2.0, 0);
	}
}
