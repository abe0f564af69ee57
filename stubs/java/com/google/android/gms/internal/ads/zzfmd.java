// Stand-in for an obfuscated Mobile Ads SDK internal (not served): an exception wrapping a cause.
package com.google.android.gms.internal.ads;

public class zzfmd extends Exception {
    public zzfmd(Throwable cause) {
        super(cause);
    }
}
