// Stand-in for the Sony SmartExtension SDK (not served): removes events through the host's notification contract.
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public class NotificationUtil {

    /** Deletes every event of the source registered under this extension_specific_id; returns how many. */
    public static int deleteAllEvents(Context context, String extensionSpecificId) {
        int deleted = 0;
        try (Cursor cursor = context.getContentResolver().query(Notification.Source.URI, new String[] { "_id" },
                "extension_specific_id = ?", new String[] { extensionSpecificId }, null)) {
            while (cursor != null && cursor.moveToNext()) {
                deleted += context.getContentResolver().delete(Notification.Event.URI, "sourceId = ?",
                        new String[] { cursor.getString(0) });
            }
        } catch (SQLException | SecurityException | IllegalArgumentException e) {
            Log.w("SmartExtension", "deleting events failed", e);
        }
        return deleted;
    }
}
