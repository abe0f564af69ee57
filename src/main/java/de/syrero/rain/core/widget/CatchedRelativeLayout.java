/*
 * Draws children like a plain RelativeLayout, but when drawing a child fails with an
 * oversized-bitmap IllegalArgumentException it throws a new one naming the context class and the
 * child class, with the original as cause.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class CatchedRelativeLayout extends RelativeLayout {

	public CatchedRelativeLayout(Context context) {
		super(context);
	}

	public CatchedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CatchedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		try {
			boolean ret = super.drawChild(canvas, child, drawingTime);

			return ret;
		} catch (IllegalArgumentException é) {
			// add the activity and child class to oversized bitmap errors
			if (é.getMessage() != null && é.getMessage().indexOf("bitmap size exceeds 32bits") >= 0) {
				throw new IllegalArgumentException(getContext().getClass().getName() + " child " + child.getClass().getName(), é);
			}
			// Any other IllegalArgumentException propagates unchanged.
			throw é;
		}
	}
}
