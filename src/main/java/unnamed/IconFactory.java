package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.core.util.Pair;

/**
 * Draws the weather symbols, temperatures and warning badges as bitmaps: a text (a symbol
 * character of the weather font, a temperature, a unit) fitted into a box of a size in dp.
 */
public class IconFactory {
    /**
     * The warning symbols by a word of the warning's key.
     */
    static final String[][] WARNING_SYMBOLS = {{"thunder", "\u26a1"}, {"storm", "\u26a1"}, {"rain", "\u2602"},
            {"snow", "\u2744"}, {"ice", "\u2744"}, {"frost", "\u2744"}, {"heat", "\u2600"}, {"wind", "\u2248"}, {"fog", "\u2261"}};

    /**
     * The typeface of the weather symbols. The symbol font is not in the tree, so this is the
     * platform's typeface.
     */
    public static Typeface getWeatherTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Drawable createIcon(Context context, String text, Typeface typeface, int widthDp, int heightDp, float density, int color) {
        return new BitmapDrawable(context.getResources(), createTextBitmap(text, typeface, widthDp, heightDp, density, color, -1));
    }

    /**
     * A menu icon of a short text, such as a unit.
     */
    public static Drawable createMenuIcon(Context context, String text, Typeface typeface, float density, int color) {
        return createIcon(context, text, typeface, 24, 24, density, color);
    }

    public static Bitmap createTextBitmap(String text, Typeface typeface, int widthDp, int heightDp, float density, int color, int rotation) {
        return createFittedTextBitmap(text, typeface, widthDp, heightDp, density, color, rotation, new Rect(), new float[1]);
    }

    /**
     * The text centred in a box of widthDp x heightDp, as large as the height allows and smaller
     * when it is too wide, turned by rotation degrees (none when negative). Gives the text's
     * bounds and size back in bounds and textSize.
     */
    public static Bitmap createFittedTextBitmap(String text, Typeface typeface, int widthDp, int heightDp, float density, int color, int rotation,
                                                Rect bounds, float[] textSize) {
        int width = Math.max(1, Math.round(widthDp * density));
        int height = Math.max(1, Math.round(heightDp * density));
        String s = text == null ? "" : text;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextSize(height);
        float measured = paint.measureText(s);
        if (measured > width) {
            paint.setTextSize(height * width / measured);
        }
        paint.getTextBounds(s, 0, s.length(), bounds);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (rotation >= 0) {
            canvas.rotate(rotation, width / 2f, height / 2f);
        }
        canvas.drawText(s, width / 2f, (height - bounds.height()) / 2f - bounds.top, paint);
        textSize[0] = paint.getTextSize();
        return bitmap;
    }

    /**
     * A round badge of sizeDp in color with the text on it.
     */
    public static Bitmap createIconBitmap(String text, Typeface typeface, int sizeDp, float density, int color) {
        Bitmap bitmap = createTextBitmap(text, typeface, sizeDp, sizeDp, density, Color.argb(0xDE, 0, 0, 0), -1);
        Bitmap badge = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(badge);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(badge.getWidth() / 2f, badge.getHeight() / 2f, badge.getWidth() / 2f, paint);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        return badge;
    }

    /**
     * The app's icon on a round badge in color.
     */
    public static Bitmap createAppIconBitmap(Context context, int sizeDp, float density, int color) {
        Bitmap bitmap = createIconBitmap("", null, sizeDp, density, color);
        Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
        int inset = bitmap.getWidth() / 6;
        icon.setBounds(inset, inset, bitmap.getWidth() - inset, bitmap.getHeight() - inset);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The symbol of a warning, by the first known word in its key; "!" for others.
     */
    public static Pair<Typeface, String> getWarningIcon(Context context, String key) {
        String lower = key == null ? "" : key.toLowerCase();
        for (String[] symbol : WARNING_SYMBOLS) {
            if (lower.contains(symbol[0])) {
                return new Pair<>(null, symbol[1]);
            }
        }
        return new Pair<>(null, "!");
    }

    /**
     * Leaves an icon as it is while enabled and greys it out when disabled.
     */
    public static ColorStateList getIconTint() {
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{0x80808080, Color.TRANSPARENT});
    }

    /**
     * The rows' text colour is their colour mode.
     */
    public static int getTextColor(int colorMode) {
        return colorMode;
    }
}
