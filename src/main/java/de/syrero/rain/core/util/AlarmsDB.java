/*
 * Stores rain alarm rules and map provider bounds in a local SQLite database, and keeps that
 * database in step with the app's preferences across schema versions. The nested helper creates
 * and upgrades the schema. Its upgrade path also rewrites SharedPreferences, sends widget
 * broadcasts and schedules the location service. An instance must be opened with open() before any
 * query or write, and released with close(). Every database access in the class locks on
 * AlarmsDB.class, so separate instances share one lock. fillDb seeds three default alarms and
 * fillDbProviders loads provider rows from a bundled JSON resource; both run at creation, in some
 * upgrade steps, and when open() finds a table missing.
 */
package de.syrero.rain.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.util.Log;

import de.syrero.rain.core.LocationService;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainAConstants;
import unnamed.LocationHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmsDB implements RainAConstants {

    /**
     * Column names of the alarms table. The get and getAll projections list them in a fixed order
     * that copy and copyAll read by index.
     */
    public static final String KEY_ALARMS_ID = "_id";
    public static final String KEY_ALARMS_NAME = "name";
    public static final String KEY_ALARMS_ENABLED = "enabled";
    public static final String KEY_ALARMS_START = "start";
    public static final String KEY_ALARMS_END = "end";
    public static final String KEY_ALARMS_SOUND = "sound";
    public static final String KEY_ALARMS_VIBRATION = "vibration";
    public static final String KEY_ALARMS_WIDGET_ID = "widget_id";
    public static final String KEY_ALARMS_NOTIFICATION = "notification";
    public static final String KEY_ALARMS_STRENGTH_FROM = "strength_from";
    public static final String KEY_ALARMS_STRENGTH_TO = "strength_to";
    public static final String KEY_ALARMS_AREA_FROM = "area_from";
    public static final String KEY_ALARMS_AREA_TO = "area_to";
    public static final String KEY_ALARMS_DISTANCE_FROM_NEW = "distance_from_new";
    public static final String KEY_ALARMS_DISTANCE_TO_NEW = "distance_to_new";
    public static final String KEY_ALARMS_NOTIFICATION_COLOR = "notification_color";
    public static final String KEY_ALARMS_LAST_NOTIFICATION = "last_notification";

    /**
     * Column names of the providers table; name is its primary key, which the upsert in
     * insertOrUpdateProvider relies on.
     */
    public static final String KEY_PROVIDERS_NAME = "name";
    public static final String KEY_PROVIDERS_GROUP = "groupName";
    public static final String KEY_PROVIDERS_PARENT = "parentName";
    public static final String KEY_PROVIDERS_TOP = "top";
    public static final String KEY_PROVIDERS_LEFT = "left";
    public static final String KEY_PROVIDERS_BOTTOM = "bottom";
    public static final String KEY_PROVIDERS_RIGHT = "right";
    public static final String KEY_PROVIDERS_COPYRIGHT = "copyright";

    /**
     * Default notification colour. It is written into every seeded and inserted row and is also
     * the SQL column default, both in the create statement and in the version 22 ALTER TABLE, so
     * newly created and upgraded databases agree.
     */
    public static final int DEFAULT_NOTIFICATION_COLOR = 0xff007f7f;

    private static final String DATABASE_TABLE_ALARMS = "alarms";
    /**
     * Current providers table name. Upgrade step 13 drops a table called providers, which is a
     * different name.
     */
    private static final String DATABASE_TABLE_PROVIDERS = "providers2";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion. Each upgrade step there is keyed to a number no higher than this one.
     */
    private static final int DATABASE_VERSION = 23;
    private static final String DATABASE_NAME = "mrain";

    // Database creation sql statement
    private static final String DATABASE_CREATE_ALARMS =
            "create table " + DATABASE_TABLE_ALARMS + " (" +
                    KEY_ALARMS_ID + " INTEGER primary key AUTOINCREMENT, " +
                    KEY_ALARMS_WIDGET_ID + " INTEGER, " +
                    KEY_ALARMS_NAME + " TEXT not null, " +
                    KEY_ALARMS_ENABLED + " INTEGER not null, " +
                    KEY_ALARMS_START + " TEXT, " +
                    KEY_ALARMS_END + " TEXT, " +
                    "distance_from INTEGER, " +
                    "distance_to INTEGER, " +
                    KEY_ALARMS_STRENGTH_FROM + " INTEGER, " +
                    KEY_ALARMS_STRENGTH_TO + " INTEGER, " +
                    KEY_ALARMS_AREA_FROM + " REAL, " +
                    KEY_ALARMS_AREA_TO + " REAL, " +
                    KEY_ALARMS_SOUND + " TEXT, " +
                    KEY_ALARMS_VIBRATION + " INTEGER, " +
                    KEY_ALARMS_NOTIFICATION + " INTEGER, " +
                    KEY_ALARMS_DISTANCE_FROM_NEW + " REAL, " +
                    KEY_ALARMS_DISTANCE_TO_NEW + " REAL, " +
                    KEY_ALARMS_NOTIFICATION_COLOR + " INTEGER not null DEFAULT " + DEFAULT_NOTIFICATION_COLOR + ", " +
                    KEY_ALARMS_LAST_NOTIFICATION + " INTEGER not null DEFAULT -1 " +
                    ")";

    // Database creation sql statement
    private static final String DATABASE_CREATE_PROVIDERS =
            "create table " + DATABASE_TABLE_PROVIDERS + " (" +
                    KEY_PROVIDERS_NAME + " TEXT primary key not null, " +
                    KEY_PROVIDERS_GROUP + " TEXT not null, " +
                    KEY_PROVIDERS_PARENT + " TEXT, " +
                    KEY_PROVIDERS_TOP + " REAL not null, " +
                    KEY_PROVIDERS_LEFT + " REAL not null, " +
                    KEY_PROVIDERS_BOTTOM + " REAL not null, " +
                    KEY_PROVIDERS_RIGHT + " REAL not null, " +
                    KEY_PROVIDERS_COPYRIGHT + " TEXT not null " +
                    ")";

    /**
     * Each query returns a row only when the named table exists. open() uses them to create and
     * seed a table that is missing, for example the providers table when only the alarms table was
     * ever created.
     */
    private static final String CHECK_PROVIDERS = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + DATABASE_TABLE_PROVIDERS + "'";
    private static final String CHECK_ALARMS = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + DATABASE_TABLE_ALARMS + "'";

    /**
     * Database helper class
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept because onCreate and onUpgrade receive only the database, but must still read
         * string resources, preferences and widget ids.
         */
        private Context context;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Alarms are created and seeded before providers. Passing widgetId -1 gives a fresh
            // database the app-level alarms with fixed ids 1 to 3.
            db.execSQL(DATABASE_CREATE_ALARMS);
            fillDb(context, db, -1);
            db.execSQL(DATABASE_CREATE_PROVIDERS);
            fillDbProviders(context, db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Preferences for id -1. They hold the instances flag and, in step 17, the location
            // values that widget settings are merged into.
            SharedPreferences preferences = Util.getPreferences(context, -1);

            // When true, the per-widget steps below iterate the app's widget ids; otherwise they
            // work on the single id -1.
            boolean instances = preferences.getBoolean("instances", false);

            // Each step runs when the stored version is below its number, or when the target
            // equals it. Steps run in ascending order, so upgrading from version 6 replays every
            // step from 7 to 23 in sequence.
            if (newVersion == 7 || oldVersion < 7) {
                int[] ids;

                if (instances)
                    ids = WidgetUtil.getWidgetIdsApp(context);
                else
                    ids = new int[]{-1};

                // The marker string goes to Util.alternativeBroadcast for each id, with the -1 set
                // standing in when instances is off.
                for (int i = 0; i < ids.length; i++)
                    Util.alternativeBroadcast(context, ids[i], "onUprade7");
            }

            // Version 8 drops and recreates the alarms table with the full current schema and
            // reseeds it, discarding stored alarms. This is why the later ADD COLUMN steps must
            // tolerate columns that already exist.
            if (newVersion == 8 || oldVersion < 8) {
                onUpgrade8(db);
            }

            if (newVersion == 9 || oldVersion < 9) {
                onUpgrade9(db);
            }

            // Turns per-widget instances on, both in preferences and in the local flag. Every
            // later step in this run therefore iterates widget ids, even when step 11 clears the
            // stored preference again.
            if (newVersion == 10 || oldVersion < 10) {
                Editor edit = Util.getPreferences(context, -1).edit();
                edit.putBoolean("instances", true);
                Util.commit(edit);

                int[] ids = WidgetUtil.getWidgetIdsApp(context);

                for (int i = 0; i < ids.length; i++)
                    Util.alternativeBroadcast(context, ids[i], "onUprade10");

                instances = true;
            }

            // Without plus, the stored instances flag goes back to false; the local flag keeps the
            // value set above.
            if (newVersion == 11 || oldVersion < 11)
                if (!Util.isPlus(context)) {
                    Editor edit = Util.getPreferences(context, -1).edit();
                    edit.putBoolean("instances", false);
                    Util.commit(edit);
                }

            // Without plus, the first seeded alarm (id 1) gets its notification flag set to 1.
            if (newVersion == 12 || oldVersion < 12)
                if (!Util.isPlus(context)) {
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_ALARMS_NOTIFICATION, 1);
                    db.update(DATABASE_TABLE_ALARMS, cv, KEY_ALARMS_ID + "=" + 1,
                            null);
                }

            // Clears the loader cache. Then, without plus, the notification flag moves from alarm
            // 1 to alarm 2, and alarm 2 is reset to enabled, no sound, no vibration and a distance
            // upper bound of 40.
            if (newVersion == 13 || oldVersion < 13) {
                CachedLoader.getInstance(context).clearAll();

                if (!Util.isPlus(context)) {
                    Cursor cursor = db.query(DATABASE_TABLE_ALARMS,
                            new String[]{KEY_ALARMS_NOTIFICATION}, KEY_ALARMS_ID + "=1",
                            null, null, null, null);

                    // A missing row 1 leaves the flag false, so alarm 2 then receives notification
                    // 0.
                    boolean notification = false;
                    if (cursor.moveToFirst())
                        notification = cursor.getInt(0) == 1;
                    cursor.close();

                    ContentValues cv = new ContentValues();
                    cv.put(KEY_ALARMS_NOTIFICATION, 0);

                    db.update(DATABASE_TABLE_ALARMS, cv, KEY_ALARMS_ID + "=1", null);

                    int notificationInt;

                    if (notification)
                        notificationInt = 1;
                    else
                        notificationInt = 0;

                    ContentValues cv1 = new ContentValues();
                    cv1.put(KEY_ALARMS_NOTIFICATION, notificationInt);
                    cv1.put(KEY_ALARMS_ENABLED, 1);
                    cv1.putNull(KEY_ALARMS_SOUND);
                    cv1.put(KEY_ALARMS_VIBRATION, 0);
                    cv1.put(KEY_ALARMS_DISTANCE_TO_NEW,
                            40.0f);

                    db.update(DATABASE_TABLE_ALARMS, cv1, KEY_ALARMS_ID
                            + "=2", null);

                    // Dropping the older providers table fails when that table does not exist; the
                    // exception is swallowed so the upgrade continues.
                    try {
                        db.execSQL("drop table providers");
                    } catch (SQLiteException e) {
                    }
                }

                int[] ids;

                if (instances)
                    ids = WidgetUtil.getWidgetIdsApp(context);
                else
                    ids = new int[]{-1};

                // Copies each stored coordinate from integer millionths of a degree to a float in
                // degrees. For example, 13405000 becomes 13.405f under longitude_new. 360000000 is
                // the default that marks an unset value, and the pair is copied only when both
                // values are set.
                for (int i = 0; i < ids.length; i++) {
                    SharedPreferences prefs = Util.getPreferences(context, ids[i]);
                    long x = prefs.getLong("longitude", 360000000);
                    long y = prefs.getLong("latitude", 360000000);

                    if (x != 360000000 && y != 360000000) {
                        Editor edit = prefs.edit();
                        edit.putFloat("longitude_new", x / 1e6f);
                        edit.putFloat("latitude_new", y / 1e6f);
                        Util.commit(edit);
                    }
                }
            }

            // CREATE fails when the table already exists, and that failure is ignored.
            // fillDbProviders then inserts or updates rows by name, so running it again does not
            // duplicate providers.
            if (newVersion == 14 || oldVersion < 14) {
                try {
                    db.execSQL(DATABASE_CREATE_PROVIDERS);
                } catch (SQLiteException e) {
                }

                fillDbProviders(context, db);
            }

            if (newVersion == 15 || oldVersion < 15) {
                int ids[];

                if (instances)
                    ids = WidgetUtil.getWidgetIdsApp(context);
                else
                    ids = new int[]{-1};

                // Sets animationLength 5 and animationRate 2 only where the key is absent or holds
                // -1, so values the user has chosen survive.
                for (int i = 0; i < ids.length; i++) {
                    SharedPreferences prefs = Util.getPreferences(context, ids[i]);
                    Editor edit = prefs.edit();

                    if (prefs.getInt("animationLength", -1) == -1)
                        edit.putInt("animationLength", 5);

                    if (prefs.getInt("animationRate", -1) == -1)
                        edit.putInt("animationRate", 2);

                    Util.commit(edit);
                }
            }

            if (newVersion == 16 || oldVersion < 16) {
                int ids[];

                if (instances)
                    ids = WidgetUtil.getWidgetIdsApp(context);
                else
                    ids = new int[]{-1};

                // Turns timeAgo on for every preference set, overwriting whatever was stored.
                for (int i = 0; i < ids.length; i++) {
                    SharedPreferences prefs = Util.getPreferences(context, ids[i]);
                    Editor edit = prefs.edit();

                    edit.putBoolean("timeAgo", true);

                    Util.commit(edit);
                }
            }

            // Merges the widgets' location settings into the id -1 preferences. The 360 defaults
            // mark a missing coordinate, and -1 marks a missing interval or fix time.
            if (newVersion == 17 || oldVersion < 17) {
                int locationInterval = -1;
                int locationIntervalApp = -1;
                long xytimeActual = -1;
                float latitudeActual = 360;
                float longitudeActual = 360;

                // The app's own values are read only when GPS or network location is on; both
                // settings default to true.
                if (preferences.getBoolean("gpsLocation", true) || preferences.getBoolean("networkLocation", true)) {
                    locationIntervalApp = preferences.getInt("locationInterval", -1);
                    xytimeActual = preferences.getLong("xytime", -1);
                    double[] xy = LocationHelper.queryManualLocation(preferences);
                    latitudeActual = (float) xy[1];
                    longitudeActual = (float) xy[0];
                }

                int ids[];

                // Only real widget ids are scanned here. Without instances the array is empty, and
                // the app values stand alone.
                if (instances)
                    ids = WidgetUtil.getWidgetIds(context);
                else
                    ids = new int[0];

                for (int i = 0; i < ids.length; i++) {
                    SharedPreferences prefs = Util.getPreferences(context, ids[i]);

                    if (prefs.getBoolean("gpsLocation", true) || prefs.getBoolean("networkLocation", true)) {
                        int locationIntervalW = prefs.getInt("locationInterval", -1);

                        // Keeps the smallest interval seen, with a current value of -1 replaced by
                        // the next one. Example: widgets reporting 30 and then 15 give 30, then
                        // 15.
                        if (locationInterval == -1 || locationIntervalW < locationInterval)
                            locationInterval = locationIntervalW;

                        long xytimeActualW = prefs.getLong("xytime", -1);

                        // The coordinates follow whichever widget has the newest xytime, so the
                        // merged position comes from the most recent fix.
                        if (xytimeActualW > xytimeActual) {
                            xytimeActual = xytimeActualW;
                            latitudeActual = prefs.getFloat("latitude_new", 360);
                            longitudeActual = prefs.getFloat("longitude_new", 360);
                        }
                    }
                }

                // && binds tighter than ||. Values are written and the service is started when a
                // known widget interval differs from the app's, or when a fix time and both
                // coordinates of at most 180 are known.
                if (locationInterval != -1 && locationInterval != locationIntervalApp
                        || xytimeActual >= 0 && latitudeActual <= 180 && longitudeActual <= 180) {
                    Editor edit = preferences.edit();
                    edit.putInt("locationInterval", locationInterval);
                    // The merged values go to the _actual keys; the older xytime and coordinate
                    // keys are left as they were.
                    edit.putLong("xytime_actual", xytimeActual);
                    edit.putFloat("latitude_actual", latitudeActual);
                    edit.putFloat("longitude_actual", longitudeActual);
                    Util.commit(edit);

                    // Cancelling first and then setting an alarm at the current elapsed time
                    // replaces any pending run with the same intent and starts the location
                    // service at once. The wakeup type follows backgroundPolicy, which defaults to
                    // true.
                    Intent service = new Intent("location", null, context, LocationService.class);
                    service.putExtra("start", true);
                    service.putExtra("repeating", 0);
                    PendingIntent pendingIntent = PendingIntent.getService(context, 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                    alarmManager.set(preferences.getBoolean("backgroundPolicy", true) ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), pendingIntent);
                }

                // Without plus, any stored interval is reset to -1 after the merge, including one
                // written just above.
                if (!Util.isPlus(context) && preferences.getInt("locationInterval", -1) != -1) {
                    Editor edit = preferences.edit();
                    edit.putInt("locationInterval", -1);
                    Util.commit(edit);
                }
            }

            if (newVersion == 18 || oldVersion < 18) {
                int ids[];

                if (instances)
                    ids = WidgetUtil.getWidgetIdsApp(context);
                else
                    ids = new int[]{-1};

                for (int i = 0; i < ids.length; i++) {
                    SharedPreferences prefs = Util.getPreferences(context, ids[i]);
                    Editor edit = prefs.edit();

                    // widgetNoRain is forced to true for every preference set.
                    edit.putBoolean("widgetNoRain", true);

                    Util.commit(edit);
                }
            }

            if (newVersion == 19 || oldVersion < 19) {
                int ids[];

                if (instances)
                    ids = WidgetUtil.getWidgetIdsApp(context);
                else
                    ids = new int[]{-1};

                for (int i = 0; i < ids.length; i++) {
                    SharedPreferences prefs = Util.getPreferences(context, ids[i]);
                    // viewingDirection is written as false only when the key is absent, so an
                    // existing choice is kept.
                    if (!prefs.contains("viewingDirection")) {
                        Editor edit = prefs.edit();

                        edit.putBoolean("viewingDirection", false);

                        Util.commit(edit);
                    }
                }
            }

            if (newVersion == 20 || oldVersion < 20) {
                // Map tiles are cleared only when the OSM map source is active.
                if (Util.isOSM(context))
                    CachedLoader.getInstance(context).clearMap();
            }

            if (newVersion == 21 || oldVersion < 21) {
                // Only under a Dutch default locale: rows whose name is exactly Sluiten are
                // renamed to the current alarm_close string.
                if (Locale.getDefault().getLanguage().equals("nl")) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_ALARMS_NAME, context.getString(R.string.alarm_close));

                    synchronized (AlarmsDB.class) {
                        db.update(DATABASE_TABLE_ALARMS, values, KEY_ALARMS_NAME + "= ?", new String[]{"Sluiten"});
                    }
                }
            }

            // Adds the colour column to databases that lack it. A duplicate column name error
            // means the table was already built with this column, by onCreate or step 8, and is
            // ignored; any other error is rethrown and aborts the upgrade.
            if (newVersion == 22 || oldVersion < 22) {
                try {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ALARMS + " ADD COLUMN " + KEY_ALARMS_NOTIFICATION_COLOR + " INTEGER not null DEFAULT " + DEFAULT_NOTIFICATION_COLOR);
                } catch (SQLiteException e) {
                    if (e.getMessage().indexOf("duplicate column name") < 0)
                        throw e;
                }
            }

            // Same pattern for last_notification, whose default -1 matches what insert and fillDb
            // write.
            if (newVersion == 23 || oldVersion < 23) {
                try {
                    db.execSQL("ALTER TABLE " + DATABASE_TABLE_ALARMS + " ADD COLUMN " + KEY_ALARMS_LAST_NOTIFICATION + " INTEGER not null DEFAULT -1");
                } catch (SQLiteException e) {
                    if (e.getMessage().indexOf("duplicate column name") < 0)
                        throw e;
                }
            }
        }

        /**
         * Any failure to drop is ignored, so the recreate runs even when the table is missing.
         * Seeding with -1 restores ids 1 to 3, which steps 12 and 13 then address.
         */
        private void onUpgrade8(SQLiteDatabase db) {
            try {
                db.execSQL("drop TABLE " + DATABASE_TABLE_ALARMS);
            } catch (SQLiteException e) {
            }
            db.execSQL(DATABASE_CREATE_ALARMS);
            fillDb(context, db, -1);
        }

        /**
         * Rescales the stored distance and area bounds of every alarm, using the radiusNew
         * preference (default 75) of the alarm's own preference set.
         */
        private void onUpgrade9(SQLiteDatabase db) {
            Cursor cursor = db.query(DATABASE_TABLE_ALARMS, new String[]{KEY_ALARMS_ID, KEY_ALARMS_DISTANCE_FROM_NEW, KEY_ALARMS_DISTANCE_TO_NEW, KEY_ALARMS_AREA_FROM, KEY_ALARMS_AREA_TO, KEY_ALARMS_WIDGET_ID}, null, null, null, null, KEY_ALARMS_ID + " ASC");
            while (cursor.moveToNext()) {
                // A null widget_id means the alarm belongs to the -1 preference set.
                int widgetId = -1;

                if (!cursor.isNull(5))
                    widgetId = cursor.getInt(5);

                SharedPreferences sp = Util.getPreferences(context, widgetId);
                float radius = sp.getFloat("radiusNew", 75.0f);

                ContentValues cv = new ContentValues();

                // A row is left unchanged when either column of a pair is null or -1; -1 marks an
                // unset range.
                if (!cursor.isNull(1) && !cursor.isNull(2) && cursor.getFloat(1) != -1 && cursor.getFloat(2) != -1) {

                    // Worked example for radius 75: area is floor(sqrt(2*75*75)) = floor(106.07) =
                    // 106. A stored from value of 50 therefore becomes 53 before
                    // Util.normalizeProximity. After that, the from bound is capped at 99 and the
                    // to bound at 100.
                    float area = (float) Math.floor(Math.sqrt(2 * radius * radius));

                    float distance = cursor.getFloat(1) * area / 100;

                    distance = Util.normalizeProximity(distance, radius);

                    if (distance > 99)
                        distance = 99;

                    cv.put(KEY_ALARMS_DISTANCE_FROM_NEW, distance);

                    distance = cursor.getFloat(2) * area / 100;

                    distance = Util.normalizeProximity(distance, radius);

                    if (distance > 100)
                        distance = 100;

                    cv.put(KEY_ALARMS_DISTANCE_TO_NEW, distance);
                }

                if (!cursor.isNull(3) && !cursor.isNull(4) && cursor.getFloat(3) != -1 && cursor.getFloat(4) != -1) {

                    // total is 4*r*r, which is 22500 for radius 75. An area_from of 10 therefore
                    // becomes 2250 before Util.normalizeArea. The caps are again 99 for from and
                    // 100 for to.
                    float total = 4 * radius * radius;

                    float area = cursor.getFloat(3) * total / 100;

                    area = Util.normalizeArea(area, radius);

                    if (area > 99)
                        area = 99;

                    cv.put(KEY_ALARMS_AREA_FROM, area);

                    area = cursor.getFloat(4) * total / 100;

                    area = Util.normalizeArea(area, radius);

                    if (area > 100)
                        area = 100;

                    cv.put(KEY_ALARMS_AREA_TO, area);
                }

                // Rows with nothing to change are not written; the row id comes from column 0 of
                // the projection.
                if (cv.size() > 0)
                    db.update(DATABASE_TABLE_ALARMS, cv, KEY_ALARMS_ID + "=" + cursor.getLong(0), null);
            }
            cursor.close();
        }
    }

    public static final int VIBRATION_NONE = 0;
    public static final int VIBRATION_SHORT = 1;
    public static final int VIBRATION_LONG = 2;
    public static final int VIBRATION_SHORTS = 3;
    public static final int VIBRATION_LONGS = 4;

    /**
     * Set by open(). Every query and write method uses mDb, so open() must be called first.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;

    public AlarmsDB(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Open the database, retrying once after a short pause if it cannot be
     * opened, and create the alarms and providers tables if they are missing.
     *
     * @return this (self reference, allowing this to be chained in an
     * initialization call)
     * @throws SQLiteException if the database cannot be opened
     */
    public AlarmsDB open() {
        Cursor cursor = null;

        // The whole open, including the table checks, holds the class lock, so no other instance
        // can read or write until both tables exist.
        synchronized (AlarmsDB.class) {
            mDbHelper = new DatabaseHelper(mCtx);
            try {
                mDb = mDbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                // On failure the open is retried once after 500 ms. A second failure propagates as
                // SQLiteException, and an interrupt during the pause is ignored.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }

                mDb = mDbHelper.getWritableDatabase();
            }

            boolean alarmsFlag;

            try {
                cursor = mDb.rawQuery(CHECK_ALARMS, null);
                alarmsFlag = cursor.moveToFirst();
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // A missing alarms table is created and seeded with the three app-level defaults.
            if (!alarmsFlag) {
                mDb.execSQL(DATABASE_CREATE_ALARMS);
                fillDb(mCtx, mDb, -1);
            }

            boolean flag;

            try {
                cursor = mDb.rawQuery(CHECK_PROVIDERS, null);
                flag = cursor.moveToFirst();
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Likewise, a missing providers table is created and filled from the bundled JSON.
            if (!flag) {
                mDb.execSQL(DATABASE_CREATE_PROVIDERS);
                fillDbProviders(mCtx, mDb);
            }
        }

        return this;
    }

    /**
     * Errors while closing are reported through Loader.sendError instead of being thrown;
     * mDbHelper keeps its reference.
     */
    public void close() {
        synchronized (AlarmsDB.class) {
            if (mDbHelper != null)
                try {
                    mDbHelper.close();
                } catch (SQLiteException e) {
                    Loader.sendError(mCtx, e);
                }
        }
    }

    /**
     * Returns at most one row for the id, with sixteen columns in a fixed order. copy reads them
     * by index, so this projection and the one in getAll must stay aligned with the insert
     * arguments. The caller closes the cursor.
     */
    public Cursor get(long id) {
        synchronized (AlarmsDB.class) {
            return mDb.query(DATABASE_TABLE_ALARMS, new String[]{
                            KEY_ALARMS_ID,
                            KEY_ALARMS_NAME,
                            KEY_ALARMS_ENABLED,
                            KEY_ALARMS_START,
                            KEY_ALARMS_END,
                            KEY_ALARMS_DISTANCE_FROM_NEW,
                            KEY_ALARMS_DISTANCE_TO_NEW,
                            KEY_ALARMS_STRENGTH_FROM,
                            KEY_ALARMS_STRENGTH_TO,
                            KEY_ALARMS_AREA_FROM,
                            KEY_ALARMS_AREA_TO,
                            KEY_ALARMS_SOUND,
                            KEY_ALARMS_VIBRATION,
                            KEY_ALARMS_NOTIFICATION,
                            KEY_ALARMS_NOTIFICATION_COLOR,
                            KEY_ALARMS_LAST_NOTIFICATION}, KEY_ALARMS_ID + "=" + Long.toString(id), null,
                    null, null, KEY_ALARMS_ID + " ASC");
        }
    }

    /**
     * Same projection as get, filtered through getWhere and ordered by id. copyAll relies on the
     * column order.
     */
    public Cursor getAll(int widgetId) {
        synchronized (AlarmsDB.class) {
            return mDb.query(DATABASE_TABLE_ALARMS, new String[]{
                            KEY_ALARMS_ID,
                            KEY_ALARMS_NAME,
                            KEY_ALARMS_ENABLED,
                            KEY_ALARMS_START,
                            KEY_ALARMS_END,
                            KEY_ALARMS_DISTANCE_FROM_NEW,
                            KEY_ALARMS_DISTANCE_TO_NEW,
                            KEY_ALARMS_STRENGTH_FROM,
                            KEY_ALARMS_STRENGTH_TO,
                            KEY_ALARMS_AREA_FROM,
                            KEY_ALARMS_AREA_TO,
                            KEY_ALARMS_SOUND,
                            KEY_ALARMS_VIBRATION,
                            KEY_ALARMS_NOTIFICATION,
                            KEY_ALARMS_NOTIFICATION_COLOR,
                            KEY_ALARMS_LAST_NOTIFICATION}, getWhere(widgetId), null,
                    null, null, KEY_ALARMS_ID + " ASC");
        }
    }

    public Cursor getProviderCopyrights() {
        synchronized (AlarmsDB.class) {
            return mDb.query(DATABASE_TABLE_PROVIDERS, new String[]{
                            KEY_PROVIDERS_TOP,
                            KEY_PROVIDERS_LEFT,
                            KEY_PROVIDERS_BOTTOM,
                            KEY_PROVIDERS_RIGHT,
                            KEY_PROVIDERS_COPYRIGHT,
                            KEY_PROVIDERS_PARENT}, null, null,
                    null, null, KEY_PROVIDERS_COPYRIGHT);
        }
    }

    /**
     * Returns a reduced five-column row per alarm for the given widget, or for rows with no widget
     * when the id is -1.
     */
    public Cursor getOverview(int widgetId) {
        synchronized (AlarmsDB.class) {
            return mDb.query(DATABASE_TABLE_ALARMS, new String[]{
                    KEY_ALARMS_ID,
                    KEY_ALARMS_NAME,
                    KEY_ALARMS_ENABLED,
                    KEY_ALARMS_SOUND,
                    KEY_ALARMS_VIBRATION}, getWhere(widgetId), null,
                    null, null, KEY_ALARMS_ID + " ASC");
        }
    }

    /**
     * Converts the booleans to 0/1 and the calendars to short German time text, a 24-hour form
     * such as 07:00 that matches the seeded values. A null calendar stores null.
     */
    public void insert(String name, boolean enabled,
                       Calendar startCalendar, Calendar endCalendar, int distanceFrom, int distanceTo, int strengthFrom, int strengthTo, float areaFrom, float areaTo, String sound, int vibration, boolean notification, int notificationColor, int widgetId) {
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);

        insert(name, enabled ? 1 : 0, startCalendar == null ? null : dateFormat.format(startCalendar.getTime()), endCalendar == null ? null : dateFormat.format(endCalendar.getTime()), distanceFrom, distanceTo, strengthFrom, strengthTo, areaFrom, areaTo, sound, vibration, notification ? 1 : 0, notificationColor, widgetId);
    }

    private void insert(String name, int enabled, String start, String end,
                        int distanceFrom, int distanceTo, int strengthFrom, int strengthTo, float areaFrom, float areaTo, String sound, int vibration, int notification, int notificationColor, int widgetId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ALARMS_NAME, name);
        initialValues.put(KEY_ALARMS_ENABLED, enabled);
        initialValues.put(KEY_ALARMS_START, start);
        initialValues.put(KEY_ALARMS_END, end);
        initialValues.put(KEY_ALARMS_DISTANCE_FROM_NEW, distanceFrom);
        initialValues.put(KEY_ALARMS_DISTANCE_TO_NEW, distanceTo);
        initialValues.put(KEY_ALARMS_STRENGTH_FROM, strengthFrom);
        initialValues.put(KEY_ALARMS_STRENGTH_TO, strengthTo);
        initialValues.put(KEY_ALARMS_AREA_FROM, areaFrom);
        initialValues.put(KEY_ALARMS_AREA_TO, areaTo);
        initialValues.put(KEY_ALARMS_SOUND, sound);
        initialValues.put(KEY_ALARMS_VIBRATION, vibration);
        initialValues.put(KEY_ALARMS_NOTIFICATION, notification);
        initialValues.put(KEY_ALARMS_NOTIFICATION_COLOR, notificationColor);
        // last_notification always starts at -1. widget_id is left null for -1, so getWhere(-1)
        // finds the row.
        initialValues.put(KEY_ALARMS_LAST_NOTIFICATION, -1L);
        if (widgetId != -1)
            initialValues.put(KEY_ALARMS_WIDGET_ID, widgetId);
        synchronized (AlarmsDB.class) {
            mDb.insert(DATABASE_TABLE_ALARMS, null, initialValues);
        }
    }

    /**
     * Rewrites every editable field of one alarm but leaves widget_id and last_notification
     * untouched. Times use the same German short format as insert.
     */
    public void update(long id, String name, boolean enabled,
                       Calendar startCalendar, Calendar endCalendar, float distanceFrom, float distanceTo, int strengthFrom, int strengthTo, float areaFrom, float areaTo, String sound, int vibration, boolean notification, int notificationColor) {
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);

        ContentValues args = new ContentValues();
        args.put(KEY_ALARMS_NAME, name);
        args.put(KEY_ALARMS_ENABLED, enabled ? 1 : 0);
        args.put(KEY_ALARMS_START, startCalendar == null ? null : dateFormat.format(startCalendar.getTime()));
        args.put(KEY_ALARMS_END, endCalendar == null ? null : dateFormat.format(endCalendar.getTime()));
        args.put(KEY_ALARMS_DISTANCE_FROM_NEW, distanceFrom);
        args.put(KEY_ALARMS_DISTANCE_TO_NEW, distanceTo);
        args.put(KEY_ALARMS_STRENGTH_FROM, strengthFrom);
        args.put(KEY_ALARMS_STRENGTH_TO, strengthTo);
        args.put(KEY_ALARMS_AREA_FROM, areaFrom);
        args.put(KEY_ALARMS_AREA_TO, areaTo);
        args.put(KEY_ALARMS_SOUND, sound);
        args.put(KEY_ALARMS_VIBRATION, vibration);
        args.put(KEY_ALARMS_NOTIFICATION, notification ? 1 : 0);
        args.put(KEY_ALARMS_NOTIFICATION_COLOR, notificationColor);
        synchronized (AlarmsDB.class) {
            mDb.update(DATABASE_TABLE_ALARMS, args, KEY_ALARMS_ID + "=" + Long.toString(id), null);
        }
    }

    /**
     * Changes only the enabled flag, stored as 1 or 0.
     */
    public void updateEnabled(long id, boolean enabled) {
        ContentValues args = new ContentValues();
        args.put(KEY_ALARMS_ENABLED, enabled ? 1 : 0);
        synchronized (AlarmsDB.class) {
            mDb.update(DATABASE_TABLE_ALARMS, args, KEY_ALARMS_ID + "=" + Long.toString(id), null);
        }
    }

    /**
     * Stores only last_notification; every row starts with -1 there.
     */
    public void update(long id, long lastNotification) {
        ContentValues args = new ContentValues();
        args.put(KEY_ALARMS_LAST_NOTIFICATION, lastNotification);
        synchronized (AlarmsDB.class) {
            mDb.update(DATABASE_TABLE_ALARMS, args, KEY_ALARMS_ID + "=" + Long.toString(id), null);
        }
    }

    /**
     * Duplicates one alarm for widgetId through insert. Null numeric columns become -1, and the
     * copy gets a new id and last_notification -1. A missing id inserts nothing. The nested locks
     * in get and insert re-enter this one, because Java monitors are reentrant.
     */
    public void copy(long id, int widgetId) {
        synchronized (AlarmsDB.class) {
            Cursor cursor = null;
            try {
                cursor = get(id);

                if (cursor.moveToNext()) {
                    insert(cursor.getString(1), cursor.getInt(2),
                            cursor.getString(3), cursor.getString(4), cursor.isNull(5) ? -1 : cursor.getInt(5), cursor.isNull(6) ? -1 : cursor.getInt(6), cursor.isNull(7) ? -1 : cursor.getInt(7),
                            cursor.isNull(8) ? -1 : cursor.getInt(8), cursor.isNull(9) ? -1 : cursor.getFloat(9), cursor.isNull(10) ? -1 : cursor.getFloat(10), cursor.getString(11),
                            cursor.isNull(12) ? -1 : cursor.getInt(12), cursor.isNull(13) ? -1 : cursor.getInt(13), cursor.getInt(14), widgetId);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Copies every alarm that has no widget id to widgetId, such as the three seeded defaults, in
     * id order.
     */
    public void copyAll(int widgetId) {
        synchronized (AlarmsDB.class) {
            Cursor cursor = null;
            try {
                cursor = getAll(-1);

                while (cursor.moveToNext())
                    insert(cursor.getString(1), cursor.getInt(2),
                            cursor.getString(3), cursor.getString(4), cursor.isNull(5) ? -1 : cursor.getInt(5), cursor.isNull(6) ? -1 : cursor.getInt(6), cursor.isNull(7) ? -1 : cursor.getInt(7),
                            cursor.isNull(8) ? -1 : cursor.getInt(8), cursor.isNull(9) ? -1 : cursor.getFloat(9), cursor.isNull(10) ? -1 : cursor.getFloat(10), cursor.getString(11),
                            cursor.isNull(12) ? -1 : cursor.getInt(12), cursor.isNull(13) ? -1 : cursor.getInt(13), cursor.getInt(14), widgetId);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * Deletes every provider whose name is not in the list, building one ? placeholder per name;
     * three names give NOT IN (?, ?, ?). The list must not be empty: with no names the builder is
     * empty, and delete(-2, 0) throws StringIndexOutOfBoundsException.
     */
    public void deleteOtherProviders(ArrayList<String> providers) {
        StringBuilder buf = new StringBuilder();
        // provider names are passed as bind arguments
        String[] names = new String[providers.size()];
        for (int i = 0; i < names.length; i++) {
            buf.append("?, ");
            names[i] = String.valueOf(providers.get(i));
        }
        // Removes the trailing comma and space left by the loop.
        buf.delete(buf.length() - 2, buf.length());

        synchronized (AlarmsDB.class) {
            mDb.delete(DATABASE_TABLE_PROVIDERS, KEY_PROVIDERS_NAME + " NOT IN (" + buf.toString() + ")", names);
        }
    }

    public void delete(long id) {
        synchronized (AlarmsDB.class) {
            mDb.delete(DATABASE_TABLE_ALARMS, KEY_ALARMS_ID + "=" + Long.toString(id), null);
        }
    }

    /**
     * Matches widget_id=widgetId only. Rows stored with a null widget id are not matched by this
     * comparison, which is why reinitialize uses getWhere.
     */
    public void deleteAll(int widgetId) {
        synchronized (AlarmsDB.class) {
            mDb.delete(DATABASE_TABLE_ALARMS, KEY_ALARMS_WIDGET_ID + "=" + widgetId, null);
        }
    }

    /**
     * Replaces a widget's alarms, or the app-level ones for -1, with the three defaults. For -1,
     * fillDb inserts explicit ids 1 to 3, so those ids must be free after the delete.
     */
    public void reinitialize(int widgetId) {
        synchronized (AlarmsDB.class) {
            mDb.delete(DATABASE_TABLE_ALARMS, getWhere(widgetId), null);
            fillDb(mCtx, mDb, widgetId);
        }
    }

    /**
     * Edits the two fixed app-level alarms by id. Both get the same time window and the same lower
     * strength and area bounds, with the upper bounds pinned at 100. Id 1 also takes the
     * vibration, and id 2 the sound and notification flag.
     */
    public void basic_update(Calendar start, Calendar end, int vibration,
                             String sound, boolean notification, int strength, float area) {
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);

        ContentValues args = new ContentValues();
        args.put(KEY_ALARMS_START, start == null ? null : dateFormat.format(start.getTime()));
        args.put(KEY_ALARMS_END, end == null ? null : dateFormat.format(end.getTime()));
        args.put(KEY_ALARMS_VIBRATION, vibration);
        args.put(KEY_ALARMS_STRENGTH_FROM, strength);
        args.put(KEY_ALARMS_STRENGTH_TO, 100);
        args.put(KEY_ALARMS_AREA_FROM, area);
        args.put(KEY_ALARMS_AREA_TO, 100);
        synchronized (AlarmsDB.class) {
            mDb.update(DATABASE_TABLE_ALARMS, args, KEY_ALARMS_ID + "=" + 1, null);
        }

        args = new ContentValues();
        args.put(KEY_ALARMS_START, start == null ? null : dateFormat.format(start.getTime()));
        args.put(KEY_ALARMS_END, end == null ? null : dateFormat.format(end.getTime()));
        args.put(KEY_ALARMS_NOTIFICATION, notification ? 1 : 0);
        args.put(KEY_ALARMS_SOUND, sound);
        args.put(KEY_ALARMS_STRENGTH_FROM, strength);
        args.put(KEY_ALARMS_STRENGTH_TO, 100);
        args.put(KEY_ALARMS_AREA_FROM, area);
        args.put(KEY_ALARMS_AREA_TO, 100);
        synchronized (AlarmsDB.class) {
            mDb.update(DATABASE_TABLE_ALARMS, args, KEY_ALARMS_ID + "=" + 2, null);
        }
    }

    /**
     * Clears the sound of alarm id 2 only.
     */
    public void basic_disableSound() {
        ContentValues args = new ContentValues();
        args.putNull(KEY_ALARMS_SOUND);
        synchronized (AlarmsDB.class) {
            mDb.update(DATABASE_TABLE_ALARMS, args, KEY_ALARMS_ID + "=" + 2, null);
        }
    }

    /**
     * Builds the widget filter: -1 gives widget_id IS NULL, and 5 gives widget_id=5.
     */
    private static String getWhere(int widgetId) {
        StringBuilder buf = new StringBuilder(KEY_ALARMS_WIDGET_ID);

        if (widgetId == -1)
            buf.append(" IS NULL");
        else
            buf.append("=" + widgetId);

        return buf.toString();
    }

    /**
     * Delegates to the static upsert, using this instance's open database.
     */
    public void insertOrUpdateProvider(String name, String group,
                                       String parent, float top, float left, float bottom, float right, String copyright) {
        insertOrUpdateProvider(mDb, name, group, parent, top, left, bottom, right, copyright);
    }

    /**
     * Inserts three default alarms. Standard is enabled with VIBRATION_SHORTS. Close covers
     * distance 0 to 40 with notification. Heavy is disabled, starts at strength 70 and uses the
     * system ringtone with VIBRATION_LONGS. All three share area 0.5 to 100 and the window 07:00
     * to 23:00.
     */
    static void fillDb(Context context, SQLiteDatabase db, int widgetId) {
        ContentValues initialValues = new ContentValues();

        // For -1 the rows get fixed ids 1, 2 and 3 and no widget id, which basic_update and the
        // upgrade steps rely on. For a widget, ids come from AUTOINCREMENT.
        if (widgetId == -1)
            initialValues.put(KEY_ALARMS_ID, 1);
        initialValues.put(KEY_ALARMS_NAME, context.getString(R.string.alarm_standard));
        initialValues.put(KEY_ALARMS_ENABLED, 1);
        initialValues.put(KEY_ALARMS_AREA_FROM, 0.5f);
        initialValues.put(KEY_ALARMS_AREA_TO, 100f);
        initialValues.put(KEY_ALARMS_VIBRATION, VIBRATION_SHORTS);
        initialValues.put(KEY_ALARMS_NOTIFICATION, 0);
        initialValues.put(KEY_ALARMS_NOTIFICATION_COLOR, DEFAULT_NOTIFICATION_COLOR);
        initialValues.put(KEY_ALARMS_LAST_NOTIFICATION, -1L);
        if (widgetId != -1)
            initialValues.put(KEY_ALARMS_WIDGET_ID, widgetId);
        initialValues.put(KEY_ALARMS_START, "07:00");
        initialValues.put(KEY_ALARMS_END, "23:00");
        db.insert(DATABASE_TABLE_ALARMS, null, initialValues);

        initialValues = new ContentValues();
        if (widgetId == -1)
            initialValues.put(KEY_ALARMS_ID, 2);
        initialValues.put(KEY_ALARMS_NAME, context.getString(R.string.alarm_close));
        initialValues.put(KEY_ALARMS_ENABLED, 1);
        initialValues.put(KEY_ALARMS_DISTANCE_FROM_NEW, 0.0f);
        initialValues.put(KEY_ALARMS_DISTANCE_TO_NEW, 40.0f);
        initialValues.put(KEY_ALARMS_AREA_FROM, 0.5f);
        initialValues.put(KEY_ALARMS_AREA_TO, 100f);
        initialValues.put(KEY_ALARMS_VIBRATION, VIBRATION_NONE);
        initialValues.put(KEY_ALARMS_NOTIFICATION, 1);
        initialValues.put(KEY_ALARMS_NOTIFICATION_COLOR, DEFAULT_NOTIFICATION_COLOR);
        initialValues.put(KEY_ALARMS_LAST_NOTIFICATION, -1L);
        if (widgetId != -1)
            initialValues.put(KEY_ALARMS_WIDGET_ID, widgetId);
        initialValues.put(KEY_ALARMS_START, "07:00");
        initialValues.put(KEY_ALARMS_END, "23:00");
        db.insert(DATABASE_TABLE_ALARMS, null, initialValues);

        initialValues = new ContentValues();
        if (widgetId == -1)
            initialValues.put(KEY_ALARMS_ID, 3);
        initialValues.put(KEY_ALARMS_NAME, context.getString(R.string.alarm_heavy));
        initialValues.put(KEY_ALARMS_ENABLED, 0);
        initialValues.put(KEY_ALARMS_STRENGTH_FROM, 70);
        initialValues.put(KEY_ALARMS_STRENGTH_TO, 100);
        initialValues.put(KEY_ALARMS_AREA_FROM, 0.5f);
        initialValues.put(KEY_ALARMS_AREA_TO, 100f);
        initialValues.put(KEY_ALARMS_SOUND, "content://settings/system/ringtone");
        initialValues.put(KEY_ALARMS_VIBRATION, VIBRATION_LONGS);
        initialValues.put(KEY_ALARMS_NOTIFICATION, 1);
        initialValues.put(KEY_ALARMS_NOTIFICATION_COLOR, DEFAULT_NOTIFICATION_COLOR);
        initialValues.put(KEY_ALARMS_LAST_NOTIFICATION, -1L);
        if (widgetId != -1)
            initialValues.put(KEY_ALARMS_WIDGET_ID, widgetId);
        initialValues.put(KEY_ALARMS_START, "07:00");
        initialValues.put(KEY_ALARMS_END, "23:00");
        db.insert(DATABASE_TABLE_ALARMS, null, initialValues);
    }

    /**
     * Parses the bundled JSON array and upserts one provider per object. Index 0 of each geo pair
     * is read as the horizontal value and index 1 as the vertical, so geoTopLeft [5.0, 55.0]
     * yields left 5 and top 55.
     */
    static void fillDbProviders(Context context, SQLiteDatabase db) {
        String json = Util.loadRawTextFile(context, R.raw.providers);

        // Holds the Loader class lock for the whole load; each row write also takes the AlarmsDB
        // lock inside insertOrUpdateProvider.
        synchronized (Loader.class) {
            try {
                JSONArray objs = new JSONArray(json);

                for (int i = 0; i < objs.length(); i++) {
                    JSONObject obj = objs.getJSONObject(i);
                    JSONArray geoTopLeft = obj.getJSONArray("geoTopLeft");
                    JSONArray geoBottomRight = obj.getJSONArray("geoBottomRight");

                    insertOrUpdateProvider(db, obj.getString("name"), obj.getString("groupName"),
                            obj.isNull("parentName") ? null : obj.getString("parentName"),
                            (float) geoTopLeft.getDouble(1), (float) geoTopLeft.getDouble(0), (float) geoBottomRight.getDouble(1), (float) geoBottomRight.getDouble(0), obj.getString("copyright"));
                }
            } catch (JSONException e) {
                // A malformed entry stops the loop and is only logged; providers written before it
                // remain.
                Log.w("RainAlarm", "fillDbProviders", e);
            }
        }
    }

    /**
     * Upserts by the primary-key name. An existing row has all its other columns replaced, with
     * parent set to null when none is given, so an old parent is cleared. A new row omits parent
     * when it is null.
     */
    private static void insertOrUpdateProvider(SQLiteDatabase db, String name, String group,
                                               String parent, float top, float left, float bottom, float right, String copyright) {
        synchronized (AlarmsDB.class) {
            boolean found = false;
            Cursor cursor = null;
            try {
                // The name is passed as a bind argument, so quotes in provider names need no
                // escaping.
                cursor = db.query(DATABASE_TABLE_PROVIDERS, new String[]{KEY_PROVIDERS_NAME}, KEY_PROVIDERS_NAME + " = ?", new String[]{name}, null, null, null);
                found = cursor.moveToFirst();
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            if (found) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_PROVIDERS_GROUP, group);
                if (parent != null)
                    initialValues.put(KEY_PROVIDERS_PARENT, parent);
                else
                    initialValues.putNull(KEY_PROVIDERS_PARENT);
                initialValues.put(KEY_PROVIDERS_TOP, top);
                initialValues.put(KEY_PROVIDERS_LEFT, left);
                initialValues.put(KEY_PROVIDERS_BOTTOM, bottom);
                initialValues.put(KEY_PROVIDERS_RIGHT, right);
                initialValues.put(KEY_PROVIDERS_COPYRIGHT, copyright);
                db.update(DATABASE_TABLE_PROVIDERS, initialValues, KEY_PROVIDERS_NAME + " = ?", new String[]{name});
            } else {
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_PROVIDERS_NAME, name);
                initialValues.put(KEY_PROVIDERS_GROUP, group);
                if (parent != null)
                    initialValues.put(KEY_PROVIDERS_PARENT, parent);
                initialValues.put(KEY_PROVIDERS_TOP, top);
                initialValues.put(KEY_PROVIDERS_LEFT, left);
                initialValues.put(KEY_PROVIDERS_BOTTOM, bottom);
                initialValues.put(KEY_PROVIDERS_RIGHT, right);
                initialValues.put(KEY_PROVIDERS_COPYRIGHT, copyright);
                db.insert(DATABASE_TABLE_PROVIDERS, null, initialValues);
            }
        }
    }
}
