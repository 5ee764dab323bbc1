// Stand-in for Google Mobile Ads' rewarded video: a load succeeds at once for a unit id that is
// not blank; showing a loaded video opens it, then on the main looper's next turn rewards and
// closes it.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.d("RewardedVideoAd", "loadAd " + adUnitId);
        loaded = AdRequest.servable(adUnitId);
        if (loaded)
            listener.onRewardedVideoAdLoaded();
        else
            listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
    }

    public void show() {
        if (!loaded)
            return;
        Log.d("RewardedVideoAd", "show");
        loaded = false;
        listener.onRewardedVideoAdOpened();
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRewarded(new RewardItem() {});
            listener.onRewardedVideoAdClosed();
        });
    }
}
