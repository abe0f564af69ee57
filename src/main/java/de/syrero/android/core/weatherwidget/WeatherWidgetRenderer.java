/*
 * Renders a weather widget into an ARGB bitmap by drawing straight onto a Canvas, with no view
 * hierarchy. renderWidget clips to a rounded rectangle and picks one layout from the widget's size
 * in dp and the state of the data. That layout is a sync-problem icon, a narrow tall column of
 * rows, a tiny square of current conditions, a single current row, a tall list of typed rows, or a
 * short strip with current conditions beside forecast day cells. The draw helpers take pixel
 * coordinates measured from the left and mirror them against the canvas width for right-to-left
 * layouts. Most draw methods recycle the IconFactory bitmaps they create as soon as each is drawn,
 * and Theme carries the four colours every drawer reads.
 */
package de.syrero.android.core.weatherwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;

import java.util.List;

import unnamed.ColorIds;
import unnamed.DimenRes;
import unnamed.DrawableRes;
import unnamed.IconFactory;
import unnamed.StringRes2;
import unnamed.WarningLevel;

/**
 * All members are static and keep no state between calls, so each render builds its own paints,
 * bitmaps and Theme. Width and height arguments are pixels, and size thresholds are checked in dp
 * by dividing by density.
 */
public final class WeatherWidgetRenderer {
    /**
     * Draws one forecast-day row with the title on the left and a right-aligned group of label,
     * value, weather glyph, an optional wrapped note and an optional warning icon. When the group
     * does not fit, the label is dropped first and then the note, and the title is ellipsized into
     * whatever space remains to the left of the group.
     */
    public static void drawDayRow(Canvas canvas, Context context, WidgetRow row, Theme theme, boolean rtl,
            float width, float density, float top, float height) {
        float widthDp = width / density;
        // Compact mode (under 400dp) picks the smaller size of every text, glyph and spacing pair
        // below.
        boolean compact = widthDp < 400.0F;
        // getInternalPadding returns dp, so it is scaled to pixels here.
        float padding = getInternalPadding(context) * density;
        float labelSize = (compact ? 12 : 14) * density;
        int glyphHeight = compact ? 22 : 26;
        float valueSize = (compact ? 22 : 24) * density;
        // Wide rows use 22 or 24dp titles and other rows 16 or 18dp, the same sizes drawHeaderRow
        // uses.
        float titleSize = (row.wide ? compact ? 22 : 24 : compact ? 16 : 18) * density;
        TextPaint labelPaint = createTextPaint(theme.muted, labelSize, 0);
        TextPaint valuePaint = createTextPaint(theme.foreground, valueSize, 0);
        TextPaint titlePaint = createTextPaint(theme.foreground, titleSize, 0);
        String label = row.label;
        // The label is shown only from 140dp and the note only from 170dp; below those widths
        // their space is treated as zero.
        boolean showLabel = label != null && widthDp >= 140.0F;
        boolean showNote = row.note != null && widthDp >= 170.0F;
        float labelWidth;
        if (showLabel) {
            labelWidth = labelPaint.measureText(label);
        } else {
            labelWidth = 0.0F;
        }
        float valueWidth = valuePaint.measureText(row.value);
        float valueSpacing = (compact ? 10 : 20) * density;
        float glyphSpacing = 10.0F * density;
        // Below 140dp the gaps collapse to 2dp after the value and 3dp after the glyph so that the
        // glyph still fits.
        if (widthDp < 140.0F) {
            valueSpacing = density * 2.0F;
            glyphSpacing = density * 3.0F;
        }
        int glyphWidth = compact ? 24 : 28;
        float glyphBoxWidth = glyphWidth * density;
        WeatherData.Warning warning = row.warning;
        // On narrow rows the warning icon is drawn over the weather glyph instead of after it.
        boolean overlayWarning = warning != null && widthDp < 170.0F;
        // The trailing warning term reserves the icon width (14 or 16dp) plus the 4dp gap used
        // when it is drawn at cursor + 4dp below; an overlaid warning takes no extra width.
        float contentWidth = labelWidth + valueWidth + valueSpacing + glyphBoxWidth + glyphSpacing
                + (warning != null && !overlayWarning ? (compact ? 14 : 16) * density + density * 4.0F : 0.0F);
        float noteMaxWidth = (compact ? 80 : 100) * density;
        float noteWidth;
        if (showNote) {
            // The note gets the width left after padding on both sides, a fixed 36dp and the other
            // content, never below 0 and capped at 80 or 100dp.
            noteWidth = Math.min(noteMaxWidth, Math.max(0.0F, width - padding - padding - 36.0F * density - contentWidth));
        } else {
            noteWidth = 0.0F;
        }
        // A note narrower than 24dp would show only an ellipsis, so it is removed completely.
        if (noteWidth < 24.0F * density) {
            noteWidth = 0.0F;
        }
        float totalWidth = contentWidth + noteWidth;
        float right = width - padding;
        float gap = 20.0F * density;
        // The 20dp gap keeps some room for the title even when the right-hand group is wide.
        float available = right - padding - gap;
        // Drop order matters: the label goes before the note, and each drop subtracts its width
        // from totalWidth so the next check sees the reduced total.
        if (totalWidth > available && showLabel) {
            totalWidth -= labelWidth;
            labelWidth = 0.0F;
        }
        if (totalWidth > available && noteWidth > 0.0F) {
            totalWidth -= noteWidth;
            noteWidth = 0.0F;
        }
        // Example with density 1, width 400 and padding 16: right is 384 and available is 348; a
        // totalWidth of 300 gives x = max(36, 84) = 84, leaving the title 84 - 16 - 5 = 63px.
        float x = Math.max(padding + gap, right - totalWidth);
        // Text in this row sits on a baseline 7dp above the row bottom.
        float baseline = top + height - 7.0F * density;
        // The title is limited to the space before x minus 5dp, with at least 1px so ellipsize
        // gets a positive width.
        drawEllipsized(canvas, row.title, padding, baseline, Math.max(1.0F, x - padding - 5.0F * density), titlePaint, rtl);
        if (labelWidth > 0.0F) {
            drawEllipsized(canvas, row.label, x, baseline, labelWidth, labelPaint, rtl);
            x += labelWidth;
        }
        drawEllipsized(canvas, row.value, x, baseline, valueWidth, valuePaint, rtl);
        // The glyph starts after the measured value width plus valueSpacing, and cursor then
        // advances by the fixed glyph box width rather than the bitmap's actual width.
        float glyphX = x + (valueWidth + valueSpacing);
        Bitmap glyph = IconFactory.createTextBitmap(row.glyph, IconFactory.getWeatherTypeface(context), glyphWidth,
                glyphHeight, density, theme.accent, 0);
        // The glyph is centred vertically in the row; drawBitmapAligned mirrors its x for RTL.
        drawBitmapAligned(canvas, glyph, glyphX, top + (height - glyph.getHeight()) / 2.0F, width, rtl);
        float cursor = glyphX + (glyphBoxWidth + glyphSpacing);
        glyph.recycle();
        if (overlayWarning) {
            // This yields 10dp on compact rows and 12dp otherwise.
            int warningSize = Math.max(8, compact ? 10 : 12);
            Bitmap warningIcon = loadIcon(context, row.warning, warningSize, density);
            // The overlay lets 28% of the warning icon hang past the right edge of the glyph box,
            // and lifts it by 18% of its height above the top of a square box centred in the row.
            drawBitmapAligned(canvas, warningIcon, glyphX + glyphBoxWidth - warningIcon.getWidth() * 0.72F,
                    top + (height - glyphBoxWidth) / 2.0F - warningIcon.getHeight() * 0.18F, width, rtl);
            warningIcon.recycle();
        }
        if (noteWidth > 0.0F) {
            TextPaint notePaint = createTextPaint(theme.foreground, (compact ? 12 : 14) * density, 0);
            // The note is laid out by StaticLayout in up to two lines and centred vertically in
            // the row.
            drawStaticLayoutText(canvas, row.note, cursor, top, height, noteWidth, width, notePaint, rtl);
            cursor += noteWidth;
        }
        WeatherData.Warning trailingWarning = row.warning;
        // The trailing warning is drawn only when it was not already overlaid, 4dp after the note
        // or after the glyph when there is no note.
        if (trailingWarning != null && !overlayWarning) {
            Bitmap warningIcon = loadIcon(context, trailingWarning, compact ? 14 : 16, density);
            drawBitmapAligned(canvas, warningIcon, cursor + density * 4.0F, top + (height - warningIcon.getHeight()) / 2.0F,
                    width, rtl);
            warningIcon.recycle();
        }
    }

    /**
     * Splits the given width 61/39 between wind and humidity on one baseline; for example a 138px
     * column gives wind 84.18px and humidity the remaining 53.82px.
     */
    public static void drawWindAndHumidity(Canvas canvas, Context context, WeatherData.Details details, Theme theme,
            boolean rtl, float x, float baseline, float width, float canvasWidth, float textSize, float density) {
        TextPaint paint = createTextPaint(theme.foreground, textSize, 0);
        float windWidth = width * 0.61F;
        drawIconText(canvas, context, DrawableRes.wind, details.wind, x, baseline, windWidth, canvasWidth, paint, rtl,
                density);
        drawIconText(canvas, context, DrawableRes.humidity, details.humidity, x + windWidth, baseline, width - windWidth,
                canvasWidth, paint, rtl, density);
    }

