/*
 * Draws two lines of rain-alarm text as bitmaps for a headset or watch display and scrolls the
 * second line when it is wider than the screen. When the constructor gets no text, onStart runs a
 * background thread. That thread resolves a location, asks Loader for a result at most twice and
 * passes it to show(). show() formats both lines and calls paint(). paint() shows one frame and,
 * if the text overflows, schedules the Animation runnable on mHandler. onKey also moves the scroll
 * offset, under the same Animation.class lock that each frame takes.
 */
package de.syrero.rain.core.smartwatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.SmartWirelessHeadsetProUtil;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;

import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import de.syrero.rain.core.util.Loader;
import de.syrero.rain.core.util.NormalizedRainResult;
import de.syrero.rain.core.util.Util;
import unnamed.LocationHelper;

class SWHSControl extends ControlExtension implements RainAConstants {

	private static final int ANIMATION_DELTA_MS = 100;
	static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;

	/**
	 * Selects the preference set that both the loader thread and show() read.
	 */
	final int widgetId;
	/**
	 * True while an Animation is scheduled; onKey uses it to toggle, and onPause stops the
	 * animation only when it is set.
	 */
	private boolean mIsShowingAnimation = false;
	/**
	 * Set by onResume and onPause; stopAnimation calls stopRequest only while this is true.
	 */
	private boolean mIsVisible = false;
	private Animation mAnimation = null;

	/**
	 * Horizontal offset of the second line; Animation and onKey lower it, and checkPos resets it.
	 */
	int mAnimatedTextXPos = 0;
	String mAnimatedText;
	String mAnimatedText2;
	/**
	 * Cached pixel width of mAnimatedText2, compared with mWidth to decide whether to scroll; it
	 * must be re-measured whenever mAnimatedText2 changes.
	 */
	int mAnimatedText2Width = 0;
	final int mWidth;
	final int mHeight;

	TextPaint mTextPaint = null;

	/**
	 * True only when the constructor got no text at all; onStart then fetches data.
	 */
	boolean loading = false;

	Thread loadThread = null;

	/**
	 * Set to null in onDestroy, which stops Animation from rescheduling itself and turns
	 * startAnimation into a no-op.
	 */
	Handler mHandler = new Handler();

	private PowerManager.WakeLock wakeLock;

	SWHSControl(String hostAppPackageName, Context context,
			PowerManager.WakeLock wakeLock, int widgetId, int width,
			int height, String text, String text2) {
		super(context, hostAppPackageName);
		this.widgetId = widgetId;

		this.wakeLock = wakeLock;

		mWidth = width;
		mHeight = height;
		mAnimatedTextXPos = 0;

		mAnimatedText = text;
		mAnimatedText2 = text2;

		mTextPaint = SmartWirelessHeadsetProUtil.createTextPaint(mContext);

		// With both texts null, a loading placeholder is shown and a fetch is flagged. With only
		// one null, that one becomes "" so drawText and measureText never see null.
		if (mAnimatedText == null && mAnimatedText2 == null) {
			mAnimatedText = mContext.getText(R.string.i18n_loading).toString();
			mAnimatedText2 = "";

			loading = true;
		} else if (mAnimatedText == null) {
			mAnimatedText = "";
		} else if (mAnimatedText2 == null) {
			mAnimatedText2 = "";
		}

		mAnimatedText2Width = (int) Math.ceil(mTextPaint
				.measureText(mAnimatedText2));
	}

	private void paint() {
		Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, BITMAP_CONFIG);
		bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		Canvas c = new Canvas(bmp);

		c.drawColor(Color.BLACK);

		// We have two lines of text. The initial position of the first line is at the top (y). The
		// second line is right below with a space of 1 px
		c.drawText(mAnimatedText, 0, mAnimatedText.length(), 0,
				0 + mTextPaint.getTextSize(), mTextPaint);
		c.drawText(mAnimatedText2, 0, mAnimatedText2.length(),
				mAnimatedTextXPos, 2 * (mTextPaint.getTextSize() + 1),
				mTextPaint);

		// A second copy is drawn 20 px after the end of the first so the text wraps. For example,
		// with width 200, text width 300 and offset -250, the copy lands at 70 and is drawn. Once
		// offset-2 drops below -300, the offset jumps to the copy's x and scrolling continues
		// without a gap.
		if (mAnimatedText2Width > mWidth) {
			int mAnimatedText2XPos = mAnimatedTextXPos + mAnimatedText2Width;
			mAnimatedText2XPos += 20;

			if (mAnimatedText2XPos > 0 && mAnimatedText2XPos < mWidth - 2) {
				c.drawText(mAnimatedText2, 0, mAnimatedText2.length(),
						mAnimatedText2XPos,
						2 * (mTextPaint.getTextSize() + 1), mTextPaint);

				if (mAnimatedTextXPos - 2 < -mAnimatedText2Width) {
					mAnimatedTextXPos = mAnimatedText2XPos;
				}
			}
		}

