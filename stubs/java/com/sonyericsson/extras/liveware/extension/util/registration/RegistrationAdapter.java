// Stand-in for the Sony SmartExtension SDK (not served): reads host apps, their devices and displays from the
// host's registration contract.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.sonyericsson.extras.liveware.aef.registration.Registration;

import java.util.ArrayList;
import java.util.List;

public class RegistrationAdapter {

    /** The host app with this package name, or null when it is not installed. */
    public static HostApplicationInfo getHostApplication(Context context, String packageName) {
        try (Cursor host = context.getContentResolver().query(Registration.HostApp.URI, new String[] { "_id" },
                "packageName = ?", new String[] { packageName }, null)) {
            if (host == null || !host.moveToFirst()) {
                return null;
            }
            List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
            try (Cursor device = context.getContentResolver().query(Registration.Device.URI, new String[] { "_id" },
                    "hostAppId = ?", new String[] { host.getString(0) }, null)) {
                while (device != null && device.moveToNext()) {
                    List<DisplayInfo> displays = new ArrayList<DisplayInfo>();
                    try (Cursor display = context.getContentResolver().query(Registration.Display.URI,
                            new String[] { "width", "height" }, "deviceId = ?", new String[] { device.getString(0) }, null)) {
                        while (display != null && display.moveToNext()) {
                            displays.add(new DisplayInfo(display.getInt(0), display.getInt(1)));
                        }
                    }
                    devices.add(new DeviceInfo(displays));
                }
            }
            return new HostApplicationInfo(packageName, devices);
        } catch (SQLException | SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Every installed host app. */
    public static List<HostApplicationInfo> getHostApplications(Context context) {
        List<HostApplicationInfo> hosts = new ArrayList<HostApplicationInfo>();
        try (Cursor cursor = context.getContentResolver().query(Registration.HostApp.URI, new String[] { "packageName" },
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                HostApplicationInfo host = getHostApplication(context, cursor.getString(0));
                if (host != null) {
                    hosts.add(host);
                }
            }
        } catch (SQLException | SecurityException | IllegalArgumentException e) {
        }
        return hosts;
    }
}
