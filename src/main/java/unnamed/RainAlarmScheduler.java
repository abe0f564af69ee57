/*
 * Reads the current and previous weather results for one location, updates its widgets and fires
 * the location's stored rain alarms when they match. updateWeatherState gets the current result
 * through stateSource, or uses an empty one when the checks or the fetch fail. It passes the
 * current and previous values to updateWidgetViews and calls scheduleAlarms only for a fresh
 * result whose state is 0. It then writes every value to widgetPrefs. scheduleAlarms filters the
 * alarms from AlarmDatabase by switch, time window, weekday, distance, intensity and area, starts
 * AlarmService for a hit and saves each alarm's last-seen values. The inherited context,
 * locationId, widgetPrefs, defaultPrefs and stateRadius are shared by all methods.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.util.AlarmDatabase;
import de.syrero.rain.core.util.Utils;

import java.util.Calendar;

public class RainAlarmScheduler extends AlarmBase implements AlarmCallback {

    /**
     * result is what getResult returns, and its time is passed to scheduleAlarms; fallbackResult
     * is what getPrevious returns as the previous state.
     */
    public AlarmResult result;
    public AlarmResult fallbackResult;

    public RainAlarmScheduler(Context context, String locationId, float radius, AlarmResult result, AlarmResult fallbackResult) {
        super(context, locationId, radius);
        // Passes itself to setStateSource, so the stateSource calls in updateWeatherState can
        // reach this class's getResult, getPrevious and cancel.
        setStateSource(this);
        this.result = result;
        this.fallbackResult = fallbackResult;
    }

    @Override
    public AlarmResult getPrevious() {
        return fallbackResult;
    }

    /**
     * Does nothing, so the cancel(true) in updateWeatherState after an interruption has no effect
     * when stateSource is this object.
     */
    @Override
    public void cancel(boolean isFatal) {
    }

    @Override
    public void update(int state, float proximity, int strength, float area, float proximityBefore, int strengthBefore, float areaBefore) {
    }

    @Override
    public int getIntervalMinutes() {
        // Status 1 uses the adjusted calculateInterval; any other status uses the raw setting
        // times five, so the default 6 gives 30 minutes.
        if (AlarmState.getStatus(context, locationId) == 1) {
            return calculateInterval();
        } else {
            return widgetPrefs.getInt("interval", 6) * 5;
        }
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public AlarmResult getResult() throws InterruptedException {
        // Each call refreshes the widgets before handing back the stored result.
        Utils.refreshWidgets(context);

        return result;
    }

    @Override
    public synchronized boolean updateWeatherState() {
        // Status 0 counts as disabled: the method returns true at once, before widgets,
        // preferences or removeStaleWidgets are touched.
        boolean isEnabled = AlarmState.getStatus(context, locationId) != 0;
        if (!isEnabled) {
            return true;
        }

        StartupHelper.checkAppVersion(context);
        StartupHelper.startWhenNeeded(context);

        // These -1 sentinels remain if an exception hits before the result is read, which makes
        // the final return false.
        int proximity = -1;
        int strength = -1;
        float area = -1;
        float proximityScaled = -1;
        int stateBefore = -1;
        int strengthBefore = -1;
        float proximityBefore = -1.0f;
        float areaBefore = -1.0f;
        long timeBefore = -1;

        ConnectivityUtil util = ConnectivityUtil.getInstance(context);
        try {
            AlarmResult emptyResult = new AlarmResult();
            // Left unassigned on purpose: the condition below calls stateSource.getResult() only
            // after the permission, connectivity and privacy-policy checks pass, through
            // short-circuit evaluation.
            AlarmResult result;

            // an empty result is used whenever no result is fetched from the host
            if (!(Utils.hasLocationPermission(context) && !util.isRestricted(context)) || !defaultPrefs.getBoolean("privacyPolicy", false) || (result = stateSource.getResult()) == null) {
                result = emptyResult;
            }

            // proximity holds the state code, while proximityScaled holds the proximity value that
            // scheduleAlarms turns into a distance.
            proximity = result.getState();
            strength = result.getStrength();
            proximityScaled = result.getProximity();
            area = result.getArea();

            long date = System.currentTimeMillis();

            // The previous values go to updateWidgetViews along with the new ones and are saved
            // under the Before keys.
            AlarmResult fallbackResult = stateSource.getPrevious();

            stateBefore = fallbackResult.getState();
            strengthBefore = fallbackResult.getStrength();
            proximityBefore = fallbackResult.getProximity();
            areaBefore = fallbackResult.getArea();
            timeBefore = fallbackResult.getTime();

            updateWidgetViews(proximity, strength, proximityScaled, area, strengthBefore, proximityBefore, areaBefore);

            boolean news = false;

            // Alarms are checked only for a non-stale result with state 0. targetTime comes from
            // the result field, not from the local result.
            if (!result.isStale() && proximity == 0) {
                news = scheduleAlarms(strength, proximityScaled, area, this.result.getTime());
            }

            SharedPreferences.Editor editor = widgetPrefs.edit();

            editor.putString("serverMessage", result.getMessage());

            editor.putInt("state", proximity);
            editor.putFloat("stateRadius", stateRadius);
            editor.putInt("stateBefore", stateBefore);
            editor.putInt("strengthBefore", strengthBefore);
            editor.putInt("strength", strength);
            editor.putFloat("proximityBeforeNew", proximityBefore);
            editor.putFloat("proximityNew", proximityScaled);
            editor.putFloat("areaBeforeNew", areaBefore);
            editor.putFloat("areaNew", area);
            // time marks this run; time_lastAlarm moves only when scheduleAlarms reports a started
            // alarm.
            editor.putLong("time", date);

            if (news) {
                editor.putLong("time_lastAlarm", date);
            }

            editor.putLong("timeBefore", timeBefore);

            // apply() updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            editor.apply();
        } catch (InterruptedException e) {
            // An interruption returns false and skips the preference write. Any other Throwable is
            // only logged, and the method falls through to the return below.
            stateSource.cancel(true);
            return false;
        } catch (Throwable t) {
            Log.w("RainAlarm", t);
        } finally {
            // Runs on every path after the enabled check, including an interruption.
            removeStaleWidgets();
        }

        // True unless proximity is still -1.
        return proximity != -1;
    }

    /**
     * <p>
     * Checks the alarms of the location and starts the first one that applies.
     * </p>
     *
     * @param strength   Strength.
     * @param proximity  Proximity.
     * @param area       Area.
     * @param targetTime Target time (not used).
     * @return Whether an alarm was started.
     */
    public final boolean scheduleAlarms(int strength, float proximity, float area, long targetTime) {
        boolean news = false;

        long enableTime = widgetPrefs.getLong("alarmsEnabledTime", Long.MAX_VALUE);
        long disableTime = widgetPrefs.getLong("alarmsDisabledTime", Long.MAX_VALUE);
        long currentTime = System.currentTimeMillis();

        // By precedence this is (alarm && enableTime >= now) || disableTime < now. With both times
        // at their Long.MAX_VALUE defaults, it reduces to the alarm flag, which defaults to true.
        boolean on = widgetPrefs.getBoolean("alarm", true) && enableTime >= currentTime || disableTime < currentTime;

        String s = "";

        AlarmDatabase dbAlarms = new AlarmDatabase(context, locationId);
        AlarmDatabase.Alarm[] alarms = dbAlarms.getAlarms();

        Calendar now = Calendar.getInstance();
        // Minute of the day, for example 14:30 gives 14 * 60 + 30 = 870. It is compared with
        // alarm.start and alarm.end.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        String[] plays = new String[alarms.length];
        Intent intent = null;
        // The loop ends after the first alarm that sets news. An alarm that matches while still
        // inside its dynamic interval leaves news false, so the loop continues.
        for (int i = 0; i < alarms.length && !news; i++) {
            AlarmDatabase.Alarm alarm = alarms[i];

            int alarmId = alarm.id;

            boolean updateAlarm = false;
            try {
                long lastAlarmTime = alarm.lastAlarmTime;
                long difference = currentTime - lastAlarmTime;
                boolean dyn = widgetPrefs.getBoolean("intervalDynamicNew", true);

                // with a dynamic interval the alarm is only stored again once the interval (less five minutes) has passed
                updateAlarm = !dyn || lastAlarmTime <= 0 || difference >= super.getIntervalMinutes() * 60000L - 300000L;

                String soundUri = ResourceUris.getSoundUri(context, alarm.soundUri);
                int vibrationPattern = alarm.vibrationPattern;
                int type = alarm.notificationType;

                // An alarm is considered only if it is enabled and has at least one output: a
                // vibration pattern other than -1, a resolved sound, or notification type 1, 2 or
                // 3.
                if (on && alarm.enabled && (vibrationPattern != -1 || soundUri != null || type == 1 || type == 2 || type == 3)) {
                    // A same-day window skips minutes outside [start, end): with 480 to 1200, 870
                    // passes. An overnight window (start > end) skips minutes from end up to
                    // start. An equal start and end means no time limit.
                    if (alarm.start != alarm.end && alarm.start < alarm.end && (alarm.start > minute
                            || minute >= alarm.end)) {
                        plays[i] = "startI/endI1";
                    } else if (alarm.start != alarm.end && alarm.start > alarm.end && alarm.start > minute
                            && minute >= alarm.end) {
                        plays[i] = "startI/endI2";
                    } else {
                        int day = now.get(Calendar.DAY_OF_WEEK);

                        // DAY_OF_WEEK gives Calendar's Sunday-based day number, which is checked
                        // against the parsed alarm.days.
                        if (!DayOfWeek.contains(DayOfWeek.parseDays(alarm.days), day)) {
                            plays[i] = "dow";
                        } else {
                            // Distance is (100 - proximity) scaled by stateRadius: proximity 75
                            // with stateRadius 40 gives 25 * 40 / 100 = 10.
                            float d = (100 - proximity) * stateRadius / 100f;

                            // The checks run in order: distance beyond alarm.radius, zero distance
                            // with skipZeroDistance set, strength below intensityFrom, then area
                            // below areaFrom. A value of -1 turns off either of the last two.
                            if (d > alarm.radius) {
                                plays[i] = "distance vs. radius " + d;
                            } else if (100 - proximity == 0 && alarm.skipZeroDistance) {
                                plays[i] = "distance 0";
                            } else if (alarm.intensityFrom != -1 && alarm.intensityFrom > strength) {
                                plays[i] = "strengthFrom " + alarm.intensityFrom;
                            } else if (alarm.areaFrom != -1 && alarm.areaFrom > area) {
                                plays[i] = "areaFrom " + alarm.areaFrom;
                            } else {
                                // The action string carries the locationId.
                                intent = new Intent("alarm_" + this.locationId, null, context, AlarmService.class);

                                intent.putExtra("locationId", locationId);
                                intent.putExtra("when", currentTime);
                                intent.putExtra("alarmId", alarmId);

                                String name = alarm.name;

                                // A non-null locationId puts the location's name in front of the
                                // alarm name.
                                if (locationId != null) {
                                    name = LocationHelper.getName(context, this.locationId) + " " + name;
                                }

                                String dStr = null;
                                String dStr_unit = null;
                                String dStr_withUnit = null;
                                String iStr = null;
                                String iStr_unit = null;
                                String aStr = null;
                                String aStr_unit = null;

                                // The text values are built only for notification types or the TTS
                                // sound; otherwise they stay null.
                                if (type == 1 || type == 2 || type == 3 || (soundUri != null && AlarmFragment.ttsUri.equals(soundUri))) {
                                    // Intensity and area below 1 are raised to 1 before
                                    // formatting, so a strength of 0 is shown as 1.
                                    int intensity = strength;
                                    if (intensity < 1) {
                                        intensity = 1;
                                    }
                                    float area2 = area;
                                    if (area2 < 1) {
                                        area2 = 1;
                                    }
                                    dStr = AppConstants.oneDecimalFormat.format(Utils.formatDistance(context, d));
                                    // A distance that rounds to zero, with either decimal
                                    // separator or sign, becomes "0", and d is set to 0 so the
                                    // zero-distance texts are chosen below.
                                    if (dStr.equals("0.0") || dStr.equals("-0.0") || dStr.equals("0,0") || dStr.equals("-0,0") || dStr.equals("0") || dStr.equals("-0")) {
                                        dStr = "0";
                                        d = 0;
                                    }
                                    dStr_unit = Utils.getUnitLabel(context);
                                    dStr_withUnit = Utils.formatValueWithUnit(context, dStr);

                                    iStr = Utils.formatIntensity(context, intensity);
                                    aStr = Utils.formatArea(context, area2);

                                    iStr_unit = Utils.formatIntensityLabel(context, intensity);
                                    aStr_unit = Utils.formatAreaLabel(context, area2);
                                }

                                intent.putExtra("vibration", vibrationPattern > 0);
                                // The vibration factor grows with proximity: 50 gives ceil(1.5) +
                                // 1 = 3, and 0 gives 1.
                                intent.putExtra("vibFactor", (int) Math.ceil(proximity / 33.333332F) + 1);
                                intent.putExtra("vibPattern", vibrationPattern);
                                if (type == 3) {
                                    intent.putExtra("repeating", true);
                                }

                                // s collects the outputs used plus the name and time, for example
                                // "vibration,sound,name=X,t;". It is written to widgetPrefs after
                                // the loop.
                                boolean useAlarm = false;
                                if (vibrationPattern > 0) {
                                    useAlarm = true;
                                    s += "vibration,";
                                }
                                if (soundUri != null) {
                                    useAlarm = true;
                                    s += "sound,";
                                    intent.putExtra("soundUri", soundUri);
                                    if (AlarmFragment.ttsUri.equals(soundUri)) {
                                        // A zero distance picks the zero-distance speech text. The
                                        // format arguments are the distance, the distance with
                                        // unit, the intensity and area labels, the name and the
                                        // app name.
                                        int id = d == 0 ? StringRes.alarm_speechTextZero : StringRes.alarm_speechText;
                                        intent.putExtra("speechText", String.format(context.getText(id).toString(), dStr, dStr_withUnit, iStr_unit, aStr_unit, name, context.getString(StringRes.app_name)));
                                    }
                                }
                                if (type == 1 || type == 2 || type == 3) {
                                    useAlarm = true;
                                    s += "noti,";

                                    intent.putExtra("notiTicker", String.format(context.getText(d != 0 ? StringRes.alarm_notificationValueTicker : StringRes.alarm_notificationValueTickerZero).toString(), dStr, dStr_unit, iStr, aStr, name));
                                    intent.putExtra("notiText", String.format(context.getText(StringRes.alarm_notificationValueText2).toString(), iStr, aStr));
                                    intent.putExtra("notiTitle", String.format(context.getText(d != 0 ? StringRes.alarm_notificationValueTitle2 : StringRes.alarm_notificationValueTitle2Zero).toString(), name, dStr, dStr_unit));

                                    intent.putExtra("notiColor", alarm.notificationColor);
                                    // Type 1 gets priority 0, and types 2 and 3 get 2. Type 3 also
                                    // sets repeating above.
                                    intent.putExtra("notiPriority", type == 1 ? 0 : 2);
                                }

                                if (useAlarm) {
                                    s += "name=" + name + "," + currentTime + ";";
                                    // The alarm counts as started only when updateAlarm allows it,
                                    // which ties firing to the same dynamic-interval check.
                                    news = updateAlarm;
                                }
                            }
                        }
                    }
                }
            } finally {
                // updateAlarm is computed before the filters, so an alarm skipped by a filter
                // still has its last values saved.
                if (updateAlarm) {
                    alarm.lastProximity = 100 - proximity;
                    alarm.lastStrength = strength;
                    alarm.lastArea = area;

                    // lastAlarmTime is written only for the alarm that ended the loop.
                    if (news) {
                        alarm.lastAlarmTime = currentTime;
                    }
                    dbAlarms.save(alarm, true);
                }
            }
        }

        // Any running service for this location is stopped before the new intent starts.
        if (news && intent != null) {
            AlarmService.stop(context, this.locationId);
            AlarmService.start(context, intent);
        }

        // The previous lastAlarm and lastAlarmValues move to the Before keys, keeping one step of
        // history.
        if (s.length() > 0) {
            SharedPreferences.Editor editor = widgetPrefs.edit();
            editor.putString("lastAlarmBefore", widgetPrefs.getString("lastAlarm", ""));
            editor.putString("lastAlarmBeforeValues", widgetPrefs.getString("lastAlarmValues", ""));
            editor.putString("lastAlarm", s);
            editor.putString("lastAlarmValues", strength + "," + proximity + "," + area);
            editor.apply();
        }

        return news;
    }

    /**
     * The setting times five is mapped: 6 gives 30, then falls to interval * 10 = 60. 12 gives 60,
     * inside (50, 90], so it becomes 90. 20 gives 100 and stays 100.
     */
    public int calculateInterval() {
        int interval = widgetPrefs.getInt("interval", 6);

        int intervalMinutes = interval * 5;

        if (intervalMinutes > 50 && intervalMinutes <= 90) {
            intervalMinutes = 90;
        } else if (intervalMinutes <= 90) {
            intervalMinutes = (int) Math.floor(interval * 10);
        }

        return intervalMinutes;

    }
}
