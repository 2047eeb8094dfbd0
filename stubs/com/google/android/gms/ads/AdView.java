// Stand-in for Google Mobile Ads' AdView (no ad service here): a banner view that never gets an
// ad, stays empty and takes no room unless given an exact size. getLastAdRequest is for tests.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdRequest lastAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Keeps the request; no ad is served, so the view stays empty. */
    public void loadAd(AdRequest request) {
        // Skips the SDK's IllegalStateException when the ad size or ad unit ID is unset.
        lastAdRequest = request;
    }

    /** Stand-in only: the request last given to loadAd, or null. */
    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
