// Stand-in for Google Mobile Ads' MobileAds (no ad service here): nothing to initialise; hands out
// RewardedVideoAd stand-ins.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A fresh object per call; the SDK gives a singleton.
        return new RewardedVideoAd();
    }
}
