/*
 * Runs one weather refresh for a saved location and decides whether to raise a rain alarm.
 * updateWeatherState is the entry point. It first checks scheduled enable/disable times and the
 * alarm mode. It then fetches a new result through stateSource (this object, so fetchResult),
 * loads the values the previous run saved via getPrevious, refreshes the widget views and may call
 * checkAlarms. checkAlarms walks the location's stored alarm entries, builds an AlarmService
 * intent for the first entry that fires outside its rest period, and saves per-entry last values
 * in AlarmDatabase. updateWeatherState is synchronized, so two runs on one object do not
 * interleave the read of the previous values and the write of the new ones.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.CloudRegistration;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.Utils;

import java.io.IOException;
import java.util.Calendar;

public class AlarmDataUpdater extends AlarmBase implements AlarmCallback {
    /**
     * Thread whose interrupt flag fetchResult checks before and after the network fetch; an
     * interrupted worker makes it return null.
     */
    public Thread worker;

    /**
     * When true, updateWeatherState still fetches and stores data while AlarmState reports mode 0.
     */
    public boolean forceUpdate = false;

    /**
     * Set under lock once updateWidgetViews has pushed new values to the widgets.
     */
    public boolean updated = false;

    /**
     * These fields hold only what was last passed to update(), stored as given without checks.
     */
    public int notifyMode = -5;
    public int stateValue = 0;
    public float proximity = 0;
    public float area = 0;
    public int strength = 0;
    public float proximityBefore = 0;
    public float areaBefore = 0;

    /**
     * Set by cancel; updateWeatherState passes true when the fetch is interrupted.
     */
    public boolean stopped = false;

    public AlarmDataUpdater(Context context, String locationId, Thread worker, boolean forceUpdate) {
        super(context, locationId, LocationUtil.getDisplayRadius(context, locationId));

        // Makes the stateSource calls in updateWeatherState resolve to this object, so getResult
        // goes through fetchResult and getPrevious reads widgetPrefs.
        setStateSource(this);

        this.worker = worker;

        this.forceUpdate = forceUpdate;
    }

    @Override
    public AlarmResult getPrevious() {

        // Reads the keys updateWeatherState writes at the end of each run; a location that has
        // never run yields zeros everywhere.
        int state = widgetPrefs.getInt("state", 0);
        int strength = widgetPrefs.getInt("strength", 0);
        float proximity = widgetPrefs.getFloat("proximityNew", 0);
        float area = widgetPrefs.getFloat("areaNew", 0);
        long time = widgetPrefs.getLong("time", 0);

        return new AlarmResult(state, strength, proximity, area, time);
    }

    @Override
    public void cancel(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void update(int notifyMode, float proximity, int stateValue, float area, float proximityBefore, int strength, float areaBefore) {
        this.notifyMode = notifyMode;
        this.stateValue = stateValue;
        this.proximity = proximity;
        this.area = area;
        this.strength = strength;
        this.proximityBefore = proximityBefore;
        this.areaBefore = areaBefore;
    }

    @Override
    public boolean isRunning() {
        return stopped;
    }

    @Override
    public AlarmResult getResult() throws InterruptedException {
        // The empty result is kept when the location is invalid or the fetch fails; fetchResult
        // returns null only on interrupt.
        AlarmResult result = new AlarmResult();

        return fetchResult(this.widgetPrefs, result);
    }

    @Override
    public synchronized boolean updateWeatherState() {
        final SharedPreferences prefs = LocationHelper.getPreferences(context, locationId);

        final long time = System.currentTimeMillis();
        // Long.MAX_VALUE as default means an unset time is never in the past.
        final long alarmsEnabledTime = prefs.getLong("alarmsEnabledTime", Long.MAX_VALUE);
        final long alarmsDisabledTime = prefs.getLong("alarmsDisabledTime", Long.MAX_VALUE);

        // Once a scheduled enable or disable time has passed, AlarmState.update recalculates the
        // mode and this run ends without fetching; true reports a normal finish.
        if ((alarmsEnabledTime < time) || (alarmsDisabledTime < time)) {
            AlarmState.update(context, locationId, "DataUpdaterBackground.endisabledTime");
            return true;
        }

        // Mode 0 with no forced update means nothing needs fetching, still reported as success.
        if ((AlarmState.getMode(context, locationId) == 0) && !forceUpdate) {
            return true;
        }

        StartupHelper.checkAppVersion(context);

        StartupHelper.startWhenNeeded(context);

        ConnectivityUtil connectedHelper = ConnectivityUtil.getInstance(context);

        // Stays -1 if anything throws before a result is read, which makes the method return
        // false.
        int state = -1;

        try {

            int strength = 0;
            float proximity = 0;
            float area = 0;

            int strengthBefore = 0;
            float proximityBefore = 0;
            float areaBefore = 0;


            int intervalMinutes;

            AlarmResult updatedResult = new AlarmResult();

            // Fetches only when the connection is allowed (unrestricted, or permitted by
            // ConnectivityUtil) and the privacy policy was accepted; otherwise the empty default
            // result is used and still saved below.
            if ((!Utils.isConnectionRestricted(context) || connectedHelper.isConnectionAllowed(context))
                    && defaultPrefs.getBoolean("privacyPolicy", false)) {
                updatedResult = stateSource.getResult();

                // getResult returns null after an interrupt that fetchResult already handled; fall
                // back to an empty result so the reads below still work.
                if (updatedResult == null)
                    updatedResult = new AlarmResult();
            }

            state = updatedResult.getState();
            strength = updatedResult.getStrength();
            proximity = updatedResult.getProximity();
            area = updatedResult.getArea();

            AlarmResult savedResult = stateSource.getPrevious();

            int stateBefore = savedResult.getState();
            strengthBefore = savedResult.getStrength();
            proximityBefore = savedResult.getProximity();
            areaBefore = savedResult.getArea();
            final long timeBefore = savedResult.getTime();

            // Used for the staleness window below; checkAlarms uses getIntervalMinutes for each
            // entry's rest period as well.
            intervalMinutes = stateSource.getIntervalMinutes();

            // the previous values are too old to compare against
            if (time - timeBefore > intervalMinutes * 120000L && !isAlarmSent()) {
                // intervalMinutes * 120000 ms is twice the interval, e.g. 15 minutes gives
                // 1,800,000 ms (30 minutes); when the last run sent an alarm, the old values are
                // kept even past that window.
                strengthBefore = 0;
                proximityBefore = 0;
                areaBefore = 0;
            }

            // Widgets get both the new values and the previous ones, which may have just been
            // zeroed.
            updateWidgetViews(state, strength, proximity, area, strengthBefore, proximityBefore, areaBefore);

            boolean alarmSent = false;

            // Alarms are checked only when shouldAlarm allows it, the previous run is more than 4
            // minutes (240000 ms) old, and the fetch gave state 0; any other state skips them.
            if (shouldAlarm() && time - timeBefore > 240000L && state == 0) {
                alarmSent = checkAlarms(strength, proximity, area, proximityBefore);
            }

            // Everything is written back, including the server message and state of an empty
            // result, so the next run's getPrevious compares against this one.
            SharedPreferences.Editor editor = this.widgetPrefs.edit();
            editor.putString("serverMessage", updatedResult.getServerMessage());
            editor.putInt("state", state);
            editor.putFloat("stateRadius", stateRadius);
            editor.putInt("stateBefore", stateBefore);
            editor.putInt("strengthBefore", strengthBefore);
            editor.putInt("strength", strength);
            editor.putFloat("proximityBeforeNew", proximityBefore);
            editor.putFloat("proximityNew", proximity);
            editor.putFloat("areaBeforeNew", areaBefore);
            editor.putFloat("areaNew", area);
            editor.putLong("time", time);
            if (alarmSent) {
                // Equal "time" and "time_lastAlarm" is what isAlarmSent and shouldAlarm test to
                // tell that a run raised an alarm.
                editor.putLong("time_lastAlarm", time);
            }
            editor.putLong("timeBefore", timeBefore);
            editor.apply();
        } catch (InterruptedException e) {
            // Interrupt: cancel the state source and report failure.
            stateSource.cancel(true);
            return false;
        } catch (Throwable e) {
            // Other errors are only logged; the return value then depends on whether state was
            // already assigned.
            Log.w("RainAlarm", e);
        } finally {
            // Runs whether the try block completes, returns or throws.
            removeStaleWidgets();
        }
        // True when a result state other than -1 was obtained.
        return state != -1;
    }

    @Override
    public void updateWidgetViews(int state, int strength, float proximity, float area, int strengthBefore, float proximityBefore, float areaBefore) {
        // Holding lock makes the view update and the updated flag change together.
        synchronized (lock) {
            super.updateWidgetViews(state, strength, proximity, area, strengthBefore, proximityBefore, areaBefore);
            updated = true;
        }
    }

    // Checks the alarms of this location and starts the alarm service for the first one that fires.
    public final boolean checkAlarms(int strength, float proximity, float area, float proximityBefore) {
        final long alarmsEnabledTime = widgetPrefs.getLong("alarmsEnabledTime", Long.MAX_VALUE);
        final long alarmsDisabledTime = widgetPrefs.getLong("alarmsDisabledTime", Long.MAX_VALUE);
        long time = System.currentTimeMillis();
        // Alarms are allowed when the "alarm" preference is on and the scheduled enable time has
        // not yet passed, or when the scheduled disable time has passed; with both times unset
        // only the preference counts.
        boolean alarm = (widgetPrefs.getBoolean("alarm", true) && alarmsEnabledTime >= time) || alarmsDisabledTime < time;

        boolean alarmSend = false;

        Intent intent = null;
        // Collects a record for every entry that produced output, including ones held back by
        // their rest period; saved to widgetPrefs at the end.
        StringBuilder lastAlarm = new StringBuilder();

        AlarmDatabase database = new AlarmDatabase(context, locationId);
        AlarmDatabase.Alarm[] alarms = database.getAlarms();

        Calendar now = Calendar.getInstance();

        // Minutes since midnight, e.g. 14:30 gives 870; compared against entry.start and
        // entry.end.
        int nowInt = now.get(Calendar.HOUR_OF_DAY) * 60
                + now.get(Calendar.MINUTE);

        // Stops at the first entry that actually sends; later entries are neither evaluated nor
        // saved in that run.
        for (int i = 0; i < alarms.length && !alarmSend; i++) {
            AlarmDatabase.Alarm entry = alarms[i];

            // true once the minimum interval since this alarm's last run has passed
            boolean restDc = false;
            int alarmStrength = strength;
            float alarmArea = area;
            boolean send = false;

            try {
                String name = entry.name;
                int pattern = entry.vibrationPattern;
                String sound = ResourceUris.getSoundUri(context, entry.soundUri);

                long lastTime = entry.lastAlarmTime;

                restDc = true;
                // With the dynamic interval on, an entry rests until its interval minus 5 minutes
                // has passed since its last alarm, e.g. 15 minutes gives 900000 - 300000 = 600000
                // ms, so an alarm 8 minutes ago keeps restDc false; with it off, restDc stays
                // true.
                if (widgetPrefs.getBoolean("intervalDynamicNew", true)) {
                    if (lastTime > 0
                            && time - lastTime < getIntervalMinutes() * 60000L
                                    - 300000L)
                        restDc = false;
                }

                float prevProximity = proximityBefore;
                if (widgetPrefs.getBoolean("intervalDynamicNew", true)) {
                    // entry.lastProximity is stored as 100 - proximity, so this recovers the
                    // proximity at the entry's last save, e.g. stored 30 gives 70; proximity must
                    // rise above it by more than 0.0001 to fire.
                    prevProximity = 100 - entry.lastProximity;
                }

                int notificationPriority;

                if ((proximity > prevProximity + 0.0001F) && alarm) {
                    // Disabled entries, and entries with no vibration, no sound and no
                    // notification type 1 to 3, produce nothing.
                    if (!entry.enabled
                            || ((pattern == -1)
                                    && (sound == null)
                                    && (entry.notificationType != 1)
                                    && (entry.notificationType != 2)
                                    && (entry.notificationType != 3)
                                    )
                            ) {
                        // no action at all
                    } else {
                        // Equal start and end mean no time window; start < end covers [start,
                        // end), while start > end wraps midnight, e.g. start 1320 and end 360 skip
                        // at 870 but fire at 1380 or 120.
                        int startTime = entry.start;
                        int endTime = entry.end;
                        // skip when the current time is outside the alarm's active window
                        if (!(startTime != endTime && ((startTime < endTime
                                        && (startTime > nowInt || nowInt >= endTime))
                                || (startTime > endTime
                                        && startTime > nowInt && nowInt >= endTime)))) {

                            int calDay = now.get(Calendar.DAY_OF_WEEK);
                            // Only days listed in entry.days pass.
                            if (DayOfWeek.contains(DayOfWeek.parseDays(entry.days), calDay)) {

                                float percent = 100 - proximity;
                                // Turns proximity into a distance within stateRadius, e.g.
                                // stateRadius 50 and proximity 80 give percent 20 and a distance
                                // of 10, which must not exceed entry.radius.
                                float nearestDistance = stateRadius * percent
                                        / 100;

                                if (nearestDistance <= entry.radius) {
                                    // percent 0 means the nearest distance is zero, which entries
                                    // with skipZeroDistance ignore.
                                    if (!(percent == 0 && entry.skipZeroDistance)) {
                                        // -1 disables the strength or area threshold.
                                        if (((entry.intensityFrom == -1) || (entry.intensityFrom <= strength))
                                            && (entry.areaFrom == -1 || entry.areaFrom <= area)) {

                                            final Intent alarmIntent = new Intent("alarm_" + locationId, null, context,
                                                    AlarmService.class);

                                            alarmIntent.putExtra("locationId", locationId);
                                            alarmIntent.putExtra("when", time);
                                            alarmIntent.putExtra("alarmId", entry.id);

                                            if (locationId != null) {
                                                // Prefixes the location's display name so the texts
                                                // say which location fired.
                                                name = LocationHelper.getName(context, locationId)
                                                        + " " + name;
                                            }

                                            String vt = null;
                                            String formattedText = null;
                                            String distanceText = null;
                                            String strengthText = null;
                                            String textPrecipitation = null;
                                            String notificationTicker = null;
                                            String notificationTitle = null;

                                            // Texts are built only when a notification or the
                                            // text-to-speech sound needs them; otherwise they stay
                                            // null.
                                            if ((entry.notificationType == 1)
                                                    || (entry.notificationType == 2)
                                                    || (entry.notificationType == 3)
                                                    || (sound != null && AlarmFragment.ttsUri
                                                    .equals(sound))) {
                                                // Clamped to at least 1 for the texts; the save in
                                                // the error path stores these clamped copies, while
                                                // the normal save stores the raw strength and area.
                                                if (alarmStrength < 1)
                                                    alarmStrength = 1;

                                                if (alarmArea < 1) {
                                                    alarmArea = 1;
                                                }

                                                final float converted = Utils.convertDistance(context,
                                                        nearestDistance);
                                                formattedText = AppConstants.oneDecimalFormat
                                                        .format(converted);
                                                // A distance that rounds to zero is shown as "0" and
                                                // nearestDistance is set to 0, so the zero-distance
                                                // string resources are picked below.
                                                if (formattedText.equals("0.0")
                                                        || formattedText.equals("-0.0")
                                                        || formattedText.equals("0")
                                                        || formattedText.equals("-0")) {
                                                    formattedText = "0";
                                                    nearestDistance = 0;
                                                }
                                                vt = Utils.getDistanceUnit(context);
                                                distanceText = Utils
                                                        .formatDistance(
                                                                context,
                                                                formattedText
                                                        );
                                                strengthText = Utils.getStrengthText(
                                                        context, alarmStrength
                                                );
                                                textPrecipitation = Utils.getAreaText(
                                                        context, alarmArea
                                                );
                                                notificationTicker = Utils.getStrengthSpeech(context,
                                                        alarmStrength);
                                                notificationTitle = Utils.getAreaSpeech(context,
                                                        alarmArea);
                                            }

                                            alarmIntent.putExtra("vibration", pattern > 0);
                                            // 1 + ceil(proximity / 33.333332), e.g. proximity 0
                                            // gives 1 and 50 gives 3.
                                            alarmIntent.putExtra("vibFactor", 1 + (int) Math.ceil(proximity / 33.333332F));
                                            alarmIntent.putExtra("vibPattern", pattern);

                                            // Type 3 is the only repeating notification.
                                            if (entry.notificationType == 3) {
                                                alarmIntent.putExtra("repeating", true);
                                            }

                                            if (pattern > 0) {
                                                lastAlarm.append("vibration,");
                                                send = true;
                                            }

                                            if (sound != null) {
                                                lastAlarm.append("sound,");
                                                alarmIntent.putExtra("soundUri", sound);
                                                // Speech text is built only for the text-to-speech
                                                // sound; the texts it uses were filled above because
                                                // that sound also enters the text block.
                                                if (AlarmFragment.ttsUri.equals(sound)) {
                                                    int textRessource = StringRes.alarm_speechText;
                                                    if (nearestDistance == 0)
                                                        textRessource = StringRes.alarm_speechTextZero;
                                                    String format = context
                                                            .getText(textRessource)
                                                            .toString();
                                                    String message = String
                                                            .format(format,
                                                                    formattedText, distanceText,
                                                                    notificationTicker,
                                                                    notificationTitle, name,
                                                                    context.getString(StringRes.app_name));
                                                    alarmIntent.putExtra("speechText", message);
                                                }
                                                send = true;
                                            }

                                            if ((entry.notificationType == 1)
                                                    || (entry.notificationType == 2)
                                                    || (entry.notificationType == 3)) {

                                                lastAlarm.append("noti,");

                                                int resId = StringRes.alarm_notificationValueTicker;

                                                if (nearestDistance == 0) {
                                                    resId = StringRes.alarm_notificationValueTickerZero;
                                                }

                                                String format = context.getText(resId).toString();
                                                String notificationText = String
                                                        .format(format, formattedText,
                                                                vt, strengthText,
                                                                textPrecipitation, name);
                                                alarmIntent.putExtra("notiTicker", notificationText);

                                                String body = context
                                                        .getText(
                                                                StringRes.alarm_notificationValueText2)
                                                        .toString();
                                                notificationText = String.format(body,
                                                        strengthText, textPrecipitation);
                                                alarmIntent.putExtra("notiText", notificationText);

                                                resId = StringRes.alarm_notificationValueTitle2;

                                                if (nearestDistance == 0) {
                                                    resId = StringRes.alarm_notificationValueTitle2Zero;
                                                }

                                                format = context.getText(resId).toString();
                                                notificationText = String.format(format, name,
                                                        formattedText, vt);
                                                alarmIntent.putExtra("notiTitle", notificationText);

                                                alarmIntent.putExtra("notiColor", entry.notificationColor);

                                                // Type 1 gets priority 0; types 2 and 3 get 2.
                                                notificationPriority = 0;

                                                if (entry.notificationType != 1)
                                                    notificationPriority = 2;

                                                alarmIntent.putExtra("notiPriority", notificationPriority);
                                                send = true;
                                            }

                                            if (send) {
                                                // The intent is kept as a candidate even while the
                                                // entry rests, but only restDc makes it count as
                                                // sent; a later entry that sends replaces it.
                                                alarmSend = restDc;
                                                lastAlarm.append("name=");
                                                lastAlarm.append(name);
                                                lastAlarm.append(",");
                                                lastAlarm.append(time);
                                                lastAlarm.append(";");
                                                intent = alarmIntent;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // On failure an entry outside its rest period still saves its last values, then
                // the error propagates out of checkAlarms.
                if (restDc) {
                    entry.lastProximity = 100 - proximity;
                    entry.lastStrength = alarmStrength;
                    entry.lastArea = alarmArea;
                    if (alarmSend) {
                        entry.lastAlarmTime = time;
                    }
                    database.save(entry, true);
                }
                throw e;
            }

            // Only entries outside their rest period store new last values, so a resting entry
            // keeps comparing against its last saved proximity.
            if (restDc) {
                entry.lastProximity = 100 - proximity;
                entry.lastStrength = strength;
                entry.lastArea = area;
                if (alarmSend) {
                    entry.lastAlarmTime = time;
                }
                database.save(entry, true);
            }
        }

        if (alarmSend && intent != null) {
            // Any running alarm for this location is stopped before the new one starts.
            AlarmService.stop(context, locationId);
            AlarmService.start(context, intent);
        }

        // Rotates the history: the current lastAlarm and lastAlarmValues move to the Before keys.
        if (lastAlarm.length() > 0) {
            SharedPreferences.Editor editor = widgetPrefs.edit();
            editor.putString("lastAlarmBefore", widgetPrefs.getString("lastAlarm", ""));
            editor.putString("lastAlarmBeforeValues", widgetPrefs.getString("lastAlarmValues", ""));
            editor.putString("lastAlarm", lastAlarm.toString());
            editor.putString("lastAlarmValues", strength + "," + proximity + "," + area);
            editor.apply();
        }
        return alarmSend;
    }

    public final AlarmResult fetchResult(SharedPreferences prefs, AlarmResult result) throws InterruptedException {
        // Sector bounds from the given preferences go to WeatherClient along with stateRadius.
        int sectorFrom = prefs.getInt("sectorFrom", 0);
        int sectorTo = prefs.getInt("sectorTo", 0);

        double[] location = LocationHelper.getLastLocation(context, locationId);

        // isInterrupted does not clear the flag, so the later check sees it too; null tells the
        // caller the run was cancelled.
        if (worker.isInterrupted()) {
            Cancellation.onInterrupted();
            return null;
        }

        if (!LocationHelper.isValidLocation(location)) {
            // -3 marks an invalid last location; no request is made.
            result.setState(-3);
        } else {
            AlarmResult updatedResult = null;
            try {
                updatedResult = WeatherClient.getResult(context, location[0], location[1],
                        stateRadius, sectorFrom, sectorTo);
            } catch (IOException e) {
                // A network failure is logged and the passed-in result is returned unchanged.
                Log.w("RainAlarm", "ioe " + e.getMessage());
            }

            if (worker.isInterrupted()) {
                Cancellation.onInterrupted();
                return null;
            }

            // Only a non-null reply replaces the result and marks data as received.
            if (updatedResult != null) {
                result = updatedResult;
                Utils.markDataReceived(context);
            }
        }

        return result;
    }

    /**
     * True when the alarm mode is 1 and the stored run time equals time_lastAlarm, which
     * updateWeatherState writes only when that run sent an alarm; -1 stands for a missing value.
     */
    public boolean isAlarmSent() {
        SharedPreferences prefs = LocationHelper.getPreferences(context, locationId);
        long currentTime = prefs.getLong("time", -1);
        long lastAlarmTime = prefs.getLong("time_lastAlarm", -1);
        return (AlarmState.getMode(context, locationId) == 1) && currentTime != -1
                && currentTime == lastAlarmTime;
    }

    /**
     * Local alarms run only in mode 1, when the last run did not already send one, and when the
     * location is not fully registered for GCM push; a failed status, a pending recheck or
     * auto-disable count as not registered.
     */
    public boolean shouldAlarm() {
        SharedPreferences prefs = LocationHelper.getPreferences(context, locationId);
        long currentTime = prefs.getLong("time", -1);
        long lastAlarmTime = prefs.getLong("time_lastAlarm", -1);
        int warningState = AlarmState.getMode(context, locationId);

        String registrationId = CloudRegistration.getInstance(context).getRegistrationId();
        int status = prefs.getInt("gcm_registration_status", -1);
        final boolean gcmRegistered = GcmRegistry.isRegistered(context, locationId, registrationId) && !GcmStatus.isFailed(status)
                && !prefs.getBoolean("gcm_registration_recheck_pending", false)
                && !prefs.getBoolean("gcm_registration_auto_disabled", false);

        return (warningState == 1) && (currentTime == -1 || currentTime != lastAlarmTime)
                && !gcmRegistered;
    }

}
