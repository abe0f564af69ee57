/*
 * A LinearLayout that forwards intercepted touch events to an optional scale gesture detector and
 * touch listener without consuming them, and paints a list of text lines over its children.
 * initDrawing must run first, since it sets position, density and paint and turns drawing on.
 * setText swaps the list under the same lock that draw reads it with.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

public class TouchableLinearLayout extends LinearLayout {

    private View.OnTouchListener onTouchListener = null;

    private ScaleGestureDetector sgd = null;

    private int top;
    private int left;

    private Paint paint = new Paint();

    private float density;

    private List text;

    private Object textSync = new Object();

    public TouchableLinearLayout(Context context) {
        super(context);
    }

    public TouchableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sgd != null) {
            sgd.onTouchEvent(ev);
        }

        if (onTouchListener != null) {
            onTouchListener.onTouch(null, ev);
        }

        // Returning false lets every event reach the children, so the detector and listener only
        // observe.
        return false;
    }

    public void setScaleGestureDetector(ScaleGestureDetector sgd) {
        this.sgd = sgd;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        synchronized (textSync) {
            if (text != null && text.size() > 0) {
                // Positions are scaled by density; with density 2, top 5 and left 3, x is 6, the
                // first line sits at y 20 and the second at y 40.
                int x = (int) (left * density);
                int y = (int) (top * density + 10f);
                int size = text.size();
                for (int i = 0; i < size; i++) {
                    canvas.drawText((String) text.get(i), x, y + (int) (density * 10f * i), paint);
                }
            }
        }
    }

    public void initDrawing(int top, int left, int right, float density) {
        this.top = top;
        this.left = left;
        this.density = density;

        paint.setAlpha(200);
        paint.setTextSize(8f * density);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        // A ViewGroup without a background skips its own draw by default, so without this the text
        // would never be painted.
        setWillNotDraw(false);
    }

    public void setText(List text) {
        synchronized (textSync) {
            this.text = text;
        }
    }
}
