/*
 * Background task that removes the alarm notifications belonging to one widget, or to the global
 * setup when the widget id is -1. It cancels one notification per row that AlarmsDB returns for
 * the widget. When a location id is set, or the widget id is -1, it also cancels the ids stored in
 * AlarmDatabase. Finally it starts SWService with a clear action and the widget id.
 */
package de.syrero.rain.core.util;

import de.syrero.android.core.util.ParallelAsyncTask;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import de.syrero.android.core.util.ParallelAsyncTask;
import de.syrero.rain.core.smartwatch.SWService;

public class CloseNotis extends ParallelAsyncTask<Void, Void, Void> {
    
    Context context;
    
    int widgetId;
    
    /** The newer code's location, whose AlarmDatabase alarms are closed as well (null: none, or the main one for -1). */
    String locationId;
    
    public CloseNotis(Context context, int widgetId) {
        this.context = context;
        this.widgetId = widgetId;
    }
    
    public CloseNotis(Context context, int widgetId, String locationId) {
        this(context, widgetId);
        this.locationId = locationId;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        
        Util.prepareCatcher(context);
        
        final NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        AlarmsDB db = new AlarmsDB(context);
        
        db.open();
        
        Cursor items = null;
        
        try {
            // Column 0 holds the alarm id, and its notification id is that id plus 1979 (alarm 5
            // becomes 1984). The same offset is used for AlarmDatabase below.
            items = db.getAll(widgetId);

            while (items.moveToNext()) {
                mNM.cancel(items.getInt(0) + 1979);
                
            }

        } finally {
            // items is still null if getAll throws. The finally block closes the cursor and the
            // database on every path.
            if (items != null) {
                items.close();
            }
                
            db.close();
        }
        
        // The newer code's alarms, notified under the same id; the global setup (-1) is the main
        // location.
        if (locationId != null || widgetId == -1) {
            for (int id : new AlarmDatabase(context, locationId).getIds()) {
                mNM.cancel(id + 1979);
            }
        }
        
        // A failure to start the watch service is logged instead of thrown, so the notifications
        // stay cancelled and the task still finishes.
        try {
            {
                Intent startService = new Intent("de.syrero.rain.notification_clear", null, context, SWService.class);
                startService.putExtra("widgetId", widgetId);
                context.startService(startService);
            }
        } catch (Throwable t) {
            Log.w("RainAlarm", t);
        }
        
        return null;
    }
    
}
