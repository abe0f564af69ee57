// Stand-in for the Sony SmartExtension SDK (not served): draws a SmartWatch widget (128 x 110 pixels) from a
// layout; the subclass fills the inner layout, the icon stands above it.
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class SmartWatchWidgetImage {
    public static final int WIDTH = 128;
    public static final int HEIGHT = 110;

    protected final Context mContext;
    private int innerLayoutResourceId;
    private int iconResourceId;

    public SmartWatchWidgetImage(Context context) {
        mContext = context;
    }

    public void setInnerLayoutResourceId(int layoutId) {
        innerLayoutResourceId = layoutId;
    }

    public void setIconByResourceId(int iconId) {
        iconResourceId = iconId;
    }

    protected abstract void applyInnerLayout(LinearLayout layout);

    public Bitmap getBitmap() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(mContext);
        icon.setImageResource(iconResourceId);
        root.addView(icon, new LinearLayout.LayoutParams(36, 36));
        LinearLayout inner = new LinearLayout(mContext);
        LayoutInflater.from(mContext).inflate(innerLayoutResourceId, inner, true);
        root.addView(inner);
        applyInnerLayout(inner);

        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
