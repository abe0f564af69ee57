// Stand-in for the Mobile Ads SDK's AdMob adapter (not served): the key under which an ad
// request carries the AdMob extras ("npa").
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
