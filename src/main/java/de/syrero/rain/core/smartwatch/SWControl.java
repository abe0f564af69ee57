package de.syrero.rain.core.smartwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.SmartWirelessHeadsetProUtil;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;

import de.syrero.mutil.MMath;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.CloseNotis;
import de.syrero.rain.core.util.Util;
import unnamed.LocationHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Smart watch control showing either a rain notification or an animated
 * rain map.
 */
public class SWControl extends ControlExtension implements RainAConstants {

	/**
	 * Set by onResumeMap and cleared by stopAnimation outside notification mode; onPause uses it
	 * to decide whether the map must be torn down.
	 */
	private boolean mIsShowingAnimation = false;
	/**
	 * True between onResume and onPause; stopAnimation sends a stop request only while this is
	 * set.
	 */
	private boolean mIsVisible = false;

	private SWMap map = null;
	private int widgetId = -1;

	private final int width;
	private final int height;

	private static final int DEFAULT_SW_ZOOM = 6;
	/**
	 * Must stay sorted ascending because zoomIndex is found with Arrays.binarySearch; index 3
	 * holds the default 6.
	 */
	private static final int[] ZOOMS = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	private int zoom = DEFAULT_SW_ZOOM;
	private int zoomIndex = 3;

	private SharedPreferences preferences;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Map-mode constructor: notification stays false and no Handler is created, so onResume goes
	 * straight to onResumeMap.
	 */
	SWControl(final String extensionKey, final Context context,
			final PowerManager.WakeLock wakeLock, final int widgetId, final int width,
			final int height) {
		super(context, extensionKey);

		this.width = width;
		this.height = height;

		widthSector = MMath.ceil(width / 3f);
		heightSector = MMath.ceil(height / 3f);

		this.widgetId = widgetId;

		preferences = Util.getPreferences(mContext, this.widgetId);

		this.wakeLock = wakeLock;

		createMenu();

		new CloseNotis(context, this.widgetId).executeParallel();
	}

	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;

	/**
	 * Builds a fresh SWMap from the current settings; also reached from onTouch when a
	 * notification switches to the map.
	 */
	private void onResumeMap() {

		mIsShowingAnimation = true;

		float longitude;
		float latitude;

		// Both location preferences default to true, so the device location is used unless both
		// are switched off.
		if (preferences.getBoolean("gpsLocation", true)
				|| preferences.getBoolean("networkLocation", true)) {
			double[] xy = LocationHelper.queryCurrentLocation(mContext, null);
			longitude = (float) xy[0];
			latitude = (float) xy[1];
		} else {
			double[] xy = LocationHelper.queryManualLocation(preferences);
			longitude = (float) xy[0];
			latitude = (float) xy[1];
		}

		double[] coordinatesDefault = new double[] {
				longitude, latitude };

		double[] coordinatesLocation;

		// If either coordinate comes back as 360, the centre falls back to
		// Util.getCountryLocation, while coordinatesDefault keeps the raw values.
		if (longitude != 360 && latitude != 360) {
			coordinatesLocation = new double[] {
					longitude, latitude };
		} else {
			coordinatesLocation = Util.getCountryLocation(mContext);
		}

		zoom = preferences.getInt("sw_zoom", DEFAULT_SW_ZOOM);
		zoomIndex = Arrays.binarySearch(ZOOMS, zoom);

		// A stored zoom outside ZOOMS, e.g. 13, gives a negative search result, so the index falls
		// back to 3 and zoom becomes 6.
		if (zoomIndex < 0) {
			zoomIndex = Arrays.binarySearch(ZOOMS, DEFAULT_SW_ZOOM);
		}

		zoom = ZOOMS[zoomIndex];

		final boolean run = preferences.getBoolean("sw_animate", true);

		final int previews = 5;
		// sw1 is only set by the notification constructor, so a map opened from the first
		// constructor always uses 35.
		final int size = (sw1) ? 50 : 35;

		final int frames = preferences.getInt("animationLength", 4);

		final int delay = preferences.getInt("animationRate", 6);

		map = new SWMap(mContext, coordinatesDefault, previews, frames,
				delay, zoom, size, true, width, height, this, coordinatesLocation);

		// Playback starts only when sw_animate is set, but the controls are shown in either case
		// so the play button can be reached.
		if (run) {
			map.start(true);
		}
		
		map.showControls();
	}

