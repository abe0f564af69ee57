// Stand-in for the Sony SmartExtension SDK (not served): a host app and the accessories it connects.
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.List;

public class HostApplicationInfo {
    private final String packageName;
    private final List<DeviceInfo> devices;

    public HostApplicationInfo(String packageName, List<DeviceInfo> devices) {
        this.packageName = packageName;
        this.devices = devices;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<DeviceInfo> getDevices() {
        return devices;
    }
}
