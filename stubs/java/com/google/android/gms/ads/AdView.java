// Stand-in for the Google Mobile Ads SDK (not served here): a banner place that is asked for an ad
// and, as no ad is served, stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void loadAd(AdRequest request) {
        // Only records the request; unlike the SDK, no ad is fetched.
        lastRequest = request;
    }

    /** The last request this banner was asked to load, or null. */
    public AdRequest getLastRequest() {
        return lastRequest;
    }
}
