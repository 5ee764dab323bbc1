// Stand-in for Google Mobile Ads (an ad service, not rebuilt): logs what the program asks of it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        Log.d("MobileAds", "initialize " + applicationId);
    }

    public static void setAppMuted(boolean muted) {
        Log.d("MobileAds", "setAppMuted " + muted);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
