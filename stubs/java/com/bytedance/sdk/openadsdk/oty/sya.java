// Stand-in for the Pangle ad SDK's internal error reporter (not served): logs what it is given.
package com.bytedance.sdk.openadsdk.oty;

import android.util.Log;

public final class sya {
    private sya() {
    }

    public static void ycx(Throwable error, String tag, String where, String detail, int code) {
        Log.w("Pangle", tag + " " + where + " " + detail + " " + code, error);
    }
}
