/*
 * Bridges engine messages to an AdMob interstitial. plugin_send turns initialize, load and show
 * messages into tasks posted through runOnUiThread, and a nested AdListener sends the loaded,
 * load-failed and closed callbacks back as events through pushEvent. Initialize must come first:
 * load only logs and show does nothing while interstitial_view is null. Show lowers the music
 * stream volume and records the earlier level and the time, and the close callback calls
 * restoreVolume to put the level back.
 */
package com.nornelin.plugins.admob;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONException;
import org.json.JSONObject;

public class AdmobInterstitials extends NginePlugin {

	/**
	 * Catches any exception thrown inside Run and logs it, so it does not leave run; self holds
	 * the outer plugin so the listener built in the initialize task can be pointed at it.
	 */
	abstract class admobRunnable implements Runnable {

		AdmobInterstitials self = null;

		public abstract void Run();
		admobRunnable(AdmobInterstitials self)
		{
			this.self = self;	
		}
        @Override
        public void run() {
            try {
                Run();
            } catch (Exception e) {
                Log.e("ngine-admob", "Runnable error: " + e.toString());
            }
        }

		
	}
	
	public AdmobInterstitials(Context context)
	{
		super(context);
	}
	
	/**
	 * Set only by the initialize task; a second initialize replaces it with a new ad and a new
	 * listener.
	 */
	private AdmobNgineInterstitial interstitial_view = null;
	/**
	 * Listener bound to one InterstitialAd, which the constructor registers it on; plugin must be
	 * set before any callback fires because each callback dereferences it, and initialize sets it
	 * right after construction.
	 */
	private class AdmobNgineInterstitial extends AdListener
	{
		public InterstitialAd interstitialAd = null;

		public AdmobNgineInterstitial(InterstitialAd interstitialAd) {
			this.interstitialAd = interstitialAd;
			this.interstitialAd.setAdListener(this);
		}
		
		public AdmobInterstitials plugin;

		@Override
		public void onAdClosed() {
			plugin.pushEvent("admob-interstitial-closed", new JSONObject());
			// This is the only place that undoes the volume drop made by the show task.
			plugin.restoreVolume();
			
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			plugin.pushEvent("admob-interstitial-loadfailed", new JSONObject());
		}

		@Override
		public void onAdLeftApplication() {
		}

		@Override
		public void onAdLoaded() {
			plugin.pushEvent("admob-interstitial-loaded", new JSONObject());
			
			
		}


		@Override
		public void onAdOpened() {
		}
	}

	/**
	 * State shared by the show task and restoreVolume: scheduleUnmute is true only when show
	 * actually lowered the volume, muteTime is when it did so, and beforeMute_Volume is the level
	 * to go back to.
	 */
	boolean scheduleUnmute = false;
	long muteTime = 0;
	int beforeMute_Volume = 0;
	
		
	// Restores the music volume lowered before the ad, unless more than two minutes have passed
	void restoreVolume()
	{
		if( scheduleUnmute )
		{
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE); 
	
			// For example, an ad closed 90 seconds after show gives 90 < 120 and the level is
			// restored; after 150 seconds the volume is left alone.
			long muteDurationSeconds = (System.currentTimeMillis() - muteTime) / 1000;
			if( muteDurationSeconds < 120 )
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, beforeMute_Volume, 0);
			}

			// Cleared in both cases, so a repeated close callback cannot restore a second time.
			scheduleUnmute = false;
		}
	}
	
	@Override
	public String plugin_send(String type, JSONObject json_obj) {
		Log.e("ngine-admob", type + " - " + json_obj.toString());
	
		
		try {
			if( type.equals("admob-interstitial-initialize") )
			{
				// A missing unit_id throws inside Run, is logged below, and leaves
				// interstitial_view at its previous value.
				runOnUiThread( new admobRunnable(this) {
					@Override
					public void Run()
					{
						try
						{
							InterstitialAd interstitialAd = new InterstitialAd(getContext());
							interstitialAd.setAdUnitId(json_obj.getString("unit_id"));

							AdmobNgineInterstitial tempInterstitial = new AdmobNgineInterstitial(interstitialAd);
							tempInterstitial.plugin = self;
							interstitial_view = tempInterstitial;
						}
						catch( Exception e )
						{
							Log.e("ngine-admob", e.toString());
						}
					}
				});
			}
			else if( type.equals("admob-interstitial-load") )
			{
				runOnUiThread( new admobRunnable(this) {
					@Override
					public void Run()
					{
						AdmobNgineInterstitial interstitial = interstitial_view;
						if( interstitial != null )
						{
							// An ad that is loading or already loaded is not requested again; an
							// already loaded one re-sends the loaded event so the caller still
							// gets its answer.
							if( interstitial.interstitialAd.isLoading() )
							{
								Log.d("ngine-admob", "Ad loading, skipping load request");
							}
							else if( interstitial.interstitialAd.isLoaded() )
							{
								Log.d("ngine-admob", "Ad already loaded, skipping load request");
								pushEvent("admob-interstitial-loaded", new JSONObject());
							}
							else
							{
								interstitial.interstitialAd.loadAd(new AdRequest.Builder().build());
							}
						}
						else
						{
							Log.e("ngine-admob", "no ad view has been found.");
						}	
					}
				});				
			}
			else if( type.equals("admob-interstitial-show") )
			{
				// Read before posting, so a missing mute key throws JSONException, is logged by
				// the outer catch and posts nothing.
				final boolean mute = json_obj.getBoolean("mute");
				runOnUiThread( new admobRunnable(this) {
					@Override
					public void Run()
					{
						AdmobNgineInterstitial interstitial = interstitial_view;
						// Without a loaded ad nothing shows and no close would restore the music.
						if( interstitial == null || !interstitial.interstitialAd.isLoaded() )
							return;

						try {
							MobileAds.setAppMuted(mute);
						} catch( Exception e ) {
							Log.e("ngine-admob", "AdMob setAppMuted failed: " + e.toString());
						}

						try {
							AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE); 

							beforeMute_Volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							// Reset first so that only a drop made by this show gets undone, not
							// one left over from an earlier show.
							scheduleUnmute = false;
							
							muteTime = System.currentTimeMillis();
							
							// With a volume of 10, mute sets it to 1 and no mute sets it to 10 / 2
							// = 5; with 3 and no mute it becomes max(1, 1) = 1; a volume of 0 or 1
							// is never changed and no restore is scheduled.
							if( mute )
							{
								if( beforeMute_Volume > 1 )
								{
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
									scheduleUnmute = true;
								}
							}
							else
							{
								if( beforeMute_Volume > 1 )
								{
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, beforeMute_Volume / 2), 0);
									scheduleUnmute = true;
								}
							}
						} catch( Exception e ) {
							// No restore is scheduled on failure, so the close callback leaves the
							// volume alone.
							scheduleUnmute = false;
							Log.e("ngine-admob", "Mute before ad show failed: " + e.toString());
						}
						
						
						
						
						if( interstitial != null && interstitial.interstitialAd.isLoaded()) {
							interstitial.interstitialAd.show();
						}
					}
				});				
			}
		} catch (JSONException e) {
			Log.e("ngine-admob", type + " - " + json_obj.toString() + " -- " + e.toString());
		}
		
		// Every message returns null; results reach the engine only as events.
		return null;
	}

	@Override
	public String getPluginPrefix() {
		// Every message type handled here and every event pushed starts with this prefix.
		return "admob-interstitial";
	}



	
	
}
