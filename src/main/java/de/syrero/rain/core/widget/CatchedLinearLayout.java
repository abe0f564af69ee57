/*
 * A LinearLayout that catches an IllegalArgumentException reporting an oversized bitmap, or a
 * NegativeArraySizeException, while drawing a child, logs it and posts the refresh runnable to the
 * handler given by setRefresh. A caught failure expects setRefresh to have supplied the handler.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class CatchedLinearLayout extends LinearLayout {

	Runnable refresh = null;
	Handler refreshHandler = null;
	
	/**
	 * Guards refresh and refreshHandler so drawChild always sees a pair set together.
	 */
	Object refreshSync = new Object();
	
	public CatchedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CatchedLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {

		// Stays false when the draw failed and was swallowed.
		boolean ret = false;
		try {
			ret =  super.drawChild(canvas, child, drawingTime);
		} catch (IllegalArgumentException e) {
			// oversized bitmaps are skipped and a redraw is scheduled instead
			if (e.getMessage().indexOf("bitmap size exceeds 32bits") >= 0) {
				Log.w("RainAlarm", "ignoring " + e.getMessage());
				synchronized (refreshSync) {
					// Delay zero queues refresh on the handler's thread to run after this draw
					// pass, not inside it.
					refreshHandler.postDelayed(refresh, 0);
				}
			} else {
				// Other IllegalArgumentExceptions propagate unchanged.
				throw e;
			}
		} catch (NegativeArraySizeException e) {
			Log.w("RainAlarm", "ignoring " + e.getMessage());
			synchronized (refreshSync) {
				refreshHandler.postDelayed(refresh, 0);
			}
		}
		return ret;
	}
	
	public void setRefresh(Runnable refresh, Handler refreshHandler) {
		synchronized (refreshSync) {
			this.refresh = refresh;
			this.refreshHandler = refreshHandler;
		}
	}
}
