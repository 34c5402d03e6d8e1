// Stand-in for the ad SDK's interstitial (the ad service is not rebuilt here): loadAd answers
// later on the main thread through the listener set by then, and show() logs what is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always reports a load here; the SDK's interstitial may call onAdFailedToLoad
                // instead.
                if (adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public void show() {
        Log.i("Ads", "Interstitial " + adUnitId + " is shown");
    }
}
