/*
 * Relative layout whose measure pass shrinks each incoming size to a maximum from android:maxWidth
 * or android:maxHeight, keeping the measure mode. A negative maximum leaves that dimension alone.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MaxRelativeLayout extends RelativeLayout
{

    /**
     * These fields have no initializer, so each constructor must set them; a leftover 0 would be
     * read as a cap of zero pixels.
     */
    private int maxWidth;
    private int maxHeight;

    public MaxRelativeLayout(Context context)
    {
        super(context);
        maxWidth = -1;
        maxHeight = -1;
    }

    public MaxRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private MaxRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Each attribute gets its own styled-attribute lookup and is recycled before the next;
        // missing values become -1.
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

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int width;

        // A cap of 0 or more replaces the size with the smaller of size and cap: EXACTLY 1200 with
        // maxWidth 600 is measured as EXACTLY 600.
        if (maxWidth >= 0)
            width = Math.min(widthSize, maxWidth);
        else
            width = widthSize;

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthMode);

        // The height is handled the same way, reusing the width variables.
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
