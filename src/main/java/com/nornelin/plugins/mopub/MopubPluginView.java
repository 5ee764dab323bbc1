/*
 * Connects a host engine to MoPub banner and interstitial ads through string commands with JSON
 * arguments. plugin_send hands out integer ids at once on the caller's thread, and posts most of
 * the actual ad work to the Handler given to the constructor. Wrapper objects are kept in two maps
 * keyed by id, and every access to a map is synchronized on that map. Ad listener callbacks push
 * small JSON events into each wrapper's own queue, and plugin_handle and
 * plugin_handle_interstitial poll those queues one event per call. A banner is shown by adding its
 * wrapper as a child of this layout, with a position and an optional scale.
 */
package com.nornelin.plugins.mopub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MopubPluginView extends AbsoluteLayout
{
	/**
	 * Runnable base that carries a reference to the outer layout, so posted anonymous bodies reach
	 * it through self; every post in this file uses the one-argument form, which leaves view null.
	 */
	abstract class selfRunnable implements Runnable
	{
		MopubPluginView self; MopubNgineView view; 
		selfRunnable(MopubPluginView self, MopubNgineView view) {
			this.self = self;
			this.view = view;
		}
		selfRunnable(MopubPluginView self) {
			this(self, null);
		}
		
		@Override
		public abstract void run();
	};

	/**
	 * Every command except mopub-get-size does its ad work in runnables posted here rather than on
	 * the caller's thread.
	 */
	private Handler handler;
	/**
	 * Next id to hand out, shared by banners and interstitials, so ids are unique across both
	 * maps: creating a banner and then an interstitial yields 0 and then 1. It only grows, so a
	 * destroyed id is never handed out again.
	 */
	private int last_id;
	/**
	 * Posted runnables write this map while plugin_handle and mopub-get-size read it from the
	 * caller's thread, hence the locking on it everywhere.
	 */
	private HashMap<Integer, MopubNgineView> ad_views;
	private HashMap<Integer, MopubNgineInterstitial> interstitial_views;
	
	public MopubPluginView(Context context, Handler handler)
	{
		super(context, null);
		this.last_id = 0;
		this.ad_views = new HashMap<Integer, MopubNgineView>();
		this.interstitial_views = new HashMap<Integer, MopubNgineInterstitial>();
		
		this.handler = handler;
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		
		// Reports an app open once per construction; any exception is only logged, so the layout
		// is still built.
		try
		{
			MoPubConversionTracker tracker = new MoPubConversionTracker();
			tracker.reportAppOpen(context);
		}
		catch(Exception exc)
		{
			Log.e("mopub-conversion-tracker-exc", exc.toString());
		}
	}
	
	/**
	 * Returns one pending banner event as JSON text with "id" added, taking the first non-empty
	 * queue in HashMap iteration order, or null when every queue is empty. Callers must poll
	 * repeatedly to drain all the events.
	 */
	public String plugin_handle()
	{
		synchronized(ad_views)
		{
		  Iterator i = ad_views.entrySet().iterator();
		  while(i.hasNext())
		  {
		    Map.Entry pairs = (Map.Entry)i.next();
		    Integer id = (Integer)pairs.getKey();
		    MopubNgineView view = (MopubNgineView)pairs.getValue();
		    // Same lock the listener callbacks take when they offer events.
		    synchronized(view.event_queue)
		    {
			    JSONObject event_data = view.event_queue.poll();
			    if(event_data != null)
			    {
			    	try
			    	{
			    		event_data.put("id", id);
			    	}
				    catch(JSONException exc)
				    {
				    }
			    	return event_data.toString();
			    }
		    }
		  }
	    }
		return null;
	}
	
	/**
	 * Same as plugin_handle, but it drains the interstitial queues.
	 */
	public String plugin_handle_interstitial()
	{
		synchronized(interstitial_views)
		{
		  Iterator i = interstitial_views.entrySet().iterator();
		  while(i.hasNext())
		  {
		    Map.Entry pairs = (Map.Entry)i.next();
		    Integer id = (Integer)pairs.getKey();
		    MopubNgineInterstitial view = (MopubNgineInterstitial)pairs.getValue();
		    synchronized(view.event_queue)
		    {
			    JSONObject event_data = view.event_queue.poll();
			    if(event_data != null)
			    {
			    	try
			    	{
			    		event_data.put("id", id);
			    	}
				    catch(JSONException exc)
				    {
				    }
			    	return event_data.toString();
			    }
		    }
		  }
	    }
		return null;
	}
	
	/**
	 * Returns the new id as a string for create commands, "OK" for load commands and a JSON size
	 * object for mopub-get-size, otherwise null. A field missing before a post throws on the
	 * caller's thread; one read inside a posted runnable throws on the handler thread.
	 */
	public String plugin_send(String plugin_name, final JSONObject json_obj)
	{
		Log.e("ngine-mopub", plugin_name + " - " + json_obj.toString());
		try
		{
			final int id_to_use;
			if(plugin_name.equals("mopub-interstitial-create"))
			{
				// The id is reserved before the wrapper exists, so the caller gets it at once; the
				// map entry appears only when the posted runnable runs. Posts on the same handler
				// run in order, so a later load for this id still finds the entry.
				id_to_use = last_id;
				++last_id;
				
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						try
						{
							// The context is cast to Activity, so this layout must be built with
							// an Activity context or the cast fails on the handler thread.
							MopubNgineInterstitial mopub_view = this.self.new MopubNgineInterstitial(new MoPubInterstitial((Activity)this.self.getContext(), json_obj.getString("unit_id")));
							if(json_obj.has("keywords"))
							{
								mopub_view.mopub.setKeywords(json_obj.getString("keywords"));
							}
							
							synchronized(this.self.interstitial_views)
							{
								this.self.interstitial_views.put(id_to_use, mopub_view);
							}
						}
						catch(JSONException exc)
						{
							throw new RuntimeException(exc);
						}
					}
				});
				
				return Integer.toString(id_to_use);
			}
			else if(plugin_name.equals("mopub-interstitial-load"))
			{
				// The id is read before posting, so a missing id fails in the caller.
				final int ad_id = json_obj.getInt("id");
				
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						synchronized(this.self.interstitial_views)
						{
							MopubNgineInterstitial mopub_view = this.self.interstitial_views.get(ad_id);
							if(mopub_view != null)
							{
								mopub_view.mopub.load();
							}
							else
							{
								Log.e("ngine", String.format("no ad view has been found: %d", ad_id));
							}
						}
					}
				});
				return "OK";
			}
			else if(plugin_name.equals("mopub-interstitial-show"))
			{
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						try
						{
							synchronized(this.self.interstitial_views)
							{
								// Unlike load, the id is read inside the runnable here.
								MopubNgineInterstitial mopub_view = this.self.interstitial_views.get(json_obj.getInt("id"));
								if(mopub_view != null)
								{
									mopub_view.mopub.show();
								}
							}
						}
						catch(JSONException exc)
						{
							throw new RuntimeException(exc);
						}
					}
				});
			}
			else if(plugin_name.equals("mopub-interstitial-destroy"))
			{
				final int ad_id = json_obj.getInt("id");
				
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						synchronized(this.self.interstitial_views)
						{
							MopubNgineInterstitial mopub_view = this.self.interstitial_views.get(ad_id);
							if(mopub_view != null)
							{
								mopub_view.mopub.destroy();
							}
							this.self.interstitial_views.remove(ad_id);
						}
					}
				});
			}
			
			
			// Separate if-chain: interstitial-show and interstitial-destroy have no return, so
			// they fall through here, match no name and reach the final return null.
			if(plugin_name.equals("mopub-create"))
			{
				id_to_use = last_id;
				++last_id;
				
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						try
						{
							// The wrapper hosts the new MoPubView as its single child.
							MopubNgineView mopub_view = this.self.new MopubNgineView(this.self.getContext(), new MoPubView(this.self.getContext()));
							mopub_view.mopub_view.setAdUnitId(json_obj.getString("unit_id"));
							
							if(json_obj.has("keywords"))
							{
								mopub_view.mopub_view.setKeywords(json_obj.getString("keywords"));
							}
							
							synchronized(this.self.ad_views)
							{
								this.self.ad_views.put(id_to_use, mopub_view);
							}
						}
						catch(JSONException exc)
						{
							throw new RuntimeException(exc);
						}
					}
				});
				
				return Integer.toString(id_to_use);
			}
			else if(plugin_name.equals("mopub-load"))
			{
				final int ad_id = json_obj.getInt("id");
				
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						synchronized(this.self.ad_views)
						{
							MopubNgineView mopub_view = this.self.ad_views.get(ad_id);
							if(mopub_view != null)
							{
								mopub_view.mopub_view.loadAd();
							}
							else
							{
								Log.e("ngine", String.format("no ad view has been found: %d", ad_id));
							}
						}
					}
				});
			
				return "OK";
			}
			else if(plugin_name.equals("mopub-show"))
			{
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						try
						{
							synchronized(this.self.ad_views)
							{
								MopubNgineView mopub_view = this.self.ad_views.get(json_obj.getInt("id"));
								if(mopub_view != null)
								{
									// Sizes the inner MoPubView to the ad's pixel size before the
									// scale is derived from that size.
									mopub_view.set_layout_parameters();
									float width = mopub_view.getAdWidth();
									float height = mopub_view.getAdHeight();
									
									float x_scale = 1;
									float y_scale = 1;
									
									// Example: at density 2 an ad reporting 320 gives getAdWidth
									// 640; a requested width of 320 makes x_scale 0.5. A zero ad
									// size keeps the scale at 1 instead of dividing by zero.
									if(json_obj.has("width"))
									{
										width = (float)json_obj.getDouble("width");
										x_scale = (mopub_view.getAdWidth() > 0) ? width / mopub_view.getAdWidth() : 1;
									}
									
									if(json_obj.has("height"))
									{
										height = (float)json_obj.getDouble("height");
										y_scale = (mopub_view.getAdHeight() > 0) ? height / mopub_view.getAdHeight() : 1;
									}
									
									
									mopub_view.setScale(x_scale, y_scale);
									// left and top are required; if either is missing,
									// JSONException is rethrown on the handler thread. The
									// position is relative to this layout.
									mopub_view.setLayoutParams(new LayoutParams((int)width, (int)height, (int)json_obj.getDouble("left"), (int)json_obj.getDouble("top")));
	
									
									// Showing again only updates the size and position; adding a
									// view that already has a parent would throw
									// IllegalStateException.
									if(this.self.indexOfChild(mopub_view) == -1)
									{
										this.self.addView(mopub_view);
									}
								}
								else
								{
									Log.e("ngine", String.format("no ad view has been found: %d", json_obj.getInt("id")));
								}
							}
						}
						catch(JSONException exc)
						{
							throw new RuntimeException(exc);
						}
					}
				});
			}
			else if(plugin_name.equals("mopub-get-size"))
			{
			   // Runs synchronously on the caller's thread, so right after mopub-create the posted
			   // runnable may not have run yet, and the 1-valued placeholder comes back.
			   synchronized(ad_views)
			   {
				  int ad_id = json_obj.getInt("id");
				  MopubNgineView mopub_view = ad_views.get(ad_id);
				  
				  if(mopub_view != null)
				  {
					  JSONObject return_object = new JSONObject();
					  // width and height are density-scaled pixels; the original_ values are the
					  // sizes as MoPubView reports them.
					  return_object.put("width", mopub_view.getAdWidth());
					  return_object.put("height", mopub_view.getAdHeight());
					  return_object.put("original_width", mopub_view.mopub_view.getAdWidth());
					  return_object.put("original_height", mopub_view.mopub_view.getAdHeight());
					  
					  return return_object.toString();
				  }
				  else
				  {
					  Log.e("ngine", String.format("no ad view has been found: %d", ad_id));
					  
					  JSONObject return_object = new JSONObject();
					  // An unknown id yields 1 in every field rather than an error.
					  return_object.put("width", 1);
					  return_object.put("height", 1);
					  return_object.put("original_width", 1);
					  return_object.put("original_height", 1);
					  
					  return return_object.toString();
				  }
			   }
			}
			else if(plugin_name.equals("mopub-hide"))
			{
				final int ad_id = json_obj.getInt("id");
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						synchronized(this.self.ad_views)
						{
							MopubNgineView mopub_view = this.self.ad_views.get(ad_id);
							if(mopub_view != null)
							{
								// Hiding keeps the wrapper in the map, so a later mopub-show adds
								// it back.
								if(this.self.indexOfChild(mopub_view) != -1)
								{
									this.self.removeView(mopub_view);
								}
							}
							else
							{
								Log.e("ngine", String.format("no ad view has been found: %d", ad_id));
							}
						}
					}
				});
			}
			else if(plugin_name.equals("mopub-destroy"))
			{
				final int ad_id = json_obj.getInt("id");
				handler.post(new selfRunnable(this)
				{
					public void run()
					{
						synchronized(this.self.ad_views)
						{
							MopubNgineView mopub_view = this.self.ad_views.get(ad_id);
							if(mopub_view != null)
							{
								if(this.self.indexOfChild(mopub_view) != -1)
								{
									this.self.removeView(mopub_view);
								}
								
								// The wrapper leaves the layout before the ad is destroyed, and
								// then the id is dropped from the map.
								mopub_view.mopub_view.destroy();
								this.self.ad_views.remove(ad_id);
							}
							else
							{
								Log.e("ngine", String.format("no ad view has been found: %d", ad_id));
							}
						}
					}
				});
			}
		}
		catch(JSONException exc)
		{
			throw new RuntimeException(exc);
		}
		return null;
	}
	
	/**
	 * Layout that holds one banner, turns its listener callbacks into queued events and draws and
	 * hit-tests it at a scale.
	 */
	private class MopubNgineView extends AbsoluteLayout implements MoPubView.OnAdClickedListener, MoPubView.OnAdLoadedListener, MoPubView.OnAdFailedListener, MoPubView.OnAdWillLoadListener
	{
		public MoPubView mopub_view;
		/**
		 * Scale factors used by draw, invalidateChildInParent and dispatchTouchEvent.
		 */
		private float scaleX = 1.0f;
		private float scaleY = 1.0f;
		/**
		 * Filled by the callbacks and drained by plugin_handle; both sides lock the queue itself.
		 */
		public LinkedList<JSONObject> event_queue;
		
		public MopubNgineView(Context context, MoPubView mopub_view)
		{
			super(context);
			
			event_queue = new LinkedList<JSONObject>();
			
			this.mopub_view = mopub_view;
			this.mopub_view.setOnAdClickedListener(this);
			this.mopub_view.setOnAdFailedListener(this);
			this.mopub_view.setOnAdLoadedListener(this);
			this.mopub_view.setOnAdWillLoadListener(this);
			
			this.addView(mopub_view);
		}
		
		public void setScale(float scaleX, float scaleY)
		{
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			// At unit scale the view is flagged as not drawing itself and its drawing cache is
			// off; any other scale turns both on, with a high-quality cache.
			if(scaleX == 1.0f && scaleY == 1.0f)
			{
				   this.setWillNotDraw(true);
				   this.setDrawingCacheEnabled(false);
			}
			else
			{
				   setWillNotDraw(false);
				   this.setDrawingCacheEnabled(true);
				   // high quality drawing cache
				   this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
			}
		}
		
		/**
		 * Each callback enqueues one {"event": ...} object; plugin_handle adds the id later.
		 */
		public void OnAdLoaded(MoPubView m)
		{
			Log.e("ngine-mopub", "OnAdLoaded");
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("event", "loaded");
			}
			catch(JSONException exc)
			{}
			synchronized(event_queue)
			{
				event_queue.offer(obj);
			}
		}
		
		public void OnAdWillLoad(MoPubView m, String url)
		{
			Log.e("ngine-mopub", "OnAdWillLoad");
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("event", "willload");
				// willload also carries the URL passed to the callback.
				obj.put("url", url);
			}
			catch(JSONException exc)
			{}
			synchronized(event_queue)
			{
				event_queue.offer(obj);
			}
		}
		
		public void OnAdFailed(MoPubView m)
		{
			Log.e("ngine-mopub", "OnAdFailed");
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("event", "failed");
			}
			catch(JSONException exc)
			{}
			synchronized(event_queue)
			{
				event_queue.offer(obj);
			}
		}
		
		public void OnAdClicked(MoPubView m)
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("event", "clicked");
			}
			catch(JSONException exc)
			{}
			synchronized(event_queue)
			{
				event_queue.offer(obj);
			}
		}
		

		
		/**
		 * Maps the child's dirty rectangle into this view's scaled coordinates: (10,10,100,50) at
		 * scale 0.5 becomes (5,5,50,25); invalidate() also redraws the wrapper itself.
		 */
		public ViewParent invalidateChildInParent(int[] location, Rect dirty)
		{
			invalidate();
			return super.invalidateChildInParent(location, new Rect((int)(dirty.left * scaleX), (int)(dirty.top * scaleY), (int)(dirty.right * scaleX), (int)(dirty.bottom * scaleY)));
		}
		
		
		/**
		 * Divides touch coordinates by the scale to reach the child's unscaled space: x=160 at
		 * scaleX 0.5 is delivered as 320.
		 */
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			if(scaleX == 1.0f && scaleY == 1.0f)
			{
				return super.dispatchTouchEvent(ev);
			}
			
			// When scaled, multi-touch events are consumed and not passed on.
			if(ev.getPointerCount() > 1)
			{
				return true;
			}
			
			// This obtain overload copies only the first pointer's coordinates.
			ev = MotionEvent.obtain(
								   ev.getDownTime(),
								   ev.getEventTime(),
								   ev.getAction(),
								   ev.getX() / scaleX,
								   ev.getY() / scaleY,
								   ev.getPressure(),
								   ev.getSize(),
								   ev.getMetaState(),
								   ev.getXPrecision(),
								   ev.getYPrecision(),
								   ev.getDeviceId(),
								   ev.getEdgeFlags());
			return super.dispatchTouchEvent(ev);
		}
		
        /**
         * The ad width from MoPubView times the display density, in pixels: 320 at density 1.5
         * gives 480.
         */
        public float getAdWidth()
        {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            return mopub_view.getAdWidth() * metrics.density;
            
        }
        
        public float getAdHeight()
        {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            return mopub_view.getAdHeight() * metrics.density;
        }
        
        /**
         * Places the inner view at 0,0 inside the wrapper at its pixel size.
         */
        public void set_layout_parameters()
        {
          mopub_view.setLayoutParams(new AbsoluteLayout.LayoutParams((int)getAdWidth(),(int)getAdHeight(),0,0));
        }

		
		/**
		 * Scales the canvas about the origin before the children draw; restoring to the saved
		 * counts keeps the scale from leaking to sibling views.
		 */
		public void draw(Canvas canvas)
		{
			int outerSaveCount = canvas.save();
			
			canvas.scale(scaleX, scaleY, 0, 0);
			
			int innerSaveCount = canvas.save();
			super.draw(canvas);      
			canvas.restoreToCount(innerSaveCount);
			
			canvas.restoreToCount(outerSaveCount);
	    }
		 
	};
	
	/**
	 * Not a view: it only relays interstitial callbacks into event_queue for
	 * plugin_handle_interstitial.
	 */
	private class MopubNgineInterstitial implements MoPubInterstitial.MoPubInterstitialListener
	{
		public MoPubInterstitial mopub;
		public LinkedList<JSONObject> event_queue;
		
		public MopubNgineInterstitial(MoPubInterstitial mopub)
		{
			event_queue = new LinkedList<JSONObject>();
			
			this.mopub = mopub;
			this.mopub.setListener(this);
		}

		@Override
		public void OnInterstitialLoaded()
		{
			// A loaded callback while the interstitial is not ready is queued as failed.
			if(mopub.isReady())
			{
				JSONObject obj = new JSONObject();
				try
				{
					obj.put("event", "loaded");
				}
				catch(JSONException exc)
				{
				}
				synchronized(event_queue)
				{
					event_queue.offer(obj);
				}
			}
			else
			{
				JSONObject obj = new JSONObject();
				try
				{
					obj.put("event", "failed");
				}
				catch(JSONException exc)
				{
				}
				synchronized(event_queue)
				{
					event_queue.offer(obj);
				}
			}
			
		}

		@Override
		public void OnInterstitialFailed()
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("event", "failed");
			}
			catch(JSONException exc)
			{
			}
			synchronized(event_queue)
			{
				event_queue.offer(obj);
			}
		}
	};
};
