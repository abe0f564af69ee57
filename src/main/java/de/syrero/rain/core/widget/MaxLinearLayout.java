/*
 * Linear layout that caps its measured width and height at optional maximums. These come from
 * android:maxWidth and android:maxHeight or are set in code; a negative maximum means no cap.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxLinearLayout extends LinearLayout
{

    /**
     * -1 means unlimited; the code-only constructor leaves both at -1.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;

    public MaxLinearLayout(Context context)
    {
        super(context);
    }

    public MaxLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private MaxLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * A negative width removes the limit.
     */
    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
        // Forces a new measure pass so the new cap takes effect.
        requestLayout();
    }

    /**
     * Reads the two attributes in separate lookups, each recycled at once; an absent attribute
     * yields -1.
     */
    private void init(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxWidth});

        maxWidth = a.getDimensionPixelSize(0, -1);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});

        maxHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        // Only the size is capped and the parent's mode is kept: an AT_MOST 800 width with
        // maxWidth 500 becomes AT_MOST 500.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int width;

        if (maxWidth >= 0)
            width = Math.min(widthSize, maxWidth);
        else
            width = widthSize;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMode);

        // The width variables are reused for the height spec.
        widthMode = MeasureSpec.getMode(heightMeasureSpec);
        widthSize = MeasureSpec.getSize(heightMeasureSpec);

        if (maxHeight >= 0)
            width = Math.min(widthSize, maxHeight);
        else
            width = widthSize;

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
