/*
 * Loads one image for a wear node inside WorkManager and sends either the image or a failure
 * notice back to that node through WearLoader. handleAction turns actions into WorkManager calls.
 * Stop cancels all work tagged with the node, stop-image-loading cancels the unique work named by
 * the image URL, and load-image enqueues an expedited one-off job under that URL name, tagged with
 * the node. doWork rebuilds the request from its input data and fetches through CachedLoader, then
 * reports to the node unless the work was stopped. getForegroundInfoAsync supplies the
 * notification WorkManager needs to run the job in the foreground.
 */
package de.syrero.rain.wear;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import de.syrero.android.core.util.NotifyUtil;
import de.syrero.rain.core.DrawableRes;
import de.syrero.rain.core.RainTagged;
import de.syrero.rain.core.StringRes;
import de.syrero.rain.core.util.CachedLoader;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class LoadImageJob extends Worker implements RainTagged {
    public LoadImageJob(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Completes the future with a low-priority service notification, id 1337, on the channel from
     * NotifyUtil. The returned string serves only as the label CallbackToFutureAdapter gives the
     * future for debugging.
     */
    static public Object createForegroundInfo(Context context, CallbackToFutureAdapter.Completer<ForegroundInfo> completer) {
        Notification notification = new NotificationCompat.Builder(context, NotifyUtil.getChannelId(context, null, "-1"))
                .setPriority(Notification.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(DrawableRes.notification)
                .setContentTitle(context.getString(StringRes.sku_wear))
                .build();
        completer.set(new ForegroundInfo(1337, notification));
        return "getForegroundInfoAsync";
    }

    /**
     * Load and stop-loading actions need an image URL, so they are rejected here with
     * IllegalArgumentException. Other actions go through with no URL, -1 for zoom and index, and
     * fresh and hd set to true.
     */
    public static void dispatchAction(Context context, String action, String node) {
        if (action.equals(LoadImageService.ACTION_LOAD_IMAGE) || action.equals(LoadImageService.ACTION_STOP_IMAGE_LOADING)) {
            throw new IllegalArgumentException();
        } else {
            handleAction(context, action, node, null, -1, -1, true, true);
        }
    }

    public static void handleAction(Context context, String action, String node, String imageURL,
                                    int realZoom, int index, boolean fresh, boolean hd) {
        // Requests without a node do nothing.
        if (node == null) {
            return;
        }

        WorkManager workManager = WorkManager.getInstance(context);
        // The start action needs no work here.
        if (action.equals(LoadImageService.ACTION_START)) {
            return;
        } else if (action.equals(LoadImageService.ACTION_STOP)) {
            workManager.cancelAllWorkByTag(node);
        } else if (action.equals(LoadImageService.ACTION_STOP_IMAGE_LOADING)) {
            workManager.cancelUniqueWork(imageURL);
        }

        // Only the load action enqueues work. Stop actions have already cancelled work above.
        if (action.equals(LoadImageService.ACTION_LOAD_IMAGE)) {
            Data.Builder builder = new Data.Builder();
            builder.putString(LoadImageService.KEY_NODE, node);
            builder.putString(LoadImageService.KEY_IMAGE_URL, imageURL);
            builder.putInt(LoadImageService.KEY_IMAGE_REALZOOM, realZoom);
            builder.putInt(LoadImageService.KEY_IMAGE_INDEX, index);
            builder.putBoolean(LoadImageService.KEY_IMAGE_FRESH, fresh);
            builder.putBoolean(LoadImageService.KEY_IMAGE_HD, hd);
            OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(LoadImageJob.class)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                    .setInitialDelay(0, TimeUnit.MILLISECONDS)
                    .setInputData(builder.build())
                    .addTag(node);

            // If the expedited quota is used up, the request runs as ordinary work instead of
            // failing.
            workBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            OneTimeWorkRequest oneTimeWorkRequest = workBuilder
                    .build();
            // With KEEP, a request for a URL that still has uncompleted work adds nothing, and the
            // new parameters are dropped.
            workManager.enqueueUniqueWork(imageURL, ExistingWorkPolicy.KEEP, oneTimeWorkRequest);
        }
    }

    @Override
    @NonNull
    public Result doWork() {
        Data data = getInputData();
        Context context = getApplicationContext();

        String node = data.getString(LoadImageService.KEY_NODE);
        WearLoader wearLoader = WearLoader.getInstance(context);
        CachedLoader imageFetcher = CachedLoader.getInstance(context);

        LoadObject imageRequest = new LoadObject(data.getString(LoadImageService.KEY_IMAGE_URL),
                data.getInt(LoadImageService.KEY_IMAGE_REALZOOM, -1),
                data.getInt(LoadImageService.KEY_IMAGE_INDEX, -1),
                data.getBoolean(LoadImageService.KEY_IMAGE_FRESH, false),
                data.getBoolean(LoadImageService.KEY_IMAGE_HD, false),
                System.currentTimeMillis());

        CachedLoader.CachedData imageData = null;
        boolean error = false;

        try {
            // A malformed URL throws MalformedURLException, which is an IOException and counts as
            // a plain load failure.
            imageData = imageFetcher.getData(new URL(imageRequest.url),
                    imageRequest.realZoom, imageRequest.index, imageRequest.fresh, imageRequest.hd);
        } catch (IOException e) {
            error = true;
        } catch (Exception t) {
            // Walks the cause chain from the first cause. If an OutOfMemoryError is found, the
            // node is told once and the walk stops.
            Throwable ti = t;
            do {
                ti = ti.getCause();
                if (ti instanceof OutOfMemoryError) {
                    try {
                        wearLoader.sendOutOfMemory(node);
                    } catch (WearLoader.NoConnectionAvailableException e) {
                        Log.w("RainAlarm", "no wear connection available", e);
                    }
                    break;
                }
            } while (ti != null);
            Log.w("RainAlarm", imageRequest.url, t);
            error = true;
        }

        // Cancelled work sends nothing to the node.
        if (!isStopped()) {
            try {
                if (error) {
                    wearLoader.sendLoadFailure(node, imageRequest.url);
                } else {
                    wearLoader.sendImage(imageRequest.url, imageData, node);
                }
            } catch (WearLoader.NoConnectionAvailableException e) {
                Log.w("RainAlarm", "no wear connection available", e);
            }
        }

        // Always reports success, so errors reach the node as failure messages and the job is not
        // retried.
        return Result.success();
    }

    @Override
    @NonNull
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        Context context = getApplicationContext();
        NotifyUtil.ensureChannel(context);
        return CallbackToFutureAdapter.getFuture(completer -> LoadImageJob.createForegroundInfo(context, completer));
    }
}
