/*
 * Draws a horizontal loading bar that can be updated from any thread. setProgress stores progress
 * and max under a lock and asks for one coalesced redraw message. The handler turns that message
 * into invalidate on its own looper. onDraw reads a consistent pair and paints the unloaded width
 * white from the left and the loaded part black on the right.
 */
package de.syrero.rain.wear.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class Loading extends View {

	public Rect bounds = new Rect(0, 0, 0, 0);

	public Paint paint = new Paint();

	public int progress = 0;
	public int max = 0;
	public Object progressLock = new Object();

	public Object redrawLock = new Object();
	public boolean redrawPending = false;

	public Handler handler;

	public Loading(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The handler is bound to the constructing thread's looper, so invalidate runs there.
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0)
					invalidate();
				return true;
			}
		});
	}

	public void scheduleRedraw() {
		synchronized (redrawLock) {
			// Calls made while a redraw is still pending send nothing more.
			if (!redrawPending && !handler.hasMessages(0)) {
				redrawPending = true;
				handler.sendEmptyMessage(0);
			}
		}
	}

	public void setProgress(int progress, int max) {
		synchronized (progressLock) {
			this.progress = progress;
			this.max = max;
		}

		scheduleRedraw();
	}

	@Override
	public void onDraw(Canvas canvas) {
		synchronized (redrawLock) {
			// The pending flag is cleared before progress is read, so a setProgress call that
			// lands during drawing still schedules another frame.
			redrawPending = false;
		}

		getLocalVisibleRect(bounds);

		int progress;
		int max;

		synchronized (progressLock) {
			progress = this.progress;
			max = this.max;
		}

		// For example, a width of 200, a progress of 50 and a max of 200 give a rest of 150. A max
		// of 0 leaves the whole bar unloaded.
		int width = bounds.right - bounds.left;
		// width of the part not yet loaded
		int rest = max == 0 ? width : width - progress * width / max;

		paint.setColor(Color.BLACK);
		canvas.drawRect(bounds.left + rest, bounds.top, bounds.right,
				bounds.bottom, paint);
		paint.setColor(Color.WHITE);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + rest,
				bounds.bottom, paint);
	}
}
