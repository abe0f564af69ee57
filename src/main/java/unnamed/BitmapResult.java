package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * What a widget render produces beside its picture: the weather icon, where it was placed and the
 * text size used.
 */
public class BitmapResult {

    public Bitmap bitmap;
    public Bitmap weatherIcon;
    public Rect bounds;
    public float textSize;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getWeatherIcon() {
        return weatherIcon;
    }

    public Rect getBounds() {
        return bounds;
    }

    public float getTextSize() {
        return textSize;
    }
}
