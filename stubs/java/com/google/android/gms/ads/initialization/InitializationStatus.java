// Stand-in for the Mobile Ads SDK (not served): the result of SDK initialisation.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
