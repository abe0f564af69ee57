// Stand-in for the Sony SmartExtension SDK (not served): the host app's notification contract. Sources carry
// extension_specific_id; events carry sourceId, title, display_name, message, publishedTime and friend_key.
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;

public class Notification {
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

    public static class Source {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/source");
    }

    public static class Event {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/event");
    }
}