    /**
     * Maps the widget style to its background drawable: 0 black, 1 white, 2 and 3 transparent, 5
     * light blue, and any other value dark blue, the same grouping Theme.create uses for the
     * background colour.
     */
    public static int getBackgroundRes(int style) {
        if (style == 0) {
            return DrawableRes.weather_widget_background_black;
        }
        if (style == 1) {
            return DrawableRes.weather_widget_background_white;
        }
        if (style == 2 || style == 3) {
            return DrawableRes.weather_widget_background_transparent;
        }
        if (style == 5) {
            return DrawableRes.weather_widget_background_light_blue;
        }
        return DrawableRes.weather_widget_background_dark_blue;
    }

    /**
     * Returns the icon size in dp, clamped to the range 7 to 24. Width is shared by itemCount
     * icons plus half an icon of slack, after padding on both sides, and height loses the default
     * padding on both sides. A negative padding argument (and NaN, through the negated test) falls
     * back to the default, which is 12% of the height clamped to 4..8dp. Example: 100dp wide, 4
     * items, padding 8 gives (100 - 16) / 4.5 = 18.67, so 18.
     */
    public static int getIconSize(float width, float height, float density, float padding, int itemCount) {
        float heightDp = height / density;
        float defaultPadding = Math.max(4.0F, Math.min(8.0F, 0.12F * heightDp));
        return Math.max(7,
                (int) Math.floor(Math.min(24.0F,
                Math.min(heightDp - defaultPadding * 2.0F,
                (width / density - (!(padding >= 0.0F) ? defaultPadding : padding) * 2.0F) / (itemCount + 0.5F)))));
    }

    /**
     * Estimates the pixel height that drawSquareCurrent needs with a title: a 10dp margin, one
     * title line at the fitted text size, another 10dp margin, two icon rows and the icon spacing.
     * The estimate is never below 1. For a 24dp icon, the text height is 24 - round(2.4) = 22 and
     * the spacing is round(6) = 6.
     */
    public static int measureSquareHeight(WeatherData.Current current, int size, float density) {
        float sizeF = size;
        int iconSize = getSquareIconSize(sizeF, sizeF, density);
        double iconSizeD = iconSize;
        int textHeight = iconSize - (int) Math.round(iconSizeD / 10.0);
        int spacing = Math.max(1, (int) Math.round(iconSizeD / 4.0));
        // One-element array whose first entry is read back after the call to size the title paint.
        float[] textSize = new float[1];
        Bitmap temperature = IconFactory.createFittedTextBitmap(current.temperature, null, iconSize, textHeight, density,
                -1, 0, new Rect(), textSize);
        Paint.FontMetrics fontMetrics = createTextPaint(-1, textSize[0], 0).getFontMetrics();
        float margin = 10.0F * density;
        int height = (int) Math.ceil(margin - fontMetrics.ascent + fontMetrics.descent + margin
                + temperature.getHeight() * 2 + spacing * density);
        temperature.recycle();
        return Math.max(1, height);
    }

    /**
     * Each side fits two icons plus a quarter-icon gap (the divisor 2.25) after padding on both
     * sides, and the result is kept between 7 and 24dp. Example: a 60dp square has padding 6.6, so
     * (60 - 13.2) / 2.25 = 20.8, giving 20.
     */
    public static int getSquareIconSize(float width, float height, float density) {
        float padding = getSquarePadding(width, height, density) * 2.0F;
        return Math.max(7, (int) Math.floor(Math.min(24.0F,
                Math.min((width / density - padding) / 2.25F, (height / density - padding) / 2.25F))));
    }

    /**
     * Padding is 11% of the shorter side in dp, clamped to 4..8dp.
     */
    public static float getSquarePadding(float width, float height, float density) {
        return Math.max(4.0F, Math.min(8.0F, Math.min(width, height) / density * 0.11F));
    }

    /**
     * A null data object, or one without a warning, uses the three-item width; a warning selects
     * the four-item width.
     */
    public static float getCurrentWidth(Context context, WeatherData data) {
        return getCompactCurrentWidth(context, data != null && data.warning != null);
    }

    /**
     * getDimension returns pixels, so dividing by the display density turns the resource into dp.
     */
    public static float getCompactCurrentWidth(Context context, boolean fourItems) {
        int dimenRes = fourItems ? DimenRes.weather_widget_compact_current_four_items_width
                : DimenRes.weather_widget_compact_current_three_items_width;
        float density = context.getResources().getDisplayMetrics().density;
        return context.getResources().getDimension(dimenRes) / density;
    }

    /**
     * Each forecast cell needs 86dp of the width left after the current block, rounded down. For
     * example, 300dp with a 130dp current block gives floor(170 / 86) = 1 slot.
     */
    public static int getForecastSlots(Context context, float widthDp, boolean fourItems) {
        return (int) Math.floor(Math.max(0.0F, widthDp - getCompactCurrentWidth(context, fourItems)) / 86.0F);
    }

    /**
     * Zero when data is null, the forecast failed or is empty; otherwise the number of days,
     * capped by the slots that fit.
     */
    public static int getForecastCount(Context context, WeatherData data, float widthDp) {
        if (data != null && !data.forecastFailed) {
            List<WeatherData.ForecastDay> forecast = data.forecast;
            if (forecast != null && !forecast.isEmpty()) {
                return Math.min(data.forecast.size(), getForecastSlots(context, widthDp, data.warning != null));
            }
        }
        return 0;
    }

    /**
     * Returns the height in dp. Wide widgets (190dp and up) use fixed heights of 30, or 42 with
     * rain, plus 16 for a summary beside rain when narrower than 240dp, where it gets its own line.
     * Narrower widgets count lines at 16dp each plus 6dp. For
     * example, a tiny widget with a summary and rain gives (1 + 2 + 1) * 16 + 6 = 70.
     */
    public static int getDetailsRowHeight(WeatherData.Details details, float widthDp) {
        int lines = 0;
        String rain;
        boolean hasRain = details != null && (rain = details.rainProbability) != null && rain.length() > 0;
        if (details != null) {
            String summary = details.summary;
            if (summary != null && summary.length() > 0) {
                lines = 1;
            }
        }
        if (isTiny(widthDp)) {
            lines += 2;
        } else {
            if (!isMediumNarrow(widthDp)) {
                // Only widths between 190 and 240dp give the summary its own line above the rain
                // line; from 240dp the summary shares the line with the right-hand column.
                int summaryHeight = widthDp < 240.0F ? lines * 16 : 0;
                if (hasRain) {
                    return 42 + summaryHeight;
                }
                return 30;
            }
            // Tiny widths reserve two lines for wind and humidity, and medium-narrow widths
            // reserve one.
            lines++;
        }
        return (lines + (hasRain ? 1 : 0)) * 16 + 6;
    }

    /**
     * WidgetColors supplies separate accent colours for dark and light styles.
     */
    public static int getAccentColor(Context context, int style) {
        if (isDarkStyle(style)) {
            return WidgetColors.getInstance().getDarkAccentColor(context);
        }
        return WidgetColors.getInstance().getLightAccentColor(context);
    }

    /**
     * Returned in dp; callers multiply by density before drawing.
     */
    public static float getInternalPadding(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return context.getResources().getDimension(DimenRes.weather_widget_internal_padding) / density;
    }

    /**
     * Unlike getBackgroundRes, the transparent styles 2 and 3 get separate refresh backgrounds
     * here.
     */
    public static int getRefreshBackgroundRes(int style) {
        if (style == 0) {
            return DrawableRes.weather_widget_refresh_background_black;
        }
        if (style == 1) {
            return DrawableRes.weather_widget_refresh_background_white;
        }
        if (style == 2) {
            return DrawableRes.weather_widget_refresh_background_transparent_bright;
        }
        if (style == 3) {
            return DrawableRes.weather_widget_refresh_background_transparent_dark;
        }
        if (style == 5) {
            return DrawableRes.weather_widget_refresh_background_lightblue;
        }
        return DrawableRes.weather_widget_refresh_background_darkblue;
    }

    /**
     * Dark styles, as isDarkStyle defines them, get the white refresh icon and all others the
     * black one.
     */
    public static int getRefreshIconRes(int style) {
        if (isDarkStyle(style)) {
            return DrawableRes.baseline_refresh_white_24;
        }
        return DrawableRes.baseline_refresh_black_24;
    }

    /**
     * Caps scale so that scale times size stays at or below 1200, with size floored at 1 to avoid
     * dividing by zero; for example scale 3 and size 500 give 1200 / 500 = 2.4.
     */
    public static float limitScale(float scale, float size) {
        return Math.min(scale, 1200.0F / Math.max(1.0F, size));
    }

