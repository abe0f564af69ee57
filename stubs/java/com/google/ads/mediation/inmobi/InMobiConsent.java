// Stand-in for the InMobi mediation adapter (not served): keeps the GDPR consent it is given.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent {
    private static JSONObject consent;

    private InMobiConsent() {
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
    }
}
