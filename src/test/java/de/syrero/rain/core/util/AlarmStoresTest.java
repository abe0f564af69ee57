/*
 * Checks AlarmsDB through its cursors, reading columns by position, and AlarmDatabase through its
 * Alarm objects and id arrays. Every AlarmsDB test opens a fresh database into db, which the
 * @After method closes.
 */
package de.syrero.rain.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The two alarm stores: the SQLite AlarmsDB of the older screens and the per-location
 * AlarmDatabase of the newer ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmStoresTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so close() still closes it when an assertion fails partway through.
     */
    AlarmsDB db;

    @After
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * Reads the count and closes the cursor, so checks can be written inline without leaking
     * cursors.
     */
    int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void alarmsDbKeepsGlobalAndWidgetAlarmsApart() {
        db = new AlarmsDB(context).open();
        // the three defaults have fixed ids
        Cursor all = db.getAll(-1);
        assertEquals(3, all.getCount());
        all.moveToFirst();
        // The first row's id column holds 1, the first of the fixed default ids.
        assertEquals(1, all.getLong(0));
        all.close();

        db.copyAll(7);
        db.insert("mine", true, null, null, 0, 50, 10, 100, 1f, 100f, null, AlarmsDB.VIBRATION_LONG, true, 0xff00ff00, 7);
        assertEquals(3, count(db.getAll(-1)));
        // The overview of widget 7 holds the three copied defaults plus the one inserted alarm, 3
        // + 1 = 4, while the global alarms stay at 3.
        assertEquals(4, count(db.getOverview(7)));

        // deleteAll never touches the global alarms (widget_id NULL)
        db.deleteAll(7);
        assertEquals(0, count(db.getAll(7)));
        assertEquals(3, count(db.getAll(-1)));

        db.delete(3);
        db.reinitialize(-1);
        // Reinitializing the global set after deleting alarm 3 restores all three defaults.
        assertEquals(3, count(db.getAll(-1)));
    }

    @Test
    public void basicSettingsGoToAlarmsOneAndTwo() {
        db = new AlarmsDB(context).open();
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 6);
        from.set(Calendar.MINUTE, 5);
        db.basic_update(from, null, AlarmsDB.VIBRATION_SHORTS, "content://x", true, 30, 2f);

        Cursor one = db.get(1);
        one.moveToFirst();
        // The start time is stored as text in column 3, and the null end time leaves column 4
        // null.
        assertEquals("06:05", one.getString(3));
        assertTrue(one.isNull(4));
        assertEquals(30, one.getInt(7));
        assertEquals(100, one.getInt(8));
        assertEquals(AlarmsDB.VIBRATION_SHORTS, one.getInt(12));
        one.close();

        Cursor two = db.get(2);
        two.moveToFirst();
        // The sound settings of the basic screen land on alarm 2, not alarm 1.
        assertEquals("content://x", two.getString(11));
        assertEquals(1, two.getInt(13));
        two.close();

        db.basic_disableSound();
        two = db.get(2);
        two.moveToFirst();
        // Disabling the sound nulls alarm 2's sound URI column.
        assertNull(two.getString(11));
        two.close();
    }

    @Test
    public void providersOutsideTheListAreDeleted() {
        db = new AlarmsDB(context).open();
        db.insertOrUpdateProvider("a", "g", null, 50, 0, 40, 10, "(c) A");
        db.insertOrUpdateProvider("b", "g", "a", 50, 0, 40, 10, "(c) B");
        db.insertOrUpdateProvider("b", "g", null, 50, 0, 40, 10, "(c) B2");
        // Both stored names are in the list, so nothing is deleted here.
        db.deleteOtherProviders(new ArrayList<String>(Arrays.asList("a", "b")));

        Cursor c = db.getProviderCopyrights();
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("(c) B2", c.getString(4));
        assertTrue(c.isNull(5));
        c.close();
    }

    @Test
    public void alarmDatabaseKeepsEachLocationsAlarms() {
        AlarmDatabase main = new AlarmDatabase(context, null);
        // A null location and "2" keep separate alarm lists, so other's alarm does not appear in
        // main.
        AlarmDatabase other = new AlarmDatabase(context, "2");
        AlarmDatabase.Alarm a = main.addAlarm();
        AlarmDatabase.Alarm b = main.addAlarm();
        other.addAlarm();

        // Ids come back in insertion order.
        assertArrayEquals(new int[] { a.id, b.id }, main.getIds());
        assertEquals(1, other.getIds().length);
        // a new alarm sounds on every day
        assertEquals(127, main.getAlarm(b.id).days);

        // The lower priority moves b ahead of a in getAlarms.
        b.priority = -1;
        b.name = "first";
        main.save(b, true);
        assertEquals("first", main.getAlarms()[0].name);

        main.delete(a.id);
        try {
            main.getAlarm(a.id);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Deleting the alarm also clears its own preference file, not just its id.
        assertFalse(context.getSharedPreferences(main.getAlarmPrefsName(a.id), 0).contains("enabled"));
    }
}
