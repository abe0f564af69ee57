// Stand-in for the Sony SmartExtension SDK (not served): a touch on the accessory's display
// (action 0 press, 1 long press, 2 release).
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlTouchEvent {
    private final int action;
    private final long timeStamp;
    private final int x;
    private final int y;

    public ControlTouchEvent(int action, long timeStamp, int x, int y) {
        this.action = action;
        this.timeStamp = timeStamp;
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
