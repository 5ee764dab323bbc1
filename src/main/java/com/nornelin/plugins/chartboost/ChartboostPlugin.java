package com.nornelin.plugins.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostPlugin implements ChartboostDelegate {
	Context context;
	Handler handler;
	Chartboost cb;
	
	public ChartboostPlugin(Context c, Handler h) {
		context=c;
		handler=h;
		// Below API 8 cb stays null, and every method then does nothing or returns its default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
			cb = Chartboost.sharedChartboost();
	}
	
	public String plugin_handle() { return null; }
	/**
	 * context must be an Activity; the cast fails otherwise.
	 */
	public void onStart() { if (cb!=null) cb.onStart((Activity)context); }
	public void onStop() { if (cb!=null) cb.onStop((Activity)context); }
	public void onDestroy() { if (cb!=null) cb.onDestroy((Activity)context); }
	/**
	 * Returns false when the SDK is absent.
	 */
	public boolean onBackPressed() { return (cb!=null)?cb.onBackPressed():false; }
	
	/**
	 * Calls are queued to the handler, never run inline, and the result is always null. Unknown
	 * names are ignored.
	 */
	public String plugin_send(String plugin_name, JSONObject json_obj) {
		if (cb != null) {
			try {
				if (plugin_name.equals("chartboost-init")) {
					// Both keys are required here; a missing key throws JSONException, which is
					// rethrown unchecked below.
					String app_id = json_obj.getString("app_id");
					String app_signature = json_obj.getString("app_signature");
					// Runs on the handler's thread, locked on cb like every other posted call. The
					// order matters: onCreate passes in the app id and signature before onStart
					// and startSession, and the last step caches a default interstitial so the
					// first show has one ready.
					handler.post(new selfRunnable(cb) { public void run() { synchronized (cb) {
                                cb.onCreate((Activity)(context), app_id, app_signature, ChartboostPlugin.this);
                                cb.onStart((Activity)(context));
								cb.startSession();
								cb.cacheInterstitial();
                            } } });

				} else if (plugin_name.equals("chartboost-show")) {
					// Without a "location" key, the SDK's default location is used.
					if (json_obj != null && json_obj.has("location")) {
						final String location = json_obj.getString("location");
						handler.post(new selfRunnable(cb) { public void run() { synchronized (cb) { cb.showInterstitial(location); } } });
					} else {
						handler.post(new selfRunnable(cb) { public void run() { synchronized (cb) { cb.showInterstitial(); } } });
					}
				} else if (plugin_name.equals("chartboost-cache")) {
					if (json_obj != null && json_obj.has("location")) {
						final String location = json_obj.getString("location");
						handler.post(new selfRunnable(cb) { public void run() { synchronized (cb) { cb.cacheInterstitial(location); } } });
					} else {
						handler.post(new selfRunnable(cb) { public void run() { synchronized (cb) { cb.cacheInterstitial(); } } });
					}
				} else if (plugin_name.equals("chartboost-apps-cache")) {
					handler.post(new selfRunnable(cb) { public void run() { synchronized (cb) { cb.cacheMoreApps(); } } });
				} else if (plugin_name.equals("chartboost-apps-show")) {
					handler.post(new selfRunnable(cb) { public void run() { synchronized (cb) { cb.showMoreApps(); } } });
				}
			} catch (JSONException exc) {
				// Surfaces malformed input to the caller as an unchecked exception.
				throw new RuntimeException(exc);
			}
		}
		return null;
	}
	/**
	 * Holds its own reference to the SDK instance; each command overrides run().
	 */
	class selfRunnable implements Runnable { 
		Chartboost cb; 
		public void run() {} 
		selfRunnable(Chartboost c) { cb=c; } 
	}

    /*
	 *  Chartboost delegate methods 
	 */
	
	/**
	 * Called before requesting an interstitial.
	 * 
	 * @return boolean Whether or not to actually request the interstitial 
	 */
	public boolean shouldRequestInterstitial(String location) {
		// Every should* hook returns true, so requests and displays are never vetoed.
		return true;
	}
	
	/**
	 * Called before requesting the More Apps dialog.
	 * 
	 * @return boolean Whether or not to actually request the More Apps Dialog
	 */
	public boolean shouldRequestMoreApps() {
		return true;
	}
	
	/**
	 * Called before an interstitial will be displayed on the screen. 
	 * 
	 * @return boolean Whether or not to actually display the interstitial  
	 */
	public boolean shouldDisplayInterstitial(String location) {
		return true;
	}
	
	/**
	 * Called before a Chartboost "More Apps" will be displayed on the screen. 
	 * 
	 * @return boolean Whether or not to actually display the More Apps dialog
	 */
	public boolean shouldDisplayMoreApps() {
		return true;
	}
	
	/**
	 * Called after an interstitial has been loaded and cached.
	 */
	public void didCacheInterstitial(String location) {
	}

	/**
	 * Called after a Chartboost "More Apps" dialog has been loaded and cached.
	 */
	public void didCacheMoreApps() {
	}
	
	/**
	 * Called after an interstitial has failed to load.
	 */
	public void didFailToLoadInterstitial(String location) {
	}

	/**
	 * Called after a Chartboost "More Apps" dialog has failed to load.
	 */
	public void didFailToLoadMoreApps() {
	}
	
	/**
	 * Called when an interstitial has been dismissed; caches another one for the same location.
	 */
	public void didDismissInterstitial(String location){
        Log.e("ngine-chartboost", "didFailToLoadInterstitial");
		// Refills the cache for the same location, so the next show for it can be served.
		cb.cacheInterstitial(location);
	}

	/**
	 * Called when an interstitial has been closed.
	 */
	public void didCloseInterstitial(String location){}
	
	/**
	 * Called when a Chartboost More Apps dialog has been dismissed.
	 */
	public void didDismissMoreApps(){}
	
	/**
	 * Called when a Chartboost More Apps dialog has been closed.
	 */
	public void didCloseMoreApps(){}
	
	/**
	 * Called when an interstitial has been clicked by the user. 
	 */
	public void didClickInterstitial(String location){}
	
	/**
	 * Called when Chartboost More Apps has been clicked by the user. 
	 */
	public void didClickMoreApps(){}
	
	/**
	 * Called when an interstitial is shown on the screen
	 */
	public void didShowInterstitial(String location) {
        Log.e("ngine-chartboost", "didShowInterstitial");

    }
	
	/**
	 * Called when Chartboost More Apps is shown on the screen
	 */
	public void didShowMoreApps() {}
	
	/**
	 * Called to decide whether the loading view for More Apps is displayed.
	 *
	 * @return boolean Whether or not to display the loading view
	 */
	public boolean shouldDisplayLoadingViewForMoreApps() {
		return true;
	}
	
	/**
	 * Called to decide whether interstitials are requested in the first user session of the app.
	 * 
	 * @return boolean Whether or not to request an interstitial in the first session of your app
	 */
	public boolean shouldRequestInterstitialsInFirstSession() {
		return true;
	}
	
	
}
