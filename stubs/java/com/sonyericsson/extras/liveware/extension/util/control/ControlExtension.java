// Stand-in for the Sony SmartExtension SDK (not served): a full-screen control on an accessory. The host's
// events reach it through ExtensionService; what it shows and asks for goes to the host app as broadcasts
// (the host itself is not part of this build).
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public abstract class ControlExtension {
    public static final String ACTION_PREFIX = "com.sonyericsson.extras.aef.control.";
    public static final String HOSTAPP_PERMISSION = "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION";

    protected final Context mContext;
    protected final String mHostAppPackageName;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onKey(int action, int keyCode, long timeStamp) {
    }

    public void onTouch(ControlTouchEvent event) {
    }

    public void onSwipe(int direction) {
    }

    public void onMenuItemSelected(int menuItem) {
    }

    /** Sends the bitmap as PNG to the host, which shows it on the whole display. */
    public void showBitmap(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        sendToHostApp(new Intent(ACTION_PREFIX + "DISPLAY_DATA").putExtra("data", png.toByteArray()));
    }

    protected void startVibrator(int onDuration, int offDuration, int repeats) {
        sendToHostApp(new Intent(ACTION_PREFIX + "VIBRATE").putExtra("on_duration", onDuration)
                .putExtra("off_duration", offDuration).putExtra("repeats", repeats));
    }

    protected void setScreenState(int state) {
        sendToHostApp(new Intent(ACTION_PREFIX + "SET_SCREEN_STATE").putExtra("screen_state", state));
    }

    protected void clearDisplay() {
        sendToHostApp(new Intent(ACTION_PREFIX + "CLEAR_DISPLAY"));
    }

    /** Asks the host to stop this control. */
    protected void stopRequest() {
        sendToHostApp(new Intent(ACTION_PREFIX + "STOP_REQUEST"));
    }

    protected void sendToHostApp(Intent intent) {
        intent.putExtra("aea_package_name", mContext.getPackageName());
        intent.setPackage(mHostAppPackageName);
        mContext.sendBroadcast(intent, HOSTAPP_PERMISSION);
    }
}
