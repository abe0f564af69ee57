/*
 * Stores the alarms of one location in SharedPreferences. The location's preferences hold the
 * string set "alarms", which lists the alarms that exist. Each listed id has its own file, named
 * after the location's preferences plus "_alarm" and the id. Every read loads those files anew, so
 * an Alarm is a separate object that reaches storage only through save. createAlarm writes the
 * alarm's file before listing its id, and delete unlists the id before clearing the file. addAlarm
 * scans every location's set, so the ids it hands out are unique across locations.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.syrero.rain.core.R;
import unnamed.LocationHelper;

/**
 * The alarms of one location. The location's preferences hold the ids in the string set "alarms";
 * each alarm keeps its settings in its own preferences file, under the keys of the alarm settings
 * screen (preferences_alarm), which edits that file directly.
 */
public class AlarmDatabase {

    /**
     * The field initializers are also the values load falls back to for keys that have not been
     * stored yet.
     */
    public static class Alarm {
        public int id;
        public String name;
        public boolean enabled = true;
        /** Minutes of the day; equal values mean the whole day. */
        public int start;
        public int end;
        public int intensityFrom;
        public float areaFrom = 1;
        public float radius = DEFAULT_RADIUS;
        /** Weekday mask, see DayOfWeek. */
        public int days = 127;
        public int notificationType = 1;
        public int notificationColor = AlarmsDB.DEFAULT_NOTIFICATION_COLOR;
        public String soundUri;
        public int vibrationPattern;
        public boolean skipZeroDistance;
        public int priority;
        public long lastAlarmTime = -1;
        /** 100 - the proximity the alarm saw last: 100 before it saw rain. */
        public float lastProximity = 100;
        public int lastStrength;
        public float lastArea;
    }

    /**
     * The close-by default alarm uses this scaled by 0.4, giving a radius of 30.
     */
    static final float DEFAULT_RADIUS = 75;

    private final Context context;
    private final String locationId;

    public AlarmDatabase(Context context, String locationId) {
        this.context = context;
        this.locationId = locationId;
    }

    /**
     * The name includes the location's preferences name, so the same id under another location
     * names a different file.
     */
    public String getAlarmPrefsName(int id) {
        return LocationHelper.getPreferencesName(context, locationId) + "_alarm" + id;
    }

    private SharedPreferences prefs(int id) {
        return context.getSharedPreferences(getAlarmPrefsName(id), Context.MODE_PRIVATE);
    }

    /**
     * Returns a mutable copy, because the set returned by getStringSet must not be changed in
     * place. Callers edit the copy and write it back through storeIds.
     */
    private Set<String> idSet() {
        return new HashSet<String>(LocationHelper.getPreferences(context, locationId).getStringSet("alarms", Collections.<String>emptySet()));
    }

    private void storeIds(Set<String> ids) {
        // commit writes synchronously, so the new id set is stored before this method returns.
        LocationHelper.getPreferences(context, locationId).edit().putStringSet("alarms", ids).commit();
    }

    /** Ids in priority order, ties by id. */
    public int[] getIds() {
        // The order comes from getAlarms, which loads every alarm file in order to read its
        // priority.
        Alarm[] alarms = getAlarms();
        int[] ids = new int[alarms.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = alarms[i].id;
        }
        return ids;
    }

    public Alarm[] getAlarms() {
        List<Alarm> alarms = new ArrayList<Alarm>();
        for (String id : idSet()) {
            // An id in the set that is not numeric throws NumberFormatException here.
            alarms.add(load(Integer.parseInt(id)));
        }
        // Lower priority sorts first, and ties go by id. For example, (priority 2, id 5), (1, 7)
        // and (1, 3) give the order 3, 7, 5.
        Collections.sort(alarms, (a, b) -> a.priority != b.priority ? Integer.compare(a.priority, b.priority) : Integer.compare(a.id, b.id));
        return alarms.toArray(new Alarm[0]);
    }

    public Alarm getAlarm(int id) {
        // Only listed ids are loaded; a preferences file for an unlisted id is ignored here.
        if (!idSet().contains(Integer.toString(id))) {
            throw new IllegalStateException("no alarm " + id + " for location " + locationId);
        }
        return load(id);
    }

    private Alarm load(int id) {
        SharedPreferences p = prefs(id);
        Alarm a = new Alarm();
        a.id = id;
        a.name = p.getString("name", null);
        a.enabled = p.getBoolean("enabled", a.enabled);
        // Start and end both default to 0, and equal values mean the whole day.
        a.start = p.getInt("start", 0);
        a.end = p.getInt("end", 0);
        a.intensityFrom = p.getInt("intensityFrom", a.intensityFrom);
        a.areaFrom = p.getFloat("areaFrom", a.areaFrom);
        a.radius = p.getFloat("radius", a.radius);
        a.days = p.getInt("weekdays", a.days);
        // The notification and vibration values are stored as strings and parsed back here; a
        // non-numeric string throws NumberFormatException.
        a.notificationType = Integer.parseInt(p.getString("notification", Integer.toString(a.notificationType)));
        a.notificationColor = p.getInt("notificationColor", a.notificationColor);
        a.soundUri = p.getString("sound", null);
        a.vibrationPattern = Integer.parseInt(p.getString("vibration", "0"));
        a.skipZeroDistance = p.getBoolean("zeroDistanceAllowed", false);
        // An alarm with no stored priority takes its id as its priority.
        a.priority = p.getInt("priority", id);
        a.lastAlarmTime = p.getLong("lastAlarmTime", -1);
        a.lastProximity = p.getFloat("lastProximity", a.lastProximity);
        a.lastStrength = p.getInt("lastStrength", 0);
        a.lastArea = p.getFloat("lastArea", 0);
        return a;
    }

