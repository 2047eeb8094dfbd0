// Stand-in for the Google Mobile Ads AdMob adapter class: only its class object is used, as the
// key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