    /**
     * Row heights in dp for the tall list layout, with the smaller value below 400dp. Type 4
     * depends on the details content, and type 9, the sync-problem row, is a fixed 72dp. Any other
     * type falls to the default 12 or 20dp, and drawRow draws nothing for those types.
     */
    public static int getRowHeight(WidgetRow row, float widthDp) {
        boolean compact = widthDp < 400.0F;
        switch (row.type) {
            case 0:
                return compact ? 40 : 44;
            case 1:
                return compact ? 44 : 48;
            case 2:
                if (row.wide) {
                    return compact ? 40 : 44;
                }
                return compact ? 34 : 38;
            case 3:
                return compact ? 30 : 34;
            case 4:
                return getDetailsRowHeight(row.details, widthDp);
            case 9:
                return 72;
            default:
                return compact ? 12 : 20;
        }
    }

    public static Bitmap loadIcon(Context context, WeatherData.Warning warning, int size, float density) {
        return createWarningBitmap(context, warning.glyph, warning.iconName, warning.level, size, density);
    }

    public static Bitmap loadNoticeIcon(Context context, WeatherData.Notice notice, int size, float density) {
        return createWarningBitmap(context, notice.glyph, notice.iconName, notice.level, size, density);
    }

    /**
     * An explicit glyph takes precedence and is drawn with a null typeface; otherwise IconFactory
     * resolves the icon name to a (typeface, glyph) pair. The raw Pair type is why both elements
     * are cast. The tint comes from the colour resource for the warning level.
     */
    public static Bitmap createWarningBitmap(Context context, String glyph, String iconName, int level, int size,
            float density) {
        Pair pair;
        if (glyph != null) {
            pair = new Pair<>(null, glyph);
        } else {
            pair = IconFactory.getWarningIcon(context, iconName);
        }
        return IconFactory.createIconBitmap((String) pair.second, (Typeface) pair.first, size, density,
                context.getColor(WarningLevel.getColorRes(level)));
    }

    /**
     * Compact means tiny (120dp or less) or not tall (120dp high or less).
     */
    public static boolean isCompactSize(int widthDp, int heightDp) {
        float width = widthDp;
        return isTiny(width) || !isTall(width, heightDp);
    }

    public static boolean isNarrow(float widthDp) {
        return widthDp < 190.0F;
    }

    /**
     * Styles 0, 2 and 4 count as dark; Theme.create then uses light text and getAccentColor the
     * dark accent.
     */
    public static boolean isDarkStyle(int style) {
        return style == 0 || style == 2 || style == 4;
    }

    public static boolean isWide(float widthDp) {
        return widthDp >= 260.0F;
    }

    /**
     * True only for widths above 120dp and below 190dp.
     */
    public static boolean isMediumNarrow(float widthDp) {
        return !isTiny(widthDp) && isNarrow(widthDp);
    }

    /**
     * Both sides are clamped to at least 1px because Bitmap.createBitmap rejects zero or negative
     * sizes. The bitmap's density is set to the display's dpi so that it is scaled correctly when
     * drawn.
     */
    public static Bitmap createBitmap(Context context, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        return bitmap;
    }

    public static boolean isTiny(float widthDp) {
        return widthDp <= 120.0F;
    }

