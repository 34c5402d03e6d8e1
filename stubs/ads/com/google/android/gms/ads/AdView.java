// Stand-in for the ad SDK's banner (the ad service is not rebuilt here): an empty view that logs
// the ad that it is asked to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ignores the size; the SDK's banner takes its dimensions from it.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "Banner " + adUnitId + " loads an ad");
    }
}
