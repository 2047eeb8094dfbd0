// Stand-in for Google Mobile Ads' RewardedVideoAd (no ad service here): an ad never loads or
// rewards by itself; loadAd ends in onRewardedVideoAdFailedToLoad (no fill) on the main looper.
// Test hooks: setFillNextLoad(true) makes the next load succeed, and completeReward stands for
// watching a shown ad to the end.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * A class here; in the SDK, RewardedVideoAd is an interface obtained from MobileAds.
 */
public class RewardedVideoAd {
    private static boolean fillNextLoad;

    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean showing;

    /** Test hook: whether the next loadAd, on any instance, gets an ad. Used up by that load. */
    public static void setFillNextLoad(boolean fill) {
        fillNextLoad = fill;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * adUnitId and request are ignored; only setFillNextLoad decides whether the load fills.
     */
    public void loadAd(String adUnitId, AdRequest request) {
        final boolean filled = fillNextLoad;
        fillNextLoad = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = filled;
                if (listener == null)
                    return;
                if (filled)
                    listener.onRewardedVideoAdLoaded();
                else
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Opens a loaded ad; nothing is shown, and the reward waits for completeReward. */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        showing = true;
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
        }
    }

    /**
     * Test hook: the viewer watches the shown ad to the end and closes it (completed, rewarded
     * with amount of type, closed). Returns false, doing nothing, when no ad is being shown.
     */
    public boolean completeReward(final String type, final int amount) {
        if (!showing)
            return false;
        showing = false;
        if (listener != null) {
            listener.onRewardedVideoCompleted();
            listener.onRewarded(new RewardItem() {
                @Override
                public String getType() {
                    return type;
                }

                @Override
                public int getAmount() {
                    return amount;
                }
            });
            listener.onRewardedVideoAdClosed();
        }
        return true;
    }
}
