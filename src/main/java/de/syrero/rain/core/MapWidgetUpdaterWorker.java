package de.syrero.rain.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.syrero.rain.core.util.CachedLoader;
import unnamed.BitmapResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the map widget's renderer, which is not in this program (there is no map widget
 * provider either): the picture is the plain map ground in the style of the map mode with the
 * alarm circle at its middle; no map tiles, rain or weather are drawn. Scheduling and the rounded
 * corners are real.
 */
public class MapWidgetUpdaterWorker extends Worker {

    public MapWidgetUpdaterWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Redraws the map widgets at the given time (or at once when it has passed).
     */
    public static void scheduleUpdate(Context context, long when) {
        WorkManager.getInstance(context).enqueueUniqueWork("mapWidget", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(MapWidgetUpdaterWorker.class)
                        .setInitialDelay(Math.max(0, when - System.currentTimeMillis()), TimeUnit.MILLISECONDS).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }

    /**
     * A map picture of size[0] x size[1] pixels: dark (mode 0), light (1) or satellite-like (2)
     * ground with the radius circle. The update time is now.
     */
    public static Bitmap createMapBitmap(Context context, String locationId, double[] location, float radius, int[] size, float scale,
            CachedLoader loader, boolean useLastLocation, int mapMode, boolean thin, boolean locationOnly, boolean largeText,
            ArrayList<String> sources, Calendar updateTime, AtomicBoolean loading, BitmapResult result) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size[0]), Math.max(1, size[1]), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mapMode == 0 ? 0xff303030 : mapMode == 1 ? 0xffe8e8e0 : 0xff2f4f2f);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * scale);
        paint.setColor(mapMode == 1 ? Color.DKGRAY : Color.WHITE);
        canvas.drawCircle(size[0] / 2f, size[1] / 2f, Math.min(size[0], size[1]) / 3f, paint);

        updateTime.setTimeInMillis(System.currentTimeMillis());
        loading.set(false);
        return bitmap;
    }

    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return rounded;
    }
}
