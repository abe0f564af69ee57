// Stand-in for the Mobile Ads SDK (not served): the error a failed ad load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** No ad service is reachable on this host, so every load ends with this code. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** The one answer this stand-in gives: no ad service, no ad. */
    static LoadAdError noAd() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "no ad service on this host");
    }
}
