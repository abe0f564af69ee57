// Stand-in for the Sony SmartExtension SDK (not served): the host app's registration contract, the content URIs
// of its provider. The host itself is not part of this build; with no host installed these find nothing.
package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;

public class Registration {
    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.registration";

    /** One row per extension: the ContentValues of getExtensionRegistrationConfiguration, keyed by packageName. */
    public static class Extension {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/extension");
    }

    /** One row per extension and host app: extensionId, hostAppPackageName and the required API versions. */
    public static class ApiRegistration {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/registration");
    }

    /** The host apps (packageName), their devices (hostAppId) and the devices' displays (deviceId, width, height). */
    public static class HostApp {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/host_application");
    }

    public static class Device {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/device");
    }

    public static class Display {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/display");
    }
}
