// Stand-in for the Mintegral (MBridge) SDK (not served): keeps whether consent was given.
package com.mbridge.msdk.out;

import android.content.Context;

public final class MBridgeSDKFactory {
    private static final MBridgeSDK SDK = new MBridgeSDK();

    private MBridgeSDKFactory() {
    }

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }

    public static final class MBridgeSDK {
        private boolean consentGiven;

        public void setConsentStatus(Context context) {
            consentGiven = true;
        }
    }
}
