package de.syrero.rain.core.util;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.concurrent.TimeUnit;

import unnamed.AppConstants;

/**
 * Deletes the file or ".tmp" folder given as "filename". With no filename, it trims the tile
 * cache to its bounds instead.
 */
public class DeleteService extends Worker implements AppConstants {
    public DeleteService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueDelete(Context context, String filename) {
        Data.Builder data = new Data.Builder();
        if (filename != null)
            data.putString("filename", filename);
        // The tag includes the filename, so a new request for the same file replaces the pending
        // one. A null filename gives a tag ending in "null", and the worker then trims.
        String name = context.getPackageName() + "_DeleteService_" + filename;
        WorkManager.getInstance(context).cancelAllWorkByTag(name);
        OneTimeWorkRequest constraintsBuilder = new OneTimeWorkRequest.Builder(
                DeleteService.class).setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                150L, TimeUnit.SECONDS)
                .setInitialDelay(0, TimeUnit.SECONDS)
                .setInputData(data.build())
                .addTag(name)
                .build();
        WorkManager.getInstance(context).enqueue(constraintsBuilder);
    }

    public static void cancelDelete(Context context, String filename) {
        Data.Builder data = new Data.Builder();
        if (filename != null)
            data.putString("filename", filename);
        // Uses the same tag as enqueueDelete, so this cancels only the work for this filename.
        String name = context.getPackageName() + "_DeleteService_" + filename;
        WorkManager.getInstance(context).cancelAllWorkByTag(name);
    }

    @Override
    public Result doWork() {
        Data input = getInputData();

        Context context = getApplicationContext();

        String filename = input.getString("filename");
        // A missing or empty filename means trim, not delete.
        if (filename == null)
            filename = "";

        try {
            if (filename.length() > 0)
                CachedLoader.deleteRecursively(new File(filename));
            else {
                CachedLoader.getInstance(context).clearOversize();
            }
        } catch (Exception e) {
            // Failures are only logged. The worker still returns success, so the work is not
            // retried.
            Log.w("RainAlarm", e);
        }

        return Result.success();
    }
}
