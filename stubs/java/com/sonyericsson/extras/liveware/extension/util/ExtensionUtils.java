// Stand-in for the Sony SmartExtension SDK (not served): lookups in the host's registration contract.
package com.sonyericsson.extras.liveware.extension.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.sonyericsson.extras.liveware.aef.registration.Registration;

public class ExtensionUtils {

    /** The id of this package's extension row, or -1 when it is not registered (or no host is installed). */
    public static long getExtensionId(Context context) {
        try (Cursor cursor = context.getContentResolver().query(Registration.Extension.URI, new String[] { "_id" },
                "packageName = ?", new String[] { context.getPackageName() }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (SQLException | SecurityException | IllegalArgumentException e) {
        }
        return -1;
    }

    /** The android.resource URI of a resource of this package, as the host loads icons. */
    public static String getUriString(Context context, int resourceId) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId;
    }
}