		showBitmap(bmp);

		// startAnimation replaces any pending frame and waits one second, so each repaint briefly
		// holds the scroll.
		if (mAnimatedText2Width > mWidth) {
			startAnimation();
		}
	}

	/**
	 * Keeps mAnimatedTextXPos, so a later startAnimation resumes from the same spot.
	 */
	private void pauseAnimation() {
		if (mAnimation != null) {
			mHandler.removeCallbacks(mAnimation);
			mAnimation = null;
		}

		mIsShowingAnimation = false;

		return;
	}

	private void startAnimation() {
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		// Removing the pending runnable first keeps only one self-rescheduling Animation chain
		// alive.
		if (mAnimation != null) {
			handler.removeCallbacks(mAnimation);
			mAnimation = null;
		}

		mIsShowingAnimation = true;

		mAnimation = new Animation();

		handler.postDelayed(mAnimation, 1 * 1000);

		return;
	}

	private void stopAnimation() {
		pauseAnimation();

		if (mIsVisible) {
			stopRequest();
		}

		return;
	}

	/**
	 * Once the text has left the screen on the left, or sits beyond the right edge, it restarts at
	 * mWidth-2. For example, with width 200 it re-enters at x 198.
	 */
	void checkPos() {
		if (mAnimatedTextXPos < -mAnimatedText2Width
				|| mAnimatedTextXPos > mWidth - 2) {
			mAnimatedTextXPos = mWidth - 2;
		}
	}

	@Override
	public void onDestroy() {
		// Clearing the handler after stopping means a frame that is already running will not post
		// itself again.
		stopAnimation();
		mHandler = null;
	}

	@Override
	public void onKey(final int action, final int keyCode,
			final long timeStamp) {
		// Keys act only for action 1 and only when the second line overflows. Key 1 toggles
		// scrolling, keys 2 and 6 step 10 px left, and keys 3 and 5 set the offset to 10, each
		// followed by checkPos.
		if (action == 1) {
			if (mAnimatedText2Width > mWidth) {
				synchronized (Animation.class) {
					switch (keyCode) {
					case 1:
						if (mIsShowingAnimation) {
							pauseAnimation();
						} else {
							startAnimation();
						}
						break;
					case 2:
					case 6:
						mAnimatedTextXPos -= 10;
						break;
					case 3:
					case 5:
						mAnimatedTextXPos = 10;
						break;
					default:
						break;
					}
	
					checkPos();
				}
			}
		}
	}

	@Override
	public void onPause() {
		clearDisplay();
		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (SecurityException e) {
				Log.w("RainAlarm", e);
				wakeLock = null;
			}
		}
		mIsVisible = false;

		if (mIsShowingAnimation) {
			stopAnimation();
		}

		return;
	}

	@Override
	public void onResume() {
		if (wakeLock != null) {
			try {
				wakeLock.acquire();
			} catch (SecurityException e) {
				Log.w("RainAlarm", e);
				wakeLock = null;
			}
		}
		mIsVisible = true;

		paint();

		setScreenState(2);
		setScreenState(3);

		return;
	}

	@Override
	public void onStart() {
		if (loading) {
			loadThread = new Thread() {
				public void run() {
					SharedPreferences p = Util.getPreferences(mContext, widgetId);

					float from[] = new float[2];
					// If either location source is enabled (both default true), the last known
					// position is the main location as LocationHelper reads it (as text or number).
					boolean useLast = p.getBoolean("gpsLocation", true)
							|| p.getBoolean("networkLocation", true);

					if (useLast) {
						double[] xy = LocationHelper.queryCurrentLocation(mContext, null);
						from[0] = (float) xy[0];
						from[1] = (float) xy[1];
					} else {
						double[] xy = LocationHelper.queryManualLocation(p);
						from[0] = (float) xy[0];
						from[1] = (float) xy[1];
					}
					
					// Checked after the location lookup so an onStop interrupt skips the network
					// query.
					if(isInterrupted()){
						return;
					}

					// from[0] must lie within ±180 and from[1] within ±85. Otherwise show(-3, ...)
					// displays the strength_3 text and nothing is loaded.
					if ((from[0] > 180) || (from[1] > 85) || (from[0] < -180)
							|| (from[1] < -85)) {
						show(-3, 0, 0, 0);
						return;
					}

					float radius = p.getFloat("radiusNew", 75.0F);
					int courseFrom = p.getInt("sectorFrom", 0);
					int courseTo = p.getInt("sectorTo", 0);
					
					// Loader.getResult is tried at most twice, 500 ms apart, with an exit whenever
					// onStop interrupts. If both tries return null, nothing is shown and the
					// loading text stays.
					int tried = 0;
					NormalizedRainResult nrr = null;
					for (; ; ) {
						nrr = Loader.getResult(mContext, from[0], from[1], radius, courseFrom, courseTo);
						tried++;
						if(isInterrupted()){
							return;
						}
						if (nrr != null) {
							break;
						}
						if(tried >= 2){
							break;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return;
						}
						if(isInterrupted()){
							return;
						}
					}

					if (nrr != null) {
						show(nrr.getState(), nrr.getStrength(),
								nrr.getProximity(), nrr.getArea());
					}
				}
			};

			loadThread.start();
		}
	}

	@Override
	public void onStop() {
		if (loadThread != null) {
			// interrupt only sets a flag or breaks the sleep; the thread polls isInterrupted
			// between steps.
			loadThread.interrupt();
		}

		return;
	}

	void show(int state, int strength, float proximity, float area) {
		String value = "";
		String unit = "";

		if (state == 0) {
			SharedPreferences p = Util.getPreferences(mContext, widgetId);
			float radius = p.getFloat("radiusNew", 75.0F);
			// Example: with radius 75 and proximity 60, diff is 30, below radius. The first line
			// becomes "≈" plus the converted distance and unit, and strength and area are raised
			// to at least 1 for the percentages. With proximity 0, diff is 75, which reaches
			// radius, so only the strength0 text shows. Any state other than 0, -1, -2 or -3
			// leaves both lines empty.
			float diff = (100 - proximity) * radius / 100;

			String valueS = FLOAT_FORMAT.format(Util.getValue(p,diff));
			String unit2 = Util.getUnit(mContext, p);

			if (diff >= radius) {
				unit = mContext.getText(R.string.strength0).toString();
			} else if (diff > 0) {
				value = String.format("\u2248%1$s%2$s", valueS, unit2);
			}

			if (strength < 1 && diff < radius) {
				strength = 1;
			}

			if (area < 1 && diff < radius) {
				area = 1;
			}

			String strengthS = PERCENTAGE_FORMAT.format(strength);
			// The second percentage in the text is formatted from area, not proximity.
			String proximityS = PERCENTAGE_FORMAT.format(area);

			if (diff < radius) {
				unit = String.format(mContext.getText(
						R.string.alarm_notificationValueText2).toString(),
						strengthS, proximityS);
			}
		} else if (state == -1) {
			unit = mContext.getText(R.string.strength_1).toString();
		} else if (state == -2) {
			unit = mContext.getText(R.string.strength_2).toString();
		} else if (state == -3) {
			unit = mContext.getText(R.string.strength_3).toString();
		}

		mAnimatedText = value;
		mAnimatedText2 = unit;

		// Re-measured so paint() decides about scrolling with the new text.
		mAnimatedText2Width = (int) Math.ceil(mTextPaint
				.measureText(mAnimatedText2));

		paint();
	}

	// Scrolls the second line by 2 px per frame and reschedules itself
	private class Animation implements Runnable {

		/**
		 * Builds the same frame layout as paint() but moves the offset 2 px first. It does all
		 * offset work under the lock shared with onKey, then reposts itself every
		 * ANIMATION_DELTA_MS while mHandler exists.
		 */
		@Override
		public void run() {
			Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight,
					BITMAP_CONFIG);
			bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			Canvas c = new Canvas(bmp);

			c.drawColor(Color.BLACK);

			synchronized (Animation.class) {
				mAnimatedTextXPos -= 2;

				checkPos();

				c.drawText(mAnimatedText, 0, mAnimatedText.length(), 0,
						0 + mTextPaint.getTextSize(), mTextPaint);
				c.drawText(mAnimatedText2, 0, mAnimatedText2.length(),
						mAnimatedTextXPos, 2 * (mTextPaint.getTextSize() + 1),
						mTextPaint);

				int mAnimatedText2XPos = mAnimatedTextXPos + mAnimatedText2Width;
				mAnimatedText2XPos += 20;

				if (mAnimatedText2XPos > 0
						&& mAnimatedText2XPos < mWidth - 2) {
					c.drawText(mAnimatedText2, 0, mAnimatedText2.length(),
							mAnimatedText2XPos,
							2 * (mTextPaint.getTextSize() + 1), mTextPaint);

					if (mAnimatedTextXPos - 2 < -mAnimatedText2Width) {
						mAnimatedTextXPos = mAnimatedText2XPos;
					}
				}
			}

			showBitmap(bmp);

			if (mHandler != null) {
				mHandler.postDelayed(this, ANIMATION_DELTA_MS);
			}
		}
	}
}
