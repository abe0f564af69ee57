// Stand-in for the Sony SmartExtension SDK (not served): one accessory of a host app with its displays.
package com.sonyericsson.extras.liveware.extension.util.registration;

import java.util.List;

public class DeviceInfo {
    private final List<DisplayInfo> displays;

    public DeviceInfo(List<DisplayInfo> displays) {
        this.displays = displays;
    }

    public List<DisplayInfo> getDisplays() {
        return displays;
    }
}
