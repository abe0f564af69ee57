package shared.rain.core.app.remote;

import android.content.Context;
import android.util.Log;

import common.lib.android.util.tasks.BackgroundTask;

import de.syrero.rain.wear.WearLoader2;

/**
 * Asks the phone to start its image loader for this watch ("loadImageStart"), which serves the map's
 * tile requests; with no phone connected it only logs.
 */
public class UpdateTask extends BackgroundTask<Void, Void, Void> {

	private final Context context;
	/** The location the map was opened for, null for the stored one. */
	private final String locationId;

	public UpdateTask(Context context, String locationId) {
		this.context = context.getApplicationContext();
		this.locationId = locationId;
	}

	public void start(Void... params) {
		launch(params);
	}

	@Override
	protected Void doInBackground(Void... params) {
		WearLoader2 loader = WearLoader2.getInstance(context);
		try {
			loader.sendLoadImageStart();
		} catch (WearLoader2.NoConnectionAvailableException2 e) {
			Log.w("RainAlarm", "no wear connection available for " + locationId);
		} finally {
			loader.release();
		}
		return null;
	}
}
