/*
 * Background WorkManager job that removes one push registration for a location at the server.
 * doWork stamps schedulingLast in preferences and records scheduling analytics on the first run
 * only. It then calls register with the locationId and regId input values; a false result makes
 * WorkManager retry the job.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.syrero.rain.core.util.CloudRegistration;

import unnamed.GcmRegistry;
import unnamed.LocationHelper;
import unnamed.AppConstants;
import unnamed.Analytics;

public class GcmRemoveJobService extends Worker implements AppConstants {

	public GcmRemoveJobService(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
	}

	/**
	 * Sends parameters through CloudRegistration, built from the location, the id to remove, the
	 * previous registration id and 0. Returns true at once when idToUnregister is null, and false
	 * when sending fails, throws, or the thread was interrupted.
	 */
	public static boolean register(final Context c, final String preselectedLocId, String idToUnregister) {
		boolean result = false;
		if (idToUnregister != null) {
			try {
				final CloudRegistration ci = CloudRegistration.getInstance(c);

				result = ci.sendParams(preselectedLocId,
						ci.buildParams(preselectedLocId, idToUnregister, ci.getPreviousRegistrationId(), 0));
				if (!result) {
					Log.w("RainAlarm", "GcmRegisterService not successful");
				}
			} catch (final Exception e) {
				Log.w("RainAlarm", "GcmRegisterService", e);
			}
			// An interrupted worker reports failure, so the job is retried rather than counted as
			// done.
			if (Thread.currentThread().isInterrupted()) {
				result = false;
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public Result doWork() {
		final Data inputData = getInputData();
		final Context context = getApplicationContext();

		final SharedPreferences sp = LocationHelper.getPreferences(context, null);

		// Checked before the write below, so the analytics properties are set only the first time
		// this job runs.
		final boolean existed = sp.contains("schedulingLast");
		final SharedPreferences.Editor ed = sp.edit();
		ed.putLong("schedulingLast", System.currentTimeMillis());
		ed.apply();

		if (!existed) {
			final Analytics analytics = Analytics.getInstance(context);
			analytics.setProperty("scheduling", "true");
			analytics.setProperty("powerSave", "" + GcmRegistry.isPowerSaveMode(context));
			analytics.setProperty("standbyBucket", "" + GcmRegistry.getStandbyBucket(context));
		}

		// A missing regId gives null, which register treats as nothing to remove, so the job
		// succeeds.
		final boolean result = register(context, inputData.getString("locationId"), inputData.getString("regId"));

		return result ? Result.success() : Result.retry();
	}
}
