/*
 * Forwards engine analytics commands to Google Analytics. plugin_send matches the command name and
 * reads the JSON fields on the caller's thread. It then posts a Runnable to handler, so Tracker
 * calls run on the handler's thread in the order they were posted. mTracker is shared state:
 * "ga-set-tracker" assigns it, and every other command sends through it. A bad or missing JSON
 * field throws before anything is posted, while failures inside a Runnable are only logged.
 */
package com.nornelin.plugins.googleanalytics;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsPlugin extends NginePlugin {

    private static final String GA_PROPERTY_ID = "UA-XXXX-Y";

    /**
     * Assigned only by the "ga-set-tracker" Runnable and read by the other Runnables, so in this
     * code it is only touched on the handler's thread. A later "ga-set-tracker" replaces it.
     */
    private Tracker mTracker;
    /**
     * Obtained once in the constructor and used only to create trackers.
     */
    private GoogleAnalytics mGa;

    @Override
    public String getPluginPrefix() {

        return "ga";
        
    }

    public GoogleAnalyticsPlugin(Context context, Handler handler) {
        super(context, handler);
        mGa = GoogleAnalytics.getInstance(context);
    }
    
    @Override
    public String plugin_send(final String plugin_name, final JSONObject json_obj) {
        try {
        	// Must be sent before any hit: until then mTracker is null, and the resulting
        	// exception is caught and logged, so those hits are dropped.
        	if( plugin_name.equals("ga-set-tracker") ) {
        		// The field is read before posting, so a missing "trackingId" throws here and no
        		// tracker is created.
        		final String trackingId = json_obj.getString("trackingId");
        		handler.post(new Runnable() {
        			@Override
                    public void run() {
                        try {
                            // If newTracker fails, the catch below logs the error and mTracker
                            // keeps its previous value.
                            mTracker = mGa.newTracker(trackingId);
                            // Provide unhandled exception reports through the new tracker
                            Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                                    mTracker,                                   // Currently used Tracker.
                                    Thread.getDefaultUncaughtExceptionHandler(),// Current default uncaught exception handler.
                                    context);                                                // Context of the application.

                            // The reporter wraps whatever the default handler was, so uncaught
                            // exceptions are still passed on to it. Each further "ga-set-tracker"
                            // wraps the previous reporter in a new one.
                            Thread.setDefaultUncaughtExceptionHandler(myHandler);

                        } catch (Exception e) {
                            Log.e("ngine-ga", e.toString());
                        }
        			}
        		});
        	} else if( plugin_name.equals("ga-screen-view") ) {
        		final String name = json_obj.getString("name");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Values set on a tracker persist, so this screen name also applies to
                            // later hits sent through the same tracker.
                            mTracker.setScreenName(name);
                            mTracker.send(new HitBuilders.AppViewBuilder().build());
                        } catch (Exception e) {
                            Log.e("ngine-ga", e.toString());
                        }
                    }
                });
            } else if( plugin_name.equals("ga-event") ) {
                final String category = json_obj.getString("category");
                final String action = json_obj.getString("action");
                final String label = json_obj.getString("label");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                            // An empty string counts as "not set". For example, category "Menu",
                            // action "Open" and label "" send an event without a label. The keys
                            // themselves are still required by getString.
                            if (category.length() != 0) { builder.setCategory(category); }
                            if (action.length() != 0) {builder.setAction(action); }
                            if (label.length() != 0) {builder.setLabel(label); }
                            mTracker.send(builder.build());
                        }
                        catch (Exception e) {
                            Log.e("ngine-ga", e.toString());
                        }

                    }
                });
            }  else if( plugin_name.equals("ga-timing") ) {
                final String category = json_obj.getString("category");
                // getLong also accepts a numeric string, for example "250" becomes 250. A
                // non-numeric value throws JSONException.
                final Long value = json_obj.getLong("value");
                final String variable = json_obj.getString("variable");
                final String label = json_obj.getString("label");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The value is always set, while the other three fields follow the
                            // same empty-string rule as "ga-event".
                            HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder().setValue(value);
                            if (category.length() != 0) { builder.setCategory(category); }
                            if (variable.length() != 0) { builder.setVariable(variable); }
                            if (label.length() != 0) { builder.setLabel(label); }
                            mTracker.send(builder.build());
                        }
                        catch (Exception e) {
                            Log.e("ngine-ga", e.toString());
                        }
                    }
                });
            } else if( plugin_name.equals("ga-exception") ) {
                final String desc = json_obj.getString("desc");
                // getBoolean accepts true or false, or the strings "true" and "false". Anything
                // else throws JSONException.
                final Boolean fatal = json_obj.getBoolean("fatal");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mTracker.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(desc).setFatal(fatal).build());
                        }
                        catch (Exception e) {
                            Log.e("ngine-ga", e.toString());
                        }

                    }
                });
            } else if( plugin_name.equals("ga-social-action") ) {
                final String network = json_obj.getString("network");
                final String action = json_obj.getString("action");
                final String target = json_obj.getString("target");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Unlike events, all three fields are passed through even when they
                            // are empty.
                            mTracker.send(new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).setTarget(target).build());
                        }
                        catch (Exception e) {
                            Log.e("ngine-ga", e.toString());
                        }
                    }
                });
            } else if( plugin_name.equals("ga-set-userid") ) {
                final String userid = json_obj.getString("userid");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // "&uid" is the Measurement Protocol user-ID parameter. Setting it on
                            // the tracker attaches it to hits sent afterwards, and nothing is sent
                            // by this call.
                            mTracker.set("&uid", userid);
                        }
                        catch (Exception e) {
                            Log.e("ngine-ga", e.toString());
                        }
                    }
                });
            }

        }
        catch(JSONException exc) {
        	// Field errors reach the caller as an unchecked exception, and nothing is posted for
        	// that call.
        	throw new RuntimeException(exc);
        }
        // The result is null for every name, and unrecognised names are ignored.
        return null;
    }
}
