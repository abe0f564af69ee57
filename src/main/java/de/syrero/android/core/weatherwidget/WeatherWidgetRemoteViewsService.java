/*
 * Builds the weather widget's list rows as cropped bitmaps inside RemoteViews. When the widget's
 * list binds this service, onGetViewFactory hands back a RowsFactory for the widget id in the
 * intent. Each onDataSetChanged reloads that widget's cached weather, size and preferences and
 * passes them to createPreviewRows, and getCount and getViewAt then serve the list it returns.
 * createPreviewRows is public and static, so other callers can build the same rows from any
 * weather and size.
 */
package de.syrero.android.core.weatherwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.LocationHelper;
import unnamed.WidgetIdLookup;

/**
 * The rows of the weather widget's list layouts, each drawn as a picture by the renderer's row
 * drawers: the tiny, the narrow or the wide rows, by the widget's width.
 */
public class WeatherWidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The widget id comes from the binding intent, and is INVALID_APPWIDGET_ID when the intent
        // carries none.
        return new RowsFactory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    /**
     * The rows for a widget of widthDp x heightDp showing weather in a background style.
     */
    public static List<RemoteViews> createPreviewRows(Context context, WidgetWeather weather, int widthDp, int heightDp, int style, boolean showTitle) {
        WeatherData data = WeatherData.of(weather);
        List<RemoteViews> views = new ArrayList<>();
        // Without weather the list stays empty, so the widget shows no rows.
        if (data == null) {
            return views;
        }
        float density = WeatherWidgetRenderer.limitScale(context.getResources().getDisplayMetrics().density, widthDp);
        // Pixel width of every row; for example 180 dp at a density of 2 (if limitScale keeps it)
        // gives 360 px and a 360 x 540 px drawing bitmap.
        int width = Math.round(widthDp * density);
        WeatherWidgetRenderer.Theme theme = WeatherWidgetRenderer.Theme.create(context, style);
        boolean rtl = WeatherWidgetRenderer.isRtl(context);
        boolean tiny = WeatherWidgetRenderer.isTiny(widthDp);
        boolean narrow = WeatherWidgetRenderer.isNarrow(widthDp);
        // The width picks both the row set and, below, the matching drawer: tiny is tested before
        // narrow, and wide is everything else.
        List<WidgetRow> rows = tiny ? WidgetRow.createTinyRows(context, data, showTitle)
                : narrow ? WidgetRow.createNarrowRows(context, data, showTitle) : WidgetRow.createRows(context, data, showTitle);
        for (int i = 0; i < rows.size(); i++) {
            WidgetRow row = rows.get(i);
            // The tiny and narrow drawers also get the following row, which is null for the last
            // row.
            WidgetRow next = i + 1 < rows.size() ? rows.get(i + 1) : null;
            // Drawn into room for the tallest row (the square current block), then cut to the
            // height the row took.
            Bitmap bitmap = WeatherWidgetRenderer.createBitmap(context, width, Math.round(width + 90 * density));
            Canvas canvas = new Canvas(bitmap);
            float height;
            if (tiny) {
                height = WeatherWidgetRenderer.drawTinyRow(canvas, context, data, row, next, theme, rtl, width, 0, density, showTitle);
            } else if (narrow) {
                height = WeatherWidgetRenderer.drawNarrowRow(canvas, context, data, row, next, theme, rtl, width, 0, density);
            } else {
                WeatherWidgetRenderer.drawRow(canvas, context, row, theme, rtl, width, density, 0);
                // drawRow returns no height, so a wide row's height is its dp height from
                // getRowHeight scaled by the density.
                height = WeatherWidgetRenderer.getRowHeight(row, widthDp) * density;
            }
            // Rows that draw less than one pixel are skipped, because Bitmap.createBitmap rejects
            // a zero height.
            if (height >= 1) {
                RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_weather_row);
                view.setImageViewBitmap(android.R.id.icon, Bitmap.createBitmap(bitmap, 0, 0, width, Math.round(height)));
                view.setContentDescription(android.R.id.icon, row.title);
                // Fill-in intents act through the collection's pending intent template; this empty
                // one adds no extras to it.
                view.setOnClickFillInIntent(android.R.id.icon, new Intent());
                views.add(view);
            }
            bitmap.recycle();
        }
        return views;
    }

    /**
     * The rows of one widget, from its location's stored weather.
     */
    static class RowsFactory implements RemoteViewsFactory {
        final Context context;
        final int appWidgetId;
        /**
         * Empty until the first onDataSetChanged, so getCount reports 0 before then.
         */
        List<RemoteViews> rows = Collections.emptyList();

        RowsFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            String locationId = LocationHelper.getLocationId(context, appWidgetId);
            WidgetWeather weather = WidgetWeather.loadCached(context, locationId, System.currentTimeMillis());
            int[] size = WidgetIdLookup.getSize(context, AppWidgetManager.getInstance(context), appWidgetId);
            SharedPreferences pref = WidgetIdLookup.getPreferences(context, appWidgetId);
            // A stored automatic background (6) becomes dark or light blue according to night
            // mode; with nothing stored, Metrics' default theme 4 is used.
            int theme = WidgetTheme.resolve(context, pref.getInt("widgetTheme_bg", Metrics.get().getDefaultTheme()));
            // A side of 0 or less means no size is stored, and 180 dp is used instead.
            rows = createPreviewRows(context, weather, size[0] <= 0 ? 180 : size[0], size[1] <= 0 ? 180 : size[1], theme,
                    pref.getBoolean("weatherWidget_showName", false));
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            return rows.get(position);
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null makes the system show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, which is why hasStableIds reports false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
