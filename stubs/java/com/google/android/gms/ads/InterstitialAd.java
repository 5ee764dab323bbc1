// Stand-in for Google Mobile Ads' interstitial: a load succeeds at once for a unit id that is not
// blank; showing a loaded ad opens it, and it closes on the main looper's next turn.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener = new AdListener() {};
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "loadAd " + adUnitId);
        loaded = AdRequest.servable(adUnitId);
        if (loaded)
            adListener.onAdLoaded();
        else
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
    }

    public void show() {
        if (!loaded)
            return;
        Log.d("InterstitialAd", "show " + adUnitId);
        loaded = false;
        adListener.onAdOpened();
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdClosed());
    }
}
