/*
 * Bridges engine messages to the shared AdMob rewarded video instance. The constructor fetches
 * that instance and registers this plugin as its listener, plugin_send posts load and show
 * requests through runOnUiThread, and the listener callbacks turn ad progress into events through
 * pushEvent. The reward is reported as its own completed event, separate from the video-closed
 * event. Load takes the unit id on each call, and show does nothing unless an ad is loaded.
 */
package com.nornelin.plugins.admob;

import android.content.Context;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmobRewardedAds extends NginePlugin implements RewardedVideoAdListener {
    /**
     * Catches any exception thrown inside Run and logs it instead of letting it leave run.
     */
    abstract class admobRunnable implements Runnable {

        AdmobRewardedAds self = null;

        public abstract void Run();

        admobRunnable(AdmobRewardedAds self) { this.self = self; }
        @Override
        public void run() {
            try {
                Run();
            } catch (Exception e) {
                Log.e("ngine-admob", "Runnable error: " + e.toString());
            }
        }
    }

    public AdmobRewardedAds(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Because the listener is registered in the constructor, callbacks can arrive as soon as
        // any load finishes.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);

        mRewardedVideoAd.setRewardedVideoAdListener(this);
    }

    private RewardedVideoAd mRewardedVideoAd = null;

    /// RewardedVideoAdListener implementation
    @Override
    public void onRewarded(RewardItem reward) { pushEvent("admob-rewarded-completed", new JSONObject()); }
    @Override
    public void onRewardedVideoAdClosed() { pushEvent("admob-rewarded-videoclosed", new JSONObject()); }
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) { pushEvent("admob-rewarded-loadfailed", new JSONObject()); }
    @Override
    public void onRewardedVideoAdLeftApplication() { }
    @Override
    public void onRewardedVideoAdLoaded() { pushEvent("admob-rewarded-loaded", new JSONObject()); }
    /**
     * The started event comes from the ad opening; onRewardedVideoStarted,
     * onRewardedVideoCompleted and onRewardedVideoAdLeftApplication push nothing.
     */
    @Override
    public void onRewardedVideoAdOpened() { pushEvent("admob-rewarded-videostarted", new JSONObject()); }
    @Override
    public void onRewardedVideoCompleted() { }
    @Override
    public void onRewardedVideoStarted() { }

    @Override
    public boolean shouldAddToView() {
        return true;

    }

    @Override
    public String plugin_send(String type, JSONObject json_obj) {
        Log.e("ngine-admob", type + " - " + json_obj.toString());

        try {
            if (type.equals("admob-rewarded-load")) {
                // Read before posting, so a missing unit_id is logged by the catch below and the
                // call returns null instead of "OK".
                final String adUnitId = json_obj.getString("unit_id");
                runOnUiThread(new admobRunnable(this) {
                    @Override
                    public void Run() {
                        // An ad that is already loaded re-sends the loaded event instead of
                        // loading again, so a caller waiting for that event still gets it.
                        if(mRewardedVideoAd.isLoaded()) {
                            Log.d("ngine-admob", "Ad already loaded, skipping load request");
                            pushEvent("admob-rewarded-loaded", new JSONObject());
                            return;
                        }
                        mRewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
                    }
                });
                // "OK" only means the task was posted; the outcome arrives later as a loaded or
                // loadfailed event.
                return "OK";
            } else if (type.equals("admob-rewarded-show")) {
                runOnUiThread(new admobRunnable(this) {
                    @Override
                    public void Run() {
                        // With no loaded ad the request is dropped and no event is pushed.
                        if (mRewardedVideoAd.isLoaded()) {
                            mRewardedVideoAd.show();
                        }
                    }
                });
                return "OK";
            }
        } catch (JSONException e) {
            Log.e("ngine-admob", type + " - " + json_obj.toString() + " -- " + e.toString());
        }

        // Reached for unknown message types and after a JSON error.
        return null;
    }

    @Override
    public String getPluginPrefix() {
        return "admob-rewarded";
    }
}
