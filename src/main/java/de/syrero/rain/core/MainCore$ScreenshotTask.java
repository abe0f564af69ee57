package de.syrero.rain.core;

import android.util.FloatMath;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.util.Util;

	/**
	 * Posts a sample notification built from fixed values rather than live data.
	 */
	class MainCore$ScreenshotTask extends ParallelAsyncTask<Void, Void, Void> {

	  final MainCore core;

	  private MainCore$ScreenshotTask(MainCore core) {
	    this.core = core;
	  }

	  @Override
	  protected Void doInBackground(Void... params) {
	    Util.prepareCatcher(core.main);

	    // The fixed value 30.0 is formatted with the user's unit preferences, so the sample shows
	    // their chosen unit.
	    String title2 = String.format(core.main.getText(R.string.alarm_notificationValueTitle2).toString(),
	                                  core.main.getString(R.string.alarm_close),
	                                  RainAConstants.FLOAT_FORMAT.format(Util.getValue(core.preferences, 30.0f)),
	                                  Util.getUnit(core.main, core.preferences));
	    // Ticker and text reuse the same 50 and 45 percentages, so all parts of the sample agree.
	    String ticker = String.format(core.main.getText(R.string.alarm_notificationValueTicker).toString(),
	                                  RainAConstants.FLOAT_FORMAT.format(Util.getValue(core.preferences, 30.0f)),
	                                  Util.getUnit(core.main, core.preferences),
	                                  RainAConstants.PERCENTAGE_FORMAT.format(50L),
	                                  RainAConstants.PERCENTAGE_FORMAT.format(45L),
	                                  core.main.getString(R.string.alarm_close));
	    String localType = String.format(core.main.getText(R.string.alarm_notificationValueText2).toString(),
	                                     RainAConstants.PERCENTAGE_FORMAT.format(50L),
	                                     RainAConstants.PERCENTAGE_FORMAT.format(45L));

	    // FloatMath.ceil(2.8f) gives 3.0, which the cast turns into 3.
	    AlarmService.sendNotification(core.main, core.widgetId, -2,
	                                  System.currentTimeMillis(), title2, localType,
	                                  ticker, 0xFF007F7F, true, (int) FloatMath.ceil(2.8f), 3, null);

	    return null;
	  }

	  /**
	   * Nothing follows the post; the notification is the only result.
	   */
	  @Override
	  protected void onPostExecute(Void result) {

	  }

	  @Override
	  protected void onPreExecute() {
	    super.onPreExecute();
	  }
	}