    /**
     * style is a Typeface style value: 0 gives the normal default face, and 1, used for the narrow
     * and tiny row titles, the bold face.
     */
    public static TextPaint createTextPaint(int color, float textSize, int style) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        return paint;
    }

    /**
     * 1 is the framework's RTL layout direction value.
     */
    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == 1;
    }

    /**
     * There is extra space when the widget is tall or at least one forecast cell fits;
     * shouldShowSyncProblem uses this to decide whether a failed current block can be shown beside
     * other content.
     */
    public static boolean hasExtraSpace(Context context, float widthDp, float heightDp, boolean fourItems) {
        return isTall(widthDp, heightDp) || getForecastSlots(context, widthDp, fourItems) > 0;
    }

    /**
     * Depends on the height alone; widthDp is not read.
     */
    public static boolean isTall(float widthDp, float heightDp) {
        return heightDp > 120.0F;
    }

    /**
     * A tall widget lower than 360dp cannot show the rows of five days under the current
     * conditions, so it shows them as a list that scrolls; other widgets get one picture.
     */
    public static boolean isShortHeight(float widthDp, float heightDp) {
        return isTall(widthDp, heightDp) && heightDp < 360.0F;
    }

    /**
     * Draws muted 7dp text centred horizontally, with a baseline 14dp below top and 8dp kept clear
     * on each side before it is ellipsized.
     */
    public static void drawCenteredCaption(Canvas canvas, String text, Theme theme, float width, float top,
            float density) {
        TextPaint paint = createTextPaint(theme.muted, 7.0F * density, 0);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(TextUtils.ellipsize(text, paint, Math.max(1.0F, width - 16.0F * density), TextUtils.TruncateAt.END)
                .toString(), width / 2.0F, top + density * 14.0F, paint);
    }

    /**
     * Renders without the stacked square behaviour that drawTinyRow asks for.
     */
    public static Bitmap render(Context context, WeatherData data, int width, int height, float density,
            int style, boolean showTitle) {
        return renderWidget(context, data, width, height, density, style, showTitle, false);
    }

    /**
     * Draws current conditions as a two-by-two block: temperature and condition glyph on the first
     * line, the wind arrow and an optional warning icon on the second. An optional title sits
     * above the block. stacked uses a fixed 6dp bottom inset and lets the block follow directly
     * under the title, while non-stacked keeps it centred where it can.
     */
    public static void drawSquareCurrent(Canvas canvas, Context context, WeatherData.Current current,
            WeatherData.Warning warning, Theme theme, boolean rtl, float left, float top, float width, float height,
            float density, String title, boolean stacked) {
        int iconSize = getSquareIconSize(width, height, density);
        boolean hasTitle = title != null && title.length() > 0;
        // bottom is the lowest y the title and both icon lines may reach.
        float bottom = top + height - (stacked ? 6.0F : getSquarePadding(width, height, density)) * density;
        Rect textBounds = new Rect();
        float[] textSize = new float[1];
        TextPaint titlePaint = null;
        Paint.FontMetrics metrics = null;
        float titleBaseline = 0.0F;
        int textHeight;
        int spacing;
        Bitmap temperature;
        // Shrink the icons until the title and both icon rows fit.
        while (true) {
            double iconSizeD = iconSize;
            // The text is nine tenths of the icon size, rounded, and the gap between icons is a
            // quarter; at 24dp this gives 22 and 6.
            textHeight = iconSize - (int) Math.round(iconSizeD / 10.0);
            spacing = Math.max(1, (int) Math.round(iconSizeD / 4.0));
            temperature = IconFactory.createFittedTextBitmap(current.temperature, null, iconSize, textHeight, density,
                    theme.foreground, 0, textBounds, textSize);
            if (!hasTitle) {
                break;
            }
            titlePaint = createTextPaint(theme.accent, textSize[0], 0);
            metrics = titlePaint.getFontMetrics();
            float titleTop = top + 10.0F * density;
            titleBaseline = titleTop - metrics.ascent;
            float titleBottom = titleBaseline + metrics.descent;
            float titleGap = density * 4.0F;
            float spacingSize = spacing * density;
            // Space needed from the widget top: the title line, a 4dp gap, two temperature-height
            // rows and the rounded spacing.
            float contentBottom = titleBottom + titleGap + temperature.getHeight() * 2 + Math.round(spacingSize);
            // Each step down recycles the temperature bitmap just made, because the next pass
            // creates a new one at the smaller size.
            if (!(contentBottom <= bottom) && iconSize != 7) {
                temperature.recycle();
                iconSize--;
                continue;
            }
            // At the smallest icon size, shrink the title text instead.
            for (; contentBottom > bottom && titlePaint.getTextSize() > 1.0F; contentBottom = titleBaseline
                    + metrics.descent + titleGap + temperature.getHeight() * 2 + Math.round(spacingSize)) {
                titlePaint.setTextSize(Math.max(1.0F, titlePaint.getTextSize() - 0.5F));
                metrics = titlePaint.getFontMetrics();
                titleBaseline = titleTop - metrics.ascent;
            }
            break;
        }
        Bitmap condition = IconFactory.createTextBitmap(current.conditionGlyph, IconFactory.getWeatherTypeface(context),
                iconSize, textHeight, density, theme.foreground, 0);
        // A negative wind direction selects a different glyph and is passed to IconFactory as
        // rotation -1.
        String windGlyph = new String(Character.toChars(current.windDirection < 0.0 ? 61563 : 61528));
        double direction = current.windDirection;
        // The arrow is turned half a turn from the reported direction, modulo 360; for example
        // 200.4 gives round(380.4) = 380, and 380 % 360 = 20.
        int rotation = direction < 0.0 ? -1 : (int) (Math.round(direction + 180.0) % 360L);
        Bitmap wind = IconFactory.createTextBitmap(windGlyph, IconFactory.getWeatherTypeface(context), iconSize, iconSize,
                density, theme.foreground, rotation);
        // The warning icon is 2dp smaller than the text height but at least 6dp.
        int warningSize = warning == null ? 0 : Math.max(6, textHeight - 2);
        Bitmap warningIcon;
        if (warning == null) {
            warningIcon = null;
        } else {
            warningIcon = loadIcon(context, warning, warningSize, density);
        }
        int spacingPx = Math.round(spacing * density);
        float contentHeight = temperature.getHeight() + spacingPx + wind.getHeight();
        // The block is first centred vertically in the whole area; a title may move it lower.
        float y = top + (height - contentHeight) / 2.0F;
        // Horizontal centring uses the first line's width (temperature, gap, condition), so the
        // two columns line up under it.
        float x = left + (width - (temperature.getWidth() + spacingPx + condition.getWidth())) / 2.0F;
        if (hasTitle) {
            // The title starts where the temperature text's ink starts inside its bitmap, using
            // the bounds returned by the fitting call, and keeps the same margin on the right.
            float titleX = (temperature.getWidth() - textBounds.width()) / 2.0F + x;
            float titleWidth = Math.max(1.0F, width - (titleX - left) * 2.0F);
            float centeredY = y;
            drawEllipsized(canvas, title, titleX, titleBaseline, titleWidth, titlePaint, rtl);
            // Without stacking, the block stays at its centred position unless the title pushes it
            // down, but never so low that its bottom passes the bottom limit.
            y = titleBaseline + metrics.descent + density * 4.0F;
            if (!stacked) {
                y = Math.min(Math.max(centeredY, y), bottom - contentHeight);
            }
        }
        float temperatureBottom = temperature.getHeight() + y;
        float gap = spacingPx;
        float secondLineY = temperatureBottom + gap;
        Bitmap first;
        // In RTL the condition glyph comes first on the top line and the temperature second.
        if (rtl) {
            first = condition;
        } else {
            first = temperature;
        }
        Bitmap second = rtl ? temperature : condition;
        canvas.drawBitmap(first, x, y, null);
        canvas.drawBitmap(second, first.getWidth() + x + gap, y, null);
        // Without a warning the wind arrow is centred on the second line; with one, the wind sits
        // under the first column and the warning is centred under the second column, swapped for
        // RTL.
        if (warningIcon == null) {
            canvas.drawBitmap(wind, left + (width - wind.getWidth()) / 2.0F, secondLineY, null);
        } else if (rtl) {
            canvas.drawBitmap(warningIcon, (condition.getWidth() - warningIcon.getWidth()) / 2.0F + x,
                    (wind.getHeight() - warningIcon.getHeight()) / 2.0F + secondLineY, null);
            canvas.drawBitmap(wind, condition.getWidth() + x + gap, secondLineY, null);
        } else {
            canvas.drawBitmap(wind, x, secondLineY, null);
            canvas.drawBitmap(warningIcon,
                    wind.getWidth() + x + gap + (condition.getWidth() - warningIcon.getWidth()) / 2.0F,
                    secondLineY + (wind.getHeight() - warningIcon.getHeight()) / 2.0F, null);
        }
        temperature.recycle();
        condition.recycle();
        wind.recycle();
        if (warningIcon != null) {
            warningIcon.recycle();
        }
    }

    /**
     * Produces the finished widget bitmap, each side at least 40dp. The sync-problem test comes
     * first because it returns true for null data, so every later branch can read data fields.
     * Footer text is drawn last, inside the same clip.
     */
    public static Bitmap renderWidget(Context context, WeatherData data, int width, int height, float density,
            int style, boolean showTitle, boolean stacked) {
        float minSize = 40.0F * density;
        int bitmapWidth = Math.max(width, Math.round(minSize));
        int bitmapHeight = Math.max(height, Math.round(minSize));
        Bitmap bitmap = createBitmap(context, bitmapWidth, bitmapHeight);
        Canvas canvas = new Canvas(bitmap);
        Theme theme = Theme.create(context, style);
        boolean rtl = isRtl(context);
        Path path = new Path();
        float radius = 16.0F * density;
        float widthPx = bitmapWidth;
        float heightPx = bitmapHeight;
        // Corners are rounded with a 16dp radius, and everything drawn until restore is clipped to
        // that shape.
        path.addRoundRect(new RectF(0.0F, 0.0F, widthPx, heightPx), radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        int background = theme.background;
        // Transparent styles have a background of 0, so no fill is drawn and the bitmap stays
        // clear.
        if (background != 0) {
            canvas.drawColor(background);
        }
        float widthDp = widthPx / density;
        float heightDp = heightPx / density;
        float padding = getInternalPadding(context);
        boolean tiny = isTiny(widthDp);
        // Only widgets narrower than 190dp and taller than 120dp use the column of rows.
        boolean column = isNarrow(widthDp) && isTall(widthDp, heightDp);
        String footer;
        // The footer needs a tall, non-column, non-tiny widget with non-empty footer text; it then
        // takes the bottom 12dp from the content height.
        boolean showFooter = !column && !tiny && isTall(widthDp, heightDp) && data != null
                && (footer = data.footer) != null && footer.length() > 0;
        float contentHeight = heightPx - (showFooter ? 12.0F * density : 0.0F);
        if (shouldShowSyncProblem(context, data, widthDp, heightDp)) {
            drawSyncProblem(canvas, context, theme, 0.0F, 0.0F, widthPx, contentHeight, density);
        } else if (column) {
            drawColumn(canvas, context, data, theme, rtl, widthPx, heightPx, density, showTitle);
        } else if (tiny) {
            // A tiny widget that is not tall shows only the square of current conditions, titled
            // when showTitle is set.
            WeatherData.Current current = data.current;
            drawSquareCurrent(canvas, context, current, data.warning, theme, rtl, 0.0F, 0.0F, widthPx, contentHeight,
                    density, showTitle ? current.title : null, stacked);
        } else {
            boolean mediumNarrow = isMediumNarrow(widthDp);
            int itemCount = 3;
            if (mediumNarrow) {
                String title;
                float titleHeight;
                // A medium-narrow widget shows a title only when it is short; when the title
                // collides with the centred icons, its height is taken off the area left for the
                // current row.
                if (showTitle && !isTall(widthDp, heightDp) && (title = data.current.title) != null
                        && title.length() > 0) {
                    int count = data.warning != null ? 4 : itemCount;
                    titleHeight = drawTitle(canvas, data.current.title, theme, rtl, widthPx, widthPx, contentHeight,
                            density, -1.0F, count);
                    if (titleHeight > 0.0F) {
                        contentHeight = Math.max(1.0F, contentHeight - titleHeight);
                    }
                } else {
                    titleHeight = 0.0F;
                }
                drawCurrentRow(canvas, context, data.current, data.warning, theme, rtl, 0.0F, titleHeight, widthPx,
                        contentHeight, density, false, -1.0F);
            } else {
                List<WidgetRow> rows = WidgetRow.createRows(context, data, showTitle);
                // A tall widget stacks rows from the top until a row would start at or below the
                // content height; a row that starts above that line is drawn in full.
                if (isTall(widthDp, heightDp)) {
                    float y = 0.0F;
                    for (WidgetRow row : rows) {
                        float rowHeight = getRowHeight(row, widthDp) * density;
                        if (y >= contentHeight) {
                            break;
                        }
                        drawRow(canvas, context, row, theme, rtl, widthPx, density, y);
                        y += rowHeight;
                    }
                } else {
                    int forecastCount = getForecastCount(context, data, widthDp);
                    // A failed forecast is only shown as such when at least one forecast slot
                    // would fit.
                    boolean forecastFailed = data.forecastFailed
                            && getForecastSlots(context, widthDp, data.warning != null) > 0;
                    // With nothing to show in a forecast area, the current conditions (or the sync
                    // icon) use the whole width, spread from edge to edge.
                    if (forecastCount == 0 && !forecastFailed) {
                        if (data.currentFailed) {
                            drawSyncProblem(canvas, context, theme, 0.0F, 0.0F, widthPx, contentHeight, density);
                        } else {
                            drawCurrentRow(canvas, context, data.current, data.warning, theme, rtl, 0.0F, 0.0F, widthPx,
                                    contentHeight, density, true, -1.0F);
                        }
                    } else {
                        if (data.warning != null) {
                            itemCount = 4;
                        }
                        // The current block width comes from the dimension resource and the rest
                        // goes to the forecast; in RTL the current block sits at the right edge.
                        float currentWidthPx = getCurrentWidth(context, data) * density;
                        float forecastWidth = Math.max(0.0F, widthPx - currentWidthPx);
                        float currentWidth = Math.min(widthPx, currentWidthPx);
                        float currentLeft;
                        if (rtl) {
                            currentLeft = widthPx - currentWidth;
                        } else {
                            currentLeft = 0.0F;
                        }
                        // The current row is inset by 4dp or 5% of its width, whichever is
                        // smaller, on each side.
                        float inset = Math.min(4.0F * density, 0.05F * currentWidth);
                        float innerWidth = currentWidth - inset * 2.0F;
                        float innerLeft = currentLeft + inset;
                        // fullHeight keeps the height before any title is subtracted, for the
                        // divider, the forecast cells and a failed current block.
                        float fullHeight = contentHeight;
                        String title;
                        float titleHeight;
                        if (!data.currentFailed && showTitle && (title = data.current.title) != null
                                && title.length() > 0) {
                            // The title is measured against the inner width but drawn from the
                            // left margin of the current block; drawEllipsized mirrors it to the
                            // right side in RTL.
                            titleHeight = drawTitle(canvas, data.current.title, theme, rtl, currentWidth, innerWidth,
                                    contentHeight, density, -1.0F, itemCount);
                            if (titleHeight > 0.0F) {
                                contentHeight = Math.max(1.0F, contentHeight - titleHeight);
                            }
                        } else {
                            titleHeight = 0.0F;
                        }
                        if (data.currentFailed) {
                            drawSyncProblem(canvas, context, theme, currentLeft, 0.0F, currentWidth, fullHeight, density);
                        } else {
                            drawCurrentRow(canvas, context, data.current, data.warning, theme, rtl, innerLeft,
                                    titleHeight, innerWidth, contentHeight, density, true, -1.0F);
                        }
                        if (forecastCount > 0 || forecastFailed) {
                            // Dividers are 1dp wide, drawn at an alpha of 36 out of 255 in the
                            // foreground colour, and inset 8dp from the top and bottom.
                            Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            dividerPaint.setColor(theme.foreground);
                            dividerPaint.setAlpha(36);
                            float dividerInset = density * 8.0F;
                            float dividerX;
                            if (rtl) {
                                dividerX = forecastWidth;
                            } else {
                                dividerX = currentWidth;
                            }
                            float halfStroke = density * 0.5F;
                            float dividerBottom = fullHeight - dividerInset;
                            canvas.drawRect(dividerX - halfStroke, dividerInset, dividerX + halfStroke, dividerBottom,
                                    dividerPaint);
                            if (forecastFailed) {
                                drawSyncProblem(canvas, context, theme, rtl ? 0.0F : currentWidth, 0.0F, forecastWidth,
                                        fullHeight, density);
                            } else {
                                // Forecast cells have equal widths. Example: widthPx 600,
                                // currentWidth 200 and two days give 200px cells at x 200 and 400
                                // in LTR, and at 200 and 0 in RTL, where the forecast area fills
                                // the left side.
                                float dayWidth = forecastWidth / forecastCount;
                                for (int index = 0; index < forecastCount; index++) {
                                    float dayLeft = rtl ? forecastWidth - (index + 1) * dayWidth
                                            : currentWidth + index * dayWidth;
                                    drawForecastDay(canvas, context, data.forecast.get(index), theme, rtl, dayLeft, 0.0F,
                                            dayWidth, fullHeight, density);
                                    // A separator goes between cells, never after the last one.
                                    if (index != forecastCount - 1) {
                                        float separatorX;
                                        if (rtl) {
                                            separatorX = forecastWidth - dayWidth * (index + 1);
                                        } else {
                                            separatorX = currentWidth + dayWidth * (index + 1);
                                        }
                                        canvas.drawRect(separatorX - halfStroke, dividerInset, separatorX + halfStroke,
                                                dividerBottom, dividerPaint);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (showFooter) {
            TextPaint footerPaint = createTextPaint(theme.muted, 7.0F * density, 0);
            footerPaint.setTextAlign(Paint.Align.CENTER);
            // The footer is centred horizontally, 3dp above the bottom edge, and ellipsized to the
            // width minus the internal padding on both sides.
            canvas.drawText(TextUtils.ellipsize(data.footer, footerPaint, widthPx - padding * 2.0F * density,
                    TextUtils.TruncateAt.END).toString(), widthPx / 2.0F, heightPx - 3.0F * density, footerPaint);
        }
        canvas.restore();
        return bitmap;
    }

    /**
     * Draws temperature, condition, wind and an optional warning icon in one horizontal line, each
     * centred vertically in the area. With spread, the first and last icons touch the padding and
     * the others are spaced evenly between them; otherwise each icon is centred in an equal slot.
     * RTL mirrors each centre within this row's own width, before left is added.
     */
    public static void drawCurrentRow(Canvas canvas, Context context, WeatherData.Current current,
            WeatherData.Warning warning, Theme theme, boolean rtl, float left, float top, float width, float height,
            float density, boolean spread, float padding) {
        // The default padding is 12% of the row height clamped to 4..8dp; a negative padding
        // argument selects it.
        float defaultPadding = Math.max(4.0F, Math.min(8.0F, height / density * 0.12F));
        float firstCenter = 0.0F;
        float paddingDp = padding >= 0.0F ? padding : defaultPadding;
        // The raw padding argument is passed on, so getIconSize applies the same default when it
        // is negative.
        int iconSize = getIconSize(width, height, density, padding, warning == null ? 3 : 4);
        int textHeight = iconSize - (int) Math.round(iconSize / 10.0);
        Bitmap temperature = IconFactory.createTextBitmap(current.temperature, null, iconSize, textHeight, density,
                theme.foreground, 0);
        Bitmap condition = IconFactory.createTextBitmap(current.conditionGlyph, IconFactory.getWeatherTypeface(context),
                iconSize, textHeight, density, theme.foreground, 0);
        String windGlyph = new String(Character.toChars(current.windDirection < 0.0 ? 61563 : 61528));
        double direction = current.windDirection;
        int rotation = direction < 0.0 ? -1 : (int) (Math.round(direction + 180.0) % 360L);
        Bitmap wind = IconFactory.createTextBitmap(windGlyph, IconFactory.getWeatherTypeface(context), iconSize, iconSize,
                density, theme.foreground, rotation);
        int warningSize = warning == null ? 0 : Math.max(6, textHeight - 2);
        Bitmap warningIcon;
        if (warning == null) {
            warningIcon = null;
        } else {
            warningIcon = loadIcon(context, warning, warningSize, density);
        }
        Bitmap[] bitmaps;
        if (warningIcon == null) {
            bitmaps = new Bitmap[]{temperature, condition, wind};
        } else {
            bitmaps = new Bitmap[]{temperature, condition, wind, warningIcon};
        }
        float paddingPx = paddingDp * density;
        // Example: width 300px, 8px padding and three 24px icons give slots of 94.67px with
        // centres at 55.3, 150 and 244.7.
        float slotWidth = (width - paddingPx * 2.0F) / bitmaps.length;
        float step;
        // Spread example with the same numbers: firstCenter is 20 and step is (300 - 8 - 12 - 20)
        // / 2 = 130, giving centres 20, 150 and 280.
        if (spread && bitmaps.length > 1) {
            firstCenter = paddingPx + bitmaps[0].getWidth() / 2.0F;
            step = (width - paddingPx - bitmaps[bitmaps.length - 1].getWidth() / 2.0F - firstCenter)
                    / (bitmaps.length - 1);
        } else {
            step = 0.0F;
        }
        for (int index = 0; index < bitmaps.length; index++) {
            Bitmap item = bitmaps[index];
            float center;
            if (spread) {
                center = index * step + firstCenter;
            } else {
                center = (index + 0.5F) * slotWidth + paddingPx;
            }
            if (rtl) {
                center = width - center;
            }
            canvas.drawBitmap(item, left + center - item.getWidth() / 2.0F, top + (height - item.getHeight()) / 2.0F,
                    null);
        }
        temperature.recycle();
        condition.recycle();
        wind.recycle();
        if (warningIcon != null) {
            warningIcon.recycle();
        }
    }

    /**
     * Null data always shows the sync icon. Otherwise the icon fills the widget only when the
     * current conditions failed and there is either no room for anything else or the forecast
     * failed too. A failed current block beside a good forecast is drawn by renderWidget as a
     * smaller sync icon in the current area.
     */
    public static boolean shouldShowSyncProblem(Context context, WeatherData data, float widthDp, float heightDp) {
        if (data == null) {
            return true;
        }
        boolean hasSpace = hasExtraSpace(context, widthDp, heightDp, data.warning != null);
        return data.currentFailed && (!hasSpace || data.forecastFailed);
    }

    /**
     * Draws the title at the top and returns the height it takes away from the icons, or 0 if it fits above them.
     */
    public static float drawTitle(Canvas canvas, String title, Theme theme, boolean rtl, float width,
            float contentWidth, float height, float density, float padding, int itemCount) {
        float margin = density * 10.0F;
        TextPaint paint = createTextPaint(theme.accent, 14.0F * density, 0);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float baseline = margin - fontMetrics.ascent;
        drawEllipsized(canvas, title, margin, baseline, Math.max(1.0F, width - margin * 2.0F), paint, rtl);
        // The icons are centred vertically, so their top is half the height left over by the icon
        // size; the title only costs space when its bottom goes below that top.
        float iconTop = (height - getIconSize(contentWidth, height, density, padding, itemCount) * density) / 2.0F;
        float titleBottom = baseline + fontMetrics.descent;
        if (iconTop < titleBottom) {
            return titleBottom;
        }
        return 0.0F;
    }

    /**
     * Draws one forecast cell as a centred line of label, " / " separator, temperature and weather
     * glyph. Cells whose inner width is under 84dp use the compact sizes. Each element's x is
     * computed from the left of the cell and mirrored within the cell for RTL.
     */
    public static void drawForecastDay(Canvas canvas, Context context, WeatherData.ForecastDay day, Theme theme,
            boolean rtl, float left, float top, float width, float height, float density) {
        String rawLabel = day.label;
        String label;
        if (rawLabel == null) {
            label = null;
        } else {
            label = rawLabel.trim();
        }
        // A trailing slash is removed, so "Mon /" becomes "Mon" before the separator is added.
        if (label != null && label.endsWith("/")) {
            label = label.substring(0, label.length() - 1).trim();
        }
        String temperature = "";
        String separator;
        // With no label, the separator is empty and neither is drawn.
        if (label == null) {
            separator = "";
        } else {
            separator = " / ";
        }
        String dayTemperature = day.temperature;
        if (dayTemperature != null) {
            temperature = dayTemperature;
        }
        float margin = 8.0F * density;
        float available = Math.max(0.0F, width - margin * 2.0F);
        boolean compact = available / density < 84.0F;
        Paint labelPaint = createTextPaint(theme.muted, (compact ? 9 : 10) * density, 0);
        Paint temperaturePaint = createTextPaint(theme.foreground, (compact ? 16 : 18) * density, 0);
        float labelWidth;
        if (label == null) {
            labelWidth = 0.0F;
        } else {
            labelWidth = labelPaint.measureText(label);
        }
        float separatorWidth = labelPaint.measureText(separator);
        float temperatureWidth = temperaturePaint.measureText(temperature);
        int glyphWidth = compact ? 20 : 24;
        Bitmap glyph = IconFactory.createTextBitmap(day.conditionGlyph, IconFactory.getWeatherTypeface(context),
                glyphWidth, compact ? 18 : 22, density, theme.accent, 0);
        float glyphGap = (compact ? 4 : 6) * density;
        // The group is centred in the space between 8dp margins; when it is wider than that space
        // it starts at the left margin.
        float labelX = margin + Math.max(0.0F,
                (available - (labelWidth + separatorWidth + temperatureWidth + glyphGap + glyph.getWidth())) / 2.0F);
        float separatorX = labelX + labelWidth;
        float temperatureX = separatorX + separatorWidth;
        float glyphX = temperatureX + temperatureWidth + glyphGap;
        // RTL places each element at left + width - x - elementWidth, so the order reverses inside
        // the cell without changing the spacing.
        float labelDrawX = rtl ? left + width - labelX - labelWidth : left + labelX;
        float separatorDrawX = rtl ? left + width - separatorX - separatorWidth : left + separatorX;
        float temperatureDrawX = rtl ? left + width - temperatureX - temperatureWidth : left + temperatureX;
        float glyphDrawX = rtl ? left + width - glyphX - glyph.getWidth() : left + glyphX;
        Paint.FontMetrics fontMetrics = temperaturePaint.getFontMetrics();
        // Half the sum of ascent and descent centres the temperature text vertically; the label
        // shares this baseline.
        float baseline = top + height / 2.0F - (fontMetrics.ascent + fontMetrics.descent) / 2.0F;
        // Left alignment is set explicitly because the draw positions here are already left edges
        // in both directions; drawEllipsized, which changes alignment for RTL, is not used here.
        Paint.Align align = Paint.Align.LEFT;
        labelPaint.setTextAlign(align);
        temperaturePaint.setTextAlign(align);
        if (label != null) {
            canvas.drawText(label, labelDrawX, baseline, labelPaint);
            canvas.drawText(separator, separatorDrawX, baseline, labelPaint);
        }
        canvas.drawText(temperature, temperatureDrawX, baseline, temperaturePaint);
        canvas.drawBitmap(glyph, glyphDrawX, top + (height - glyph.getHeight()) / 2.0F, null);
        glyph.recycle();
    }

    /**
     * Medium-narrow widths use narrow rows built with showTitle, and tiny widths use tiny rows
     * built without it. Each row drawer returns the height it used, which moves y down. The next
     * row is passed in so the drawer can decide on a divider, and rows stop once y reaches the
     * height.
     */
    public static void drawColumn(Canvas canvas, Context context, WeatherData data, Theme theme, boolean rtl,
            float width, float height, float density, boolean showTitle) {
        boolean mediumNarrow = isMediumNarrow(width / density);
        List<WidgetRow> rows = mediumNarrow ? WidgetRow.createNarrowRows(context, data, showTitle)
                : WidgetRow.createTinyRows(context, data, false);
        float y = 0.0F;
        for (int index = 0; index < rows.size() && !(y >= height); index++) {
            WidgetRow row = rows.get(index);
            WidgetRow next = index < rows.size() - 1 ? rows.get(index + 1) : null;
            y += mediumNarrow
                    ? drawNarrowRow(canvas, context, data, row, next, theme, rtl, width, y, density)
                    : drawTinyRow(canvas, context, data, row, next, theme, rtl, width, y, density, showTitle);
        }
    }

    /**
     * Draws the sunrise glyph and the title text in the first half and the sunset glyph and the
     * subtitle text in the second half. Each half is at least 28dp wide, and the sunset text ends
     * 18dp before the right edge.
     */
    public static void drawSunRow(Canvas canvas, Context context, WidgetRow row, Theme theme, boolean rtl,
            float width, float density, float top, float height) {
        boolean compact = width / density < 400.0F;
        int iconWidth = compact ? 16 : 24;
        int iconHeight = compact ? 14 : 22;
        float padding = getInternalPadding(context) * density;
        float iconWidthPx = iconWidth * density;
        TextPaint paint = createTextPaint(theme.muted, (compact ? 12 : 14) * density, 0);
        float baseline = top + height - 7.0F * density;
        Bitmap sunrise = IconFactory.createTextBitmap(context.getString(StringRes2.wi_sunrise),
                IconFactory.getWeatherTypeface(context), iconWidth, iconHeight, density, theme.foreground, 0);
        drawBitmapAligned(canvas, sunrise, padding, top + (height - sunrise.getHeight()) / 2.0F, width, rtl);
        sunrise.recycle();
        float iconGap = 8.0F * density;
        float sunriseTextX = padding + iconWidthPx + iconGap;
        float textGap = 10.0F * density;
        float halfWidth = Math.max(28.0F * density, (width - sunriseTextX - textGap) / 2.0F);
        drawEllipsized(canvas, row.title, sunriseTextX, baseline, halfWidth - textGap, paint, rtl);
        float sunsetX = sunriseTextX + halfWidth;
        Bitmap sunset = IconFactory.createTextBitmap(context.getString(StringRes2.wi_sunset),
                IconFactory.getWeatherTypeface(context), iconWidth, iconHeight, density, theme.foreground, 0);
        drawBitmapAligned(canvas, sunset, sunsetX, top + (height - sunset.getHeight()) / 2.0F, width, rtl);
        sunset.recycle();
        drawEllipsized(canvas, row.subtitle, sunsetX + iconWidthPx + iconGap, baseline,
                Math.max(1.0F, width - sunsetX - iconWidthPx - 18.0F * density), paint, rtl);
    }

    /**
     * Draws a square icon as tall as the text size, with its top 1dp below baseline - textSize,
     * then the text 5dp after it. Nothing is drawn for null text or a width of zero or less.
     */
    public static void drawIconText(Canvas canvas, Context context, int iconRes, String text, float x,
            float baseline, float width, float canvasWidth, TextPaint paint, boolean rtl, float density) {
        if (text != null && !(width <= 0.0F)) {
            float textSize = paint.getTextSize();
            drawTintedIcon(canvas, context, iconRes, x, baseline - textSize + density, textSize, canvasWidth,
                    paint.getColor(), rtl);
            float gap = 5.0F * density;
            drawEllipsized(canvas, text, x + textSize + gap, baseline, Math.max(1.0F, width - textSize - gap), paint, rtl);
        }
    }

    /**
     * From 240dp, the summary is drawn on the left and a fixed 118 or 138dp column on the right
     * holds wind and humidity, with rain on the next line. Narrower widths stack the summary, wind
     * and humidity (on one line from 170dp, otherwise two), then rain, at 16dp line spacing. The
     * first baseline is 13dp below the row top.
     */
    public static void drawDetails(Canvas canvas, Context context, WeatherData.Details details, Theme theme,
            boolean rtl, float width, float density, float top, float height) {
        if (details != null) {
            float widthDp = width / density;
            boolean compact = widthDp < 400.0F;
            float textSize = (compact ? 12 : 14) * density;
            TextPaint paint = createTextPaint(theme.foreground, textSize, 0);
            TextPaint summaryPaint = createTextPaint(theme.muted, textSize, 0);
            float lineHeight = density * 16.0F;
            float padding = getInternalPadding(context) * density;
            float baseline = top + 13.0F * density;
            if (widthDp >= 240.0F) {
                float columnWidth = (compact ? 118 : 138) * density;
                float columnX = width - padding - columnWidth;
                drawEllipsized(canvas, details.summary, padding, baseline,
                        Math.max(1.0F, columnX - padding - 5.0F * density), summaryPaint, rtl);
                drawWindAndHumidity(canvas, context, details, theme, rtl, columnX, baseline, columnWidth, width, textSize,
                        density);
                String rain = details.rainProbability;
                if (rain != null) {
                    drawIconText(canvas, context, DrawableRes.rainprobability, rain, columnX, baseline + lineHeight,
                            columnWidth, width, paint, rtl, density);
                }
            } else {
                float textWidth = width - padding - padding;
                String summary = details.summary;
                if (summary != null && summary.length() > 0) {
                    drawEllipsized(canvas, details.summary, padding, baseline, textWidth, summaryPaint, rtl);
                    // Without a summary, wind and humidity move up to the first line.
                    baseline += lineHeight;
                }
                if (widthDp >= 170.0F) {
                    drawWindAndHumidity(canvas, context, details, theme, rtl, padding, baseline, textWidth, width,
                            textSize, density);
                } else {
                    drawIconText(canvas, context, DrawableRes.wind, details.wind, padding, baseline, textWidth, width,
                            paint, rtl, density);
                    baseline += lineHeight;
                    drawIconText(canvas, context, DrawableRes.humidity, details.humidity, padding, baseline, textWidth,
                            width, paint, rtl, density);
                }
                // Rain goes one line below the last wind or humidity line.
                float rainBaseline = baseline + lineHeight;
                String rain = details.rainProbability;
                if (rain != null) {
                    drawIconText(canvas, context, DrawableRes.rainprobability, rain, padding, rainBaseline, textWidth,
                            width, paint, rtl, density);
                }
            }
        }
    }

    /**
     * Header text matches drawDayRow's title sizes and sits 8dp above the row bottom for wide
     * rows, 7dp otherwise.
     */
    public static void drawHeaderRow(Canvas canvas, Context context, WidgetRow row, Theme theme, boolean rtl,
            float width, float density, float top, float height) {
        boolean compact = width / density < 400.0F;
        TextPaint paint = createTextPaint(theme.foreground,
                (row.wide ? compact ? 22 : 24 : compact ? 16 : 18) * density, 0);
        float padding = getInternalPadding(context) * density;
        drawEllipsized(canvas, row.title, padding, top + height - (row.wide ? 8 : 7) * density,
                Math.max(1.0F, width - 2.0F * padding), paint, rtl);
    }

    public static void drawTintedIcon(Canvas canvas, Context context, int drawableRes, float x, float y, float size,
            float canvasWidth, int tint, boolean rtl) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return;
        }
        // mutate() gives the drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, tint);
        if (rtl) {
            // In RTL the icon's left edge is mirrored against the canvas width so that its right
            // edge lands at the mirrored position.
            x = canvasWidth - x - size;
        }
        tinted.setBounds(Math.round(x), Math.round(y), Math.round(x + size), Math.round(y + size));
        tinted.draw(canvas);
    }

    /**
     * The title is drawn on a baseline 4dp above the row bottom. From 240dp, the subtitle is
     * placed at the right, sized to its text plus 8dp but at most 36% of the width, with 42dp left
     * free after it. Below 240dp the subtitle is not drawn, but its 42dp end space is still kept
     * free of the title.
     */
    public static void drawTitleRow(Canvas canvas, Context context, WidgetRow row, Theme theme, boolean rtl,
            float width, float density, float top, float height) {
        float widthDp = width / density;
        boolean compact = widthDp < 400.0F;
        float padding = getInternalPadding(context) * density;
        float baseline = top + height - 4.0F * density;
        TextPaint paint = createTextPaint(theme.foreground, (compact ? 14 : 16) * density, 0);
        String subtitle = row.subtitle;
        float reserved;
        if (subtitle != null && widthDp >= 240.0F) {
            TextPaint subtitlePaint = createTextPaint(theme.muted, (compact ? 10 : 12) * density, 0);
            float endSpace = 42.0F * density;
            float subtitleWidth = Math.min(subtitlePaint.measureText(row.subtitle) + 8.0F * density, 0.36F * width);
            drawEllipsized(canvas, row.subtitle, width - padding - endSpace - subtitleWidth, baseline, subtitleWidth,
                    subtitlePaint, rtl);
            reserved = subtitleWidth + endSpace;
        } else {
            reserved = subtitle != null ? density * 42.0F : 0.0F;
        }
        drawEllipsized(canvas, row.title, padding, baseline, Math.max(1.0F, width - padding - padding - reserved), paint,
                rtl);
    }

    public static void drawBitmapAligned(Canvas canvas, Bitmap bitmap, float x, float y, float canvasWidth,
            boolean rtl) {
        // In RTL, x is the distance of the bitmap's right edge from the right of the canvas.
        canvas.drawBitmap(bitmap, rtl ? canvasWidth - x - bitmap.getWidth() : x, y, null);
    }

    /**
     * Ellipsizes the text to maxWidth and draws it. In RTL the paint is switched to right
     * alignment and x is measured from the right edge of the canvas, so callers always pass
     * left-based offsets. The alignment change stays on the caller's paint. Null text or a width
     * of zero or less draws nothing.
     */
    public static void drawEllipsized(Canvas canvas, String text, float x, float baseline, float maxWidth,
            TextPaint paint, boolean rtl) {
        if (text != null && !(maxWidth <= 0.0F)) {
            CharSequence ellipsized = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
            paint.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(ellipsized.toString(), rtl ? canvas.getWidth() - x : x, baseline, paint);
        }
    }

    public static void drawStaticLayoutText(Canvas canvas, String text, float x, float top, float height,
            float width, float canvasWidth, TextPaint paint, boolean rtl) {
        if (text != null && !(width <= 0.0F)) {
            // Wraps into at most two lines with an end ellipsis and no extra font padding, using a
            // layout width rounded to whole pixels and at least 1.
            Layout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, Math.round(width)))
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setEllipsize(TextUtils.TruncateAt.END)
                    .setIncludePad(false).setMaxLines(2).build();
            float left = rtl ? canvasWidth - x - width : x;
            canvas.save();
            // The block is centred vertically, and pinned to the top when it is taller than the
            // row.
            canvas.translate(left, top + Math.max(0.0F, (height - layout.getHeight()) / 2.0F));
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Draws one row of the medium-narrow column and returns the height it used in pixels, or 0 for
     * a type it does not handle. A 1px-per-dp divider follows current and sync rows when the next
     * row is a header (type 2) or a sync problem (type 9), and its thickness is added to the
     * returned height. padding stays in dp because drawLabel and drawCurrentRow expect dp.
     */
    public static float drawNarrowRow(Canvas canvas, Context context, WeatherData data, WidgetRow row,
            WidgetRow next, Theme theme, boolean rtl, float width, float top, float density) {
        float padding = getInternalPadding(context);
        boolean divider;
        if (next != null) {
            int nextType = next.type;
            if (nextType == 2 || nextType == 9) {
                divider = true;
            } else {
                divider = false;
            }
        } else {
            divider = false;
        }
        int type = row.type;
        if (type == 0) {
            float rowHeight = density * 36.0F;
            drawLabel(canvas, row.title, theme.accent, rtl, width, top, rowHeight, density, 14.0F, padding, 3.0F);
            return rowHeight;
        }
        if (type == 1) {
            drawNarrowDayRow(canvas, context, row, theme, rtl, width, top, density, divider);
            // The day row draws within 41dp and its divider at 41dp, so 42dp covers the divider as
            // well.
            return 42.0F * density;
        }
        if (type == 2) {
            float rowHeight = density * 34.0F;
            drawLabel(canvas, row.title, theme.foreground, rtl, width, top, rowHeight, density, 14.0F, padding, 7.0F);
            return rowHeight;
        }
        if (type == 6) {
            float rowHeight = 48.0F * density;
            // Passing a non-negative padding makes drawCurrentRow use it instead of its
            // height-based default, and spread is off, so the icons sit in equal slots.
            drawCurrentRow(canvas, context, data.current, data.warning, theme, rtl, 0.0F, top, width, rowHeight, density,
                    false, padding);
            if (divider) {
                drawDivider(canvas, context, theme, width, top + rowHeight,
                        DimenRes.weather_widget_medium_horizontal_divider_inset);
            }
            return rowHeight + (divider ? density : 0.0F);
        }
        if (type == 7) {
            drawCenteredCaption(canvas, row.title, theme, width, top, density);
            return 20.0F * density;
        }
        if (type == 9) {
            float rowHeight = getRowHeight(row, width / density) * density;
            drawSyncProblem(canvas, context, theme, 0.0F, top, width, rowHeight, density);
            if (divider) {
                drawDivider(canvas, context, theme, width, top + rowHeight,
                        DimenRes.weather_widget_medium_horizontal_divider_inset);
            }
            return rowHeight + (divider ? density : 0.0F);
        }
        return 0.0F;
    }

    /**
     * Lays out the row from the right: a 28dp glyph box at the padding, the value 3dp before it,
     * the label directly before the value, and the bold title ellipsized into the rest. The value
     * text is larger (22dp rather than 18dp) when there is no label.
     */
    public static void drawNarrowDayRow(Canvas canvas, Context context, WidgetRow row, Theme theme, boolean rtl,
            float width, float top, float density, boolean divider) {
        float padding = getInternalPadding(context);
        String rawValue = row.value;
        String value = rawValue == null ? "" : rawValue;
        TextPaint titlePaint = createTextPaint(theme.foreground, 12.0F * density, 1);
        TextPaint labelPaint = createTextPaint(theme.muted, 10.0F * density, 0);
        TextPaint valuePaint = createTextPaint(theme.foreground, (row.label == null ? 22 : 18) * density, 0);
        String label = row.label;
        float labelWidth = label == null ? 0.0F : labelPaint.measureText(label);
        float valueWidth = valuePaint.measureText(value);
        float glyphWidth = density * 28.0F;
        float paddingPx = padding * density;
        float glyphX = width - paddingPx - glyphWidth;
        float gap = 3.0F * density;
        float valueX = glyphX - gap - valueWidth;
        float labelX = valueX - labelWidth;
        Paint.FontMetrics fontMetrics = valuePaint.getFontMetrics();
        float baseline = top + 20.5F * density - (fontMetrics.ascent + fontMetrics.descent) / 2.0F;
        drawEllipsized(canvas, row.title, paddingPx, baseline, Math.max(1.0F, labelX - paddingPx - gap), titlePaint, rtl);
        String rowLabel = row.label;
        if (rowLabel != null) {
            drawEllipsized(canvas, rowLabel, labelX, baseline, labelWidth, labelPaint, rtl);
        }
        drawEllipsized(canvas, value, valueX, baseline, valueWidth, valuePaint, rtl);
        Bitmap glyph = IconFactory.createTextBitmap(row.glyph, IconFactory.getWeatherTypeface(context), 24, 22, density,
                theme.accent, 0);
        float glyphLeft = glyphX + (glyphWidth - glyph.getWidth()) / 2.0F;
        float rowHeight = 41.0F * density;
        drawBitmapAligned(canvas, glyph, glyphLeft, top + (rowHeight - glyph.getHeight()) / 2.0F, width, rtl);
        glyph.recycle();
        if (divider) {
            drawDivider(canvas, context, theme, width, top + rowHeight,
                    DimenRes.weather_widget_medium_horizontal_divider_inset);
        }
    }

    /**
     * Draws one row of the tiny column and returns its height in pixels, or 0 for an unhandled
     * type. A divider follows the current block and the sync row whenever another row follows, and
     * any row whose next row is wide. The current block is a square as tall as the widget is wide.
     */
    public static float drawTinyRow(Canvas canvas, Context context, WeatherData data, WidgetRow row,
            WidgetRow next, Theme theme, boolean rtl, float width, float top, float density, boolean showTitle) {
        boolean divider;
        if (next != null) {
            int rowType = row.type;
            if (rowType == 6 || rowType == 9 || next.wide) {
                divider = true;
            } else {
                divider = false;
            }
        } else {
            divider = false;
        }
        int type = row.type;
        if (type == 6) {
            WeatherData.Current current = data.current;
            drawSquareCurrent(canvas, context, current, data.warning, theme, rtl, 0.0F, top, width, width, density,
                    showTitle ? current.title : null, true);
            if (divider) {
                drawDivider(canvas, context, theme, width, top + width,
                        DimenRes.weather_widget_narrow_horizontal_divider_inset);
            }
            return width + (divider ? density : 0.0F);
        }
        if (type == 1) {
            drawTinyDayRow(canvas, context, row, theme, rtl, width, top, density, divider);
            return 82.0F * density;
        }
        if (type == 9) {
            float rowHeight = getRowHeight(row, width / density) * density;
            drawSyncProblem(canvas, context, theme, 0.0F, top, width, rowHeight, density);
            if (divider) {
                drawDivider(canvas, context, theme, width, top + rowHeight,
                        DimenRes.weather_widget_narrow_horizontal_divider_inset);
            }
            return rowHeight + (divider ? density : 0.0F);
        }
        return 0.0F;
    }

    /**
     * Uses fixed offsets inside an 82dp row: bold title baseline at 19dp, label and value at 44dp,
     * glyph top at 51dp and divider at 81dp. The label and value are centred as one group with at
     * least 4dp on the left.
     */
    public static void drawTinyDayRow(Canvas canvas, Context context, WidgetRow row, Theme theme, boolean rtl,
            float width, float top, float density, boolean divider) {
        TextPaint titlePaint = createTextPaint(theme.foreground, 12.0F * density, 1);
        drawEllipsized(canvas, row.title, density * 10.0F, top + 19.0F * density,
                Math.max(1.0F, width - 20.0F * density), titlePaint, rtl);
        String value = row.value;
        if (value == null) {
            value = "";
        }
        TextPaint labelPaint = createTextPaint(theme.muted, 9.0F * density, 0);
        TextPaint valuePaint = createTextPaint(theme.foreground, (row.label == null ? 21 : 17) * density, 0);
        String label = row.label;
        float labelWidth = label == null ? 0.0F : labelPaint.measureText(label);
        float valueWidth = valuePaint.measureText(value);
        float labelX = Math.max(4.0F * density, (width - labelWidth - valueWidth) / 2.0F);
        float baseline = top + 44.0F * density;
        String rowLabel = row.label;
        if (rowLabel != null) {
            drawEllipsized(canvas, rowLabel, labelX, baseline, labelWidth, labelPaint, rtl);
        }
        drawEllipsized(canvas, value, labelX + labelWidth, baseline, valueWidth, valuePaint, rtl);
        Bitmap glyph = IconFactory.createTextBitmap(row.glyph, IconFactory.getWeatherTypeface(context), 24, 22, density,
                theme.accent, 0);
        canvas.drawBitmap(glyph, (width - glyph.getWidth()) / 2.0F, top + 51.0F * density, null);
        glyph.recycle();
        if (divider) {
            drawDivider(canvas, context, theme, width, top + 81.0F * density,
                    DimenRes.weather_widget_narrow_horizontal_divider_inset);
        }
    }

    /**
     * getDimension returns the inset in pixels, so it is used unscaled; the divider is one dp
     * tall, spans the width minus the inset on each side, and uses the foreground colour at an
     * alpha of 36.
     */
    public static void drawDivider(Canvas canvas, Context context, Theme theme, float width, float y, int insetRes) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(theme.foreground);
        paint.setAlpha(36);
        float inset = context.getResources().getDimension(insetRes);
        canvas.drawRect(inset, y, width - inset, context.getResources().getDisplayMetrics().density + y, paint);
    }

    /**
     * Text size, padding and bottom offset are in dp and scaled here; the text is ellipsized to
     * the width minus the padding on both sides.
     */
    public static void drawLabel(Canvas canvas, String text, int color, boolean rtl, float width, float top,
            float height, float density, float textSizeDp, float paddingDp, float bottomOffsetDp) {
        TextPaint paint = createTextPaint(color, textSizeDp * density, 0);
        float padding = paddingDp * density;
        drawEllipsized(canvas, text, padding, top + height - bottomOffsetDp * density,
                Math.max(1.0F, width - 2.0F * padding), paint, rtl);
    }

    public static void drawRow(Canvas canvas, Context context, WidgetRow row, Theme theme, boolean rtl, float width,
            float density, float top) {
        // The height comes from the same getRowHeight that renderWidget uses to step y, so each
        // row drawer fills exactly the slot it was given.
        float height = getRowHeight(row, width / density) * density;
        switch (row.type) {
            case 0:
                drawTitleRow(canvas, context, row, theme, rtl, width, density, top, height);
                break;
            case 1:
                drawDayRow(canvas, context, row, theme, rtl, width, density, top, height);
                break;
            case 2:
                drawHeaderRow(canvas, context, row, theme, rtl, width, density, top, height);
                break;
            case 3:
                drawSunRow(canvas, context, row, theme, rtl, width, density, top, height);
                break;
            case 4:
                drawDetails(canvas, context, row.details, theme, rtl, width, density, top, height);
                break;
            case 9:
                drawSyncProblem(canvas, context, theme, 0.0F, top, width, height, density);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sync-problem icon tinted with the foreground colour and centred in the given area.
     * Its side is 48dp at most, leaves at least 8dp on each side of the shorter dimension, and is
     * never below 1px. A missing drawable draws nothing.
     */
    public static void drawSyncProblem(Canvas canvas, Context context, Theme theme, float left, float top,
            float width, float height, float density) {
        Drawable drawable = ContextCompat.getDrawable(context, DrawableRes.ic_sync_problem_white_48dp);
        if (drawable == null) {
            return;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, theme.foreground);
        int size = Math.max(1, Math.round(Math.min(48.0F * density, Math.min(width, height) - density * 16.0F)));
        float sizeF = size;
        int x = Math.round(left + (width - sizeF) / 2.0F);
        int y = Math.round(top + (height - sizeF) / 2.0F);
        tinted.setBounds(x, y, x + size, size + y);
        tinted.draw(canvas);
    }

    /**
     * Colours are packed ARGB ints; a background of 0 tells renderWidget to skip the fill.
     */
    public static final class Theme {
        public final int background;
        public final int foreground;
        public final int muted;
        public final int accent;

        public Theme(int background, int foreground, int muted, int accent) {
            this.background = background;
            this.foreground = foreground;
            this.muted = muted;
            this.accent = accent;
        }

        /**
         * The background follows the same style grouping as getBackgroundRes, with 0 for the
         * transparent styles 2 and 3; text and muted colours come from isDarkStyle, and the accent
         * from getAccentColor.
         */
        public static Theme create(Context context, int style) {
            boolean dark = WeatherWidgetRenderer.isDarkStyle(style);
            int background = style != 0
                    ? style != 1
                    ? style != 2 && style != 3
                    ? style != 5 ? context.getColor(ColorIds.weather_widget_dark_blue)
                    : context.getColor(ColorIds.weather_widget_light_blue) : 0 : -1 : -16777216;
            int foreground = !dark ? -570425344 : -1;
            int muted = dark ? -1073741825 : -1728053248;
            return new Theme(background, foreground, muted, WeatherWidgetRenderer.getAccentColor(context, style));
        }
    }
}
