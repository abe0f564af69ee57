package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * Draws a widget detail icon with the trend from the previous to the current value: a small
 * triangle at the lower right pointing up for a rise and down for a fall, none when equal. light
 * means light (white) foreground.
 */
public class IconRenderer {

    public static Bitmap toBitmap(Drawable icon, double previous, double current, boolean light) {
        int w = Math.max(1, icon.getIntrinsicWidth());
        int h = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);

        if (current != previous) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(light ? Color.WHITE : Color.BLACK);
            float s = Math.min(w, h) / 3f;
            Path path = new Path();
            if (current > previous) {
                path.moveTo(w - s, h);
                path.lineTo(w, h);
                path.lineTo(w - s / 2, h - s);
            } else {
                path.moveTo(w - s, h - s);
                path.lineTo(w, h - s);
                path.lineTo(w - s / 2, h);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }
}
