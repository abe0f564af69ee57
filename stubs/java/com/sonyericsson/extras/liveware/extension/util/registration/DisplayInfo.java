// Stand-in for the Sony SmartExtension SDK (not served): one display of an accessory, a row of the host's display table.
package com.sonyericsson.extras.liveware.extension.util.registration;

public class DisplayInfo {
    private final int width;
    private final int height;

    public DisplayInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean sizeEquals(int width, int height) {
        return this.width == width && this.height == height;
    }
}
