// Stand-in for the Sony SmartExtension SDK (not served): a widget on the accessory's home screen; its image
// goes to the host app as a broadcast.
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public abstract class WidgetExtension {
    protected final Context mContext;
    protected final String mHostAppPackageName;

    public WidgetExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStartRefresh(Intent intent) {
    }

    public void onStopRefresh() {
    }

    public void onScheduledRefresh(Intent intent) {
    }

    public void onTouch(int type, int x, int y) {
    }

    public void onDestroy() {
    }

    public void showBitmap(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent("com.sonyericsson.extras.aef.widget.IMAGE_UPDATE");
        intent.putExtra("aea_package_name", mContext.getPackageName());
        intent.putExtra("data", png.toByteArray());
        intent.setPackage(mHostAppPackageName);
        mContext.sendBroadcast(intent, "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION");
    }
}