    /** Writes the alarm's values; commitNow writes synchronously, otherwise in the background. */
    public void save(Alarm a, boolean commitNow) {
        // start_end is written but never read by load; it is true only when start and end differ,
        // meaning a time window is set.
        SharedPreferences.Editor e = prefs(a.id).edit()
                .putString("name", a.name)
                .putBoolean("enabled", a.enabled)
                .putBoolean("start_end", a.start != a.end)
                .putInt("start", a.start)
                .putInt("end", a.end)
                .putInt("intensityFrom", a.intensityFrom)
                .putFloat("areaFrom", a.areaFrom)
                .putFloat("radius", a.radius)
                .putInt("weekdays", a.days)
                .putString("notification", Integer.toString(a.notificationType))
                .putInt("notificationColor", a.notificationColor)
                .putString("sound", a.soundUri)
                .putString("vibration", Integer.toString(a.vibrationPattern))
                .putBoolean("zeroDistanceAllowed", a.skipZeroDistance)
                .putInt("priority", a.priority)
                .putLong("lastAlarmTime", a.lastAlarmTime)
                .putFloat("lastProximity", a.lastProximity)
                .putInt("lastStrength", a.lastStrength)
                .putFloat("lastArea", a.lastArea);
        if (commitNow) {
            e.commit();
        } else {
            e.apply();
        }
    }

    /** Stores the id set of this location, also when it is still empty. */
    public void save() {
        // Writes the current set back unchanged, which creates the "alarms" key holding an empty
        // set if it was missing.
        storeIds(idSet());
    }

    /**
     * A new alarm with the next id free in every location (the alarm service keys its play and
     * notification by the id alone), placed last.
     */
    public Alarm addAlarm() {
        // Starting at 1 means addAlarm never returns 0. For example, ids {0, 2} in one location
        // and {5} in another give 6.
        int id = 1;
        for (String location : LocationHelper.getLocationIds(context)) {
            for (String s : new AlarmDatabase(context, location).idSet()) {
                id = Math.max(id, Integer.parseInt(s) + 1);
            }
        }
        return createAlarm(id);
    }

    public Alarm createAlarm(int id) {
        Alarm a = new Alarm();
        a.id = id;
        // The priority becomes one above the highest existing priority, or stays 0 when the
        // location has no alarms. For example, priorities 0, 1 and 4 give 5.
        for (Alarm other : getAlarms()) {
            a.priority = Math.max(a.priority, other.priority + 1);
        }
        // The file is written before the id is added to the set, so this path never lists an id
        // whose values are not yet stored.
        save(a, true);
        Set<String> ids = idSet();
        ids.add(Integer.toString(id));
        storeIds(ids);
        return a;
    }

    /** The three starting alarms: a general one, heavy rain (off) and rain close by. */
    public void createDefaults() {
        // Uses the fixed ids 0, 1 and 2. On an empty location, createAlarm gives them priorities
        // 0, 1 and 2.
        Alarm a = createAlarm(0);
        a.name = context.getString(R.string.config_alarm);
        a.areaFrom = 0.5f;
        a.vibrationPattern = AlarmsDB.VIBRATION_SHORTS;
        a.notificationType = 0;
        // createAlarm has already saved the defaults; defaultTimes saves again, which stores the
        // name and other changes made since.
        defaultTimes(a);

        a = createAlarm(1);
        a.name = context.getString(R.string.config_alarm_heavy);
        a.enabled = false;
        a.intensityFrom = 70;
        a.areaFrom = 0.5f;
        a.soundUri = "content://settings/system/ringtone";
        a.vibrationPattern = AlarmsDB.VIBRATION_LONGS;
        defaultTimes(a);

        a = createAlarm(2);
        a.name = context.getString(R.string.config_alarm_close);
        a.areaFrom = 0.5f;
        a.radius = DEFAULT_RADIUS * 0.4f;
        defaultTimes(a);
    }

    private void defaultTimes(Alarm a) {
        // 7:00 to 23:00 as minutes of the day, 420 to 1380; because these differ, save writes
        // start_end as true.
        a.start = 7 * 60;
        a.end = 23 * 60;
        save(a, true);
    }

    public void delete(int id) {
        // The id leaves the set first; clear then empties the alarm's file, and the now-empty file
        // is kept.
        Set<String> ids = idSet();
        ids.remove(Integer.toString(id));
        storeIds(ids);
        prefs(id).edit().clear().commit();
    }

    /** Nothing is held open: every call reads and writes the preferences. */
    public void close() {
    }
}