	/**
	 * Releases the map only outside notification mode, then sends at most one stop request while
	 * the control is visible.
	 */
	public void stopAnimation() {

		if (!notification) {

			if (map != null) {
				map.recycle();
				map = null;
			}

			mIsShowingAnimation = false;
		}

		if (mIsVisible && !stopping) {
			stopping = true;
			stopRequest();
		}
	}

	/**
	 * Set before every stopRequest in this class and never cleared here, so each path asks the
	 * host to stop only once.
	 */
	boolean stopping = false;

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
		// The lock is acquired with no timeout and released in onPause; on a SecurityException it
		// is dropped so onPause does not try to release it.
		if (wakeLock != null) {
			try {
				wakeLock.acquire();
			} catch (SecurityException e) {
				Log.w("RainAlarm", e);
				wakeLock = null;
			}
		}

		mIsVisible = true;

		// A positive vibPattern adds one short vibration when the card is shown.
		if (notification) {
			paintNotification();
			if (vibPattern > 0) {
				startVibrator(200, 0, 1);
			}
		} else {
			onResumeMap();
		}
	}

	@Override
	public void onPause() {

		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (SecurityException e) {
				Log.w("RainAlarm", e);
				wakeLock = null;
			}
		}

		mIsVisible = false;
		// Tears the map down before the stop request so no animation outlives the pause.
		if (mIsShowingAnimation) {
			stopAnimation();
		}
		if (!stopping) {
			stopping = true;
			stopRequest();
		}
	}

	@Override
	public void onDestroy() {
		stopAnimation();
		mHandler = null;
	}

	/**
	 * True for a 128-pixel-wide screen, which selects the smaller logo, action buttons and fonts.
	 */
	boolean sw1 = false;
	boolean plus = false;

	TextPaint mTextPaint = null;

	/**
	 * Most size choices compare notificationLogoSize with 48, which fails only when sw1 set it to
	 * 30.
	 */
	int notificationLogoSize = 48;
	int notificationActionSize = 40;

	String[] appName = null;

	String[] notificationTitle;
	String[] notificationText;

	private boolean notification = false;
	boolean notificationSingleLine = false;

	Handler mHandler;

	int vibFactor;
	int vibPattern;

	/**
	 * Notification-mode constructor: at least one of line1 and line2 must be non-null; a null line
	 * becomes an empty string.
	 */
	SWControl(final String extensionKey, final Context context,
			final PowerManager.WakeLock wakeLock, final int widgetId, final int width,
			final int height, final String line1, final String line2,
			final int vibFactor, final int vibPattern) {
		super(context, extensionKey);

		this.width = width;
		this.height = height;

		widthSector = MMath.ceil(width / 3f);
		heightSector = MMath.ceil(height / 3f);

		this.widgetId = widgetId;

		preferences = Util.getPreferences(mContext, this.widgetId);

		this.wakeLock = wakeLock;

		mHandler = new Handler();

		if (line1 != null || line2 != null) {

			String content1;
			String content2;

			if (line1 == null) {
				content1 = "";
			} else {
				content1 = line1;
			}

			// Without a second line the card is single-line: the title may wrap to 6 lines in the
			// regular font instead of 2 bold lines plus 2 text lines.
			if (line2 == null) {
				content2 = "";
				notificationSingleLine = true;
			} else {
				content2 = line2;
			}

			this.vibFactor = vibFactor;
			this.vibPattern = vibPattern;

			sw1 = width == 128;

			notification = true;

			plus = Util.isPlusAndLicensed(mContext);

			if (sw1) {
				notificationLogoSize = 30;
				notificationActionSize = 30;
			}

			mTextPaint = SmartWirelessHeadsetProUtil.createTextPaint(mContext);
			mTextPaint.setAntiAlias(true);

			// The font is set before each wrap call because wrap measures with mTextPaint;
			// paintNotification must set the same fonts when drawing.
			if (notificationSingleLine) {
				mTextPaint
						.setTextSize((notificationLogoSize == 48) ? 16 : 12);
				mTextPaint.setTypeface(Typeface.DEFAULT);
			} else {
				mTextPaint
						.setTextSize((notificationLogoSize == 48) ? 18 : 14);
				mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			}

			// Width minus 8 leaves a 4-pixel margin on each side, matching the x of 4 used when
			// drawing.
			notificationTitle = wrap(content1, width - 8,
					(notificationSingleLine) ? 6 : 2);

			if (!notificationSingleLine) {
				mTextPaint
						.setTextSize((notificationLogoSize == 48) ? 16 : 12);
				mTextPaint.setTypeface(Typeface.DEFAULT);

				notificationText = wrap(content2, width - 8, 2);
			}

			mTextPaint.setTextSize((notificationLogoSize == 48) ? 22 : 14);
			mTextPaint.setTypeface(Typeface.DEFAULT);

			// The app name sits to the right of the logo, so it wraps to the width left over after
			// the logo.
			appName = wrap(mContext.getText(Util.getAppName(context))
					.toString(), width - notificationLogoSize, 2);

			mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

			createMenu();
		} else {
			throw new IllegalStateException("line1 == null && line2 == null");
		}

	}

	/**
	 * Renders the whole card in one bitmap. With the 48 logo and two lines, the title baseline is
	 * 48+4+18=70 and the text baseline is 70+16+1+2=89.
	 */
	private void paintNotification() {
		Bitmap bitmap = Bitmap.createBitmap(width, height, BITMAP_CONFIG);

		bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(Color.BLACK);

		Bitmap logo = BitmapFactory.decodeResource(mContext.getResources(),
				(notificationLogoSize == 48) ? R.drawable.sw_launcher48
						: R.drawable.sw_launcher1);
		logo.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		canvas.drawBitmap(logo, -2, 0, mTextPaint);

		mTextPaint.setTextSize((notificationLogoSize == 48) ? 22 : 14);
		mTextPaint.setTypeface(Typeface.DEFAULT);
		canvas.drawText(appName[0], 0, appName[0].length(),
				notificationLogoSize, -2 + mTextPaint.getTextSize(),
				mTextPaint);
		if (appName.length > 1 && appName[1] != null) {
			canvas.drawText(appName[1], 0, appName[1].length(),
					notificationLogoSize, -2 + 2
							* mTextPaint.getTextSize(), mTextPaint);
		}

		// The grey body starts 2 pixels below the logo, leaving the header black.
		mTextPaint.setColor(0xff222222);
		canvas.drawRect(0, notificationLogoSize + 2, width, height, mTextPaint);

		mTextPaint.setColor(Color.WHITE);

		float position;

		if (notificationSingleLine) {
			mTextPaint.setTextSize((notificationLogoSize == 48) ? 16 : 12);
			mTextPaint.setTypeface(Typeface.DEFAULT);
		} else {
			mTextPaint.setTextSize((notificationLogoSize == 48) ? 18 : 14);
			mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}

		position = (notificationLogoSize + 4)
				+ mTextPaint.getTextSize();
		canvas.drawText(notificationTitle[0], 0, notificationTitle[0].length(),
				4, position, mTextPaint);

		if (notificationTitle.length > 1 && notificationTitle[1] != null) {
			position += mTextPaint.getTextSize() + 1;
			canvas.drawText(notificationTitle[1], 0,
					notificationTitle[1].length(), 4, position, mTextPaint);
		}

		mTextPaint.setTextSize((notificationLogoSize == 48) ? 16 : 12);
		mTextPaint.setTypeface(Typeface.DEFAULT);

		// Wrapped arrays are padded with nulls, so the extra title lines from index 2 stop at the
		// first null.
		if (notificationSingleLine) {
			int counter = 2;
			while (counter < notificationTitle.length
					&& notificationTitle[counter] != null) {
				position += mTextPaint.getTextSize() + 1;
				canvas.drawText(notificationTitle[counter], 0,
						notificationTitle[counter].length(), 4, position,
						mTextPaint);

				counter++;
			}
		} else {
			position += mTextPaint.getTextSize() + 1 + 2;
			canvas.drawText(notificationText[0], 0, notificationText[0].length(),
					4, position, mTextPaint);

			if (notificationText.length > 1 && notificationText[1] != null) {
				position += mTextPaint.getTextSize() + 1;
				canvas.drawText(notificationText[1], 0,
						notificationText[1].length(), 4, position, mTextPaint);
			}
		}

		mTextPaint.setColor(0xff555555);

		// A left map button appears only with plus on sw1; the right button shows the map icon for
		// plus without sw1 and a close icon otherwise. Each grey box is 1.5 times the action size
		// wide, and its icon is a square inset by a quarter of that size.
		if (plus && sw1) {
			canvas.drawRect(0, height - notificationActionSize,
					notificationActionSize * 1.5f, height, mTextPaint);
		}

		if (plus || sw1) {
			canvas.drawRect(width - notificationActionSize * 1.5f, height
					- notificationActionSize, width, height, mTextPaint);
		}

		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setFilterBitmap(true);

		if (plus && sw1) {
			logo = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.ic_menu_mapmode);
			canvas.drawBitmap(logo, null, new RectF(
					notificationActionSize / 4f, height
							- notificationActionSize, notificationActionSize
							+ notificationActionSize / 4f,
					height), mTextPaint);
		}

		if (plus || sw1) {
			logo = BitmapFactory.decodeResource(mContext.getResources(), (plus
					&& !sw1) ? R.drawable.ic_menu_mapmode
					: R.drawable.ic_menu_close_clear_cancel);
			canvas.drawBitmap(logo, null, new RectF(width
					- notificationActionSize - notificationActionSize / 4f,
					height - notificationActionSize, width
							- notificationActionSize / 4f, height),
					mTextPaint);
		}

		mTextPaint.setFilterBitmap(false);

		showBitmap(bitmap);
	}

	/**
	 * Grows a prefix one character at a time and records breakIndex just after the last space,
	 * hyphen or '・'. When the prefix is wider than width and a break exists, the text up to the
	 * break becomes a line and scanning restarts on the rest; a word with no break point is never
	 * split. Once lineCount lines exist, all remaining text is appended to the last line, so that
	 * line may overflow. Example: with lineCount 2 and "ab c" too wide, "ab cd" gives ["ab ",
	 * "cd"], keeping the trailing space.
	 */
	private String[] wrap(String text, int width, int lineCount) {

		int textCount = text.length();

		ArrayList<String> lines = new ArrayList<String>(lineCount);

		// index right after the last possible line break in the remaining text
		int breakIndex = 0;
		String rest = text;

		String substring;
		for (int endIndex = 1; endIndex <= textCount; endIndex++) {

			substring = rest.substring(0, endIndex);

			if (breakIndex > 0 && mTextPaint.measureText(substring) > width) {
				lines.add(rest.substring(0, breakIndex));

				rest = rest.substring(breakIndex);
				textCount -= breakIndex;
				breakIndex = 0;
				endIndex = 1;
				substring = rest.substring(0, endIndex);
			}

			if (lines.size() == lineCount) {
				lines.set(lineCount - 1, lines.get(lineCount - 1) + rest);
				break;
			}

			if (endIndex == textCount) {
				lines.add(substring);
			} else if (Character.isSpaceChar(rest.charAt(endIndex - 1))
					|| rest.charAt(endIndex - 1) == '-'
					|| rest.charAt(endIndex - 1) == '・') {
				breakIndex = endIndex;
			}
		}

		// Empty input skips the loop, so the text itself becomes the single line.
		if (lines.isEmpty()) {
			lines.add(text);
		}

		// The result always has lineCount slots, with unused ones left null, which the drawing
		// loops rely on.
		return lines.toArray(new String[lineCount]);
	}

	@Override
	public void onKey(int action, int keyCode, long timeStamp) {
		if (action == 1 && keyCode == 7) {
			onBack();
		} else {
			super.onKey(action, keyCode, timeStamp);
		}
	}

	@Override
	public void onTouch(final ControlTouchEvent event) {

		final int action = event.getAction();

		if (notification) {
			if (action == 2) {
				final int x = event.getX();
				final int y = event.getY();

				// Hit areas reach 30 pixels beyond the drawn buttons, and the left one responds
				// only where it is drawn (plus on sw1).
				if (x <= (notificationActionSize) * 1.5f + 30
						&& y >= height - notificationActionSize - 30
						&& plus && sw1) {

					new CloseNotis(mContext, widgetId).executeParallel();

					notification = false;
					onResumeMap();
				} else if (x >= width - (notificationActionSize)
						* 1.5f - 30
						&& y >= height - notificationActionSize - 30) {

					// On sw1 the right button is the close icon, so it stops the control; with
					// plus on a larger screen it opens the map.
					if (sw1) {
						stopRequest();
						new CloseNotis(mContext, widgetId).executeParallel();
					} else if (plus) {

						new CloseNotis(mContext, widgetId).executeParallel();

						notification = false;
						onResumeMap();
					}
				}
			}
		} else {

			// Any touch reveals the map controls; the zoom and play actions below require them to
			// be shown already.
			if (map != null) {
				map.showControls();
			}

			// the screen is split into a 3x3 grid, the corners hold the map controls
			final int newColumn = event.getX() / widthSector;
			final int newRow = event.getY() / heightSector;

			// Actions 0 and 1 record the pressed cell and highlight its corner; action 2 acts only
			// when it lands on that same cell, and any other touch clears the record.
			if ((action == 0 || action == 1) && map != null) {
				previousX = newColumn;
				previousY = newRow;

				if (newColumn == 0 && newRow == 0) {
					map.setZoomInState(1);
				} else if (newColumn == 0 && newRow == 2) {
					map.setZoomOutState(1);
				} else if (newColumn == 2 && newRow == 2) {
					map.setPlayState(1);
				} else if (newColumn == 2 && newRow == 0) {
					map.setCopyrState(1);
				}
			} else if (action == 2 && newColumn == previousX
					&& newRow == previousY && map != null) {

				SharedPreferences.Editor editor;

				if (newColumn == 0 && newRow == 0) {
					if (zoomIndex + 1 < ZOOMS.length
							&& map.isControlsShown() && !map.isCopyright()) {
						zoomIndex++;
						zoom = ZOOMS[zoomIndex];
						map.setZoom(zoom);

						editor = preferences.edit();

						editor.putInt("sw_zoom",
								zoom);

						Util.commit(editor);
					}

					map.setZoomInState(0);
				} else if (newColumn == 0 && newRow == 2) {
					if (zoomIndex > 0 && map.isControlsShown()
							&& !map.isCopyright()) {
						zoomIndex--;
						zoom = ZOOMS[zoomIndex];
						map.setZoom(zoom);

						editor = preferences.edit();

						editor.putInt("sw_zoom",
								zoom);

						Util.commit(editor);
					}

					map.setZoomOutState(0);
				} else if (newColumn == 2 && newRow == 2) {
					if (map.isControlsShown() && !map.isCopyright()) {
						editor = preferences.edit();

						// Stores the negation of the current state before toggling, so sw_animate
						// ends up matching the new playback state.
						editor.putBoolean("sw_animate", !map.isRunning());

						Util.commit(editor);

						if (map.isRunning()) {
							map.pause();
						} else {
							map.start(false);
						}
					}
					map.setPlayState(0);
				} else if (newColumn == 2 && newRow == 0) {
					if (map.isControlsShown() || map.isCopyright()) {
						map.toggleCopyright();
					}

					map.setCopyrState(0);
				}
			} else {
				previousX = -1;
				previousY = -1;
			}
		}
	}

	private final int widthSector;
	private final int heightSector;

	/**
	 * Grid cell of the last press, or -1 when none is pending.
	 */
	int previousX = -1;
	int previousY = -1;

	public void onBack() {

		if (notification || map == null || !map.isCopyright()) {
			stopping = true;
			stopRequest();
		} else {
			map.toggleCopyright();
		}
	}

	private void createMenu() {
		
	}

	@Override
	public void onMenuItemSelected(int menuItem) {
		super.onMenuItemSelected(menuItem);
	}

	@Override
	public void onSwipe(int direction) {
		// Clears every corner highlight before panning so a press that became a swipe leaves none
		// lit; directions 0 to 3 pan up, down, left and right, and other values only clear the
		// highlights.
		if (!notification && map != null) {

			map.setZoomInState(0);
			map.setZoomOutState(0);
			map.setPlayState(0);
			map.setCopyrState(0);

			switch (direction) {
			case 0:
				map.moveUp();
				break;
			case 1:
				map.moveDown();
				break;
			case 2:
				map.moveLeft();
				break;
			case 3:
				map.moveRight();
				break;
			}
		}
	}

	@Override
	public void showBitmap(Bitmap bitmap) {
		super.showBitmap(bitmap);
	}
}
