/*
 * Connects engine messages to Firebase Analytics and Remote Config, using handles obtained once in
 * the constructor. plugin_send dispatches on the event string. The analytics calls and the token
 * request are posted as SafeRunnable tasks through runOnUiThread and return null. The Remote
 * Config calls run on the calling thread: get-value returns a JSON string directly, and fetch
 * reports its outcome later as a firebase-remote-fetched event. The instance ID token is pushed as
 * a firebase-token event at construction and again whenever firebase-request-token arrives.
 */
package com.nornelin.plugins.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePlugin extends NginePlugin {
  	
	private FirebaseAnalytics mAnalytics;
    private FirebaseRemoteConfig mRemoteConfig;

	static int activityCode = 1236969; 
	private boolean resolveConflicts = false;
	
	/**
	 * A null token pushes nothing; the engine can ask again with firebase-request-token.
	 */
	private void reportToken()
	{
		String token = FirebaseInstanceId.getInstance().getToken();
		if( token != null )
		{
			try
			{

				JSONObject obj = new JSONObject();

				obj.put("token", token);
				
				pushEvent("firebase-token", obj);
			}
			catch(Exception e)
			{
				Log.e("ngine-firebase", e.toString());
			}
		}
	}

	public FirebasePlugin(Context context) {
        super(context);
		mAnalytics = FirebaseAnalytics.getInstance(context);  
		mRemoteConfig = FirebaseRemoteConfig.getInstance();
		reportToken();
	}
	
    /**
     * Anything Double.parseDouble accepts counts as numeric, for example "12.5", "-3", "1e3" or
     * "NaN".
     */
    public static boolean isNumeric(String str)  
    {  
      try  
      {  
        Double.parseDouble(str);  
      }  
      catch(NumberFormatException nfe)  
      {  
        return false;  
      }  
      return true;  
    }		
	
    /**
     * null and strings no longer than len come back unchanged; with len 40, a 50-character name
     * keeps its first 40 characters.
     */
    public static String truncate(String str, int len)
    {
    	if( str == null )
    	{
    		return str;
    	}
    	else if( str.length() <= len )
    	{
    		return str;
    	}
    	else
    	{
    		return str.substring(0, len);
    	}
    }    
	
	@Override
	public String plugin_send(String event, JSONObject json_obj) {
		
		try {
				if( event.equals("firebase-event") )
				{
					// Read on the calling thread, so a missing name throws before any task is
					// posted.
					final String name = json_obj.getString("name");
					
					runOnUiThread( new SafeRunnable() {
						 
						@Override
						public void Run()
						{
							try {
								// Truncation happens before the dash replacement, so
								// "level-complete" is logged as "level_complete" and no name is
								// longer than 40 characters.
								mAnalytics.logEvent(truncate(name,40).replace('-', '_'), new Bundle());
								
							} catch( Exception e ) {
								Log.e("ngine-firebase", e.toString());
							}	
						}
					});

				}
				else if( event.equals("firebase-event-map") )
				{
					// Parameters are copied into a plain map before posting; each value is read
					// with getString, so a JSON number arrives as text and is parsed back into a
					// double below.
					final HashMap<String, String> parametersFinal= new HashMap<String, String>();
					JSONObject parameters = json_obj.getJSONObject("parameters");
					// names() gives null for an empty object, but the loop then runs zero times
					// and never touches keys.
					JSONArray keys = parameters.names();
					for( int i=0; i< parameters.length(); ++i )
					{
						parametersFinal.put( keys.getString(i), parameters.getString(keys.getString(i)) );
					}
					final String name = json_obj.getString("name");
					
					runOnUiThread( new SafeRunnable() {
						 
						@Override
						public void Run()
						{
							try {
								Bundle bundleParameters = new Bundle();
								
								// Numeric values are sent as doubles, everything else as strings
								for( Map.Entry<String,String> entry : parametersFinal.entrySet() )
								{
									String key = entry.getKey();
									String value = entry.getValue();
									
									if( isNumeric(value) )
									{
										bundleParameters.putDouble(key, Double.parseDouble(value));
									}
									else
									{
										bundleParameters.putString(key, value);	
									}
								}
								
								mAnalytics.logEvent(truncate(name,40).replace('-', '_'), bundleParameters);
								
							} catch( Exception e ) {
								Log.e("ngine-firebase", e.toString());
							}
						}
					});

				}
				else if( event.equals("firebase-set-user-property") )
				{
					final String name = json_obj.getString("name");
					final String value = json_obj.getString("value");

					runOnUiThread(new SafeRunnable() {

						@Override
						public void Run() {
							try {
								mAnalytics.setUserProperty(name, value);

							} catch (Exception e) {
								Log.e("ngine-firebase", e.toString());
							}
						}
					});

				}
				else if( event.equals("firebase-set-user-id") )
                {
                    final String userid = json_obj.getString("userid");
                    runOnUiThread(new SafeRunnable() {
                        @Override
                        public void Run() {
                            try {
                                mAnalytics.setUserId(userid);
                            }
                            catch(Exception e) {
                                Log.e("ngine-firebase", e.toString());
                            }
                        }
                    });
                }
                else if( event.equals("firebase-set-current-screen") ) {
                    final String name = json_obj.getString("name");
                    runOnUiThread( new SafeRunnable() {
                        @Override
                        public void Run() {
                            try {
                                // The plugin's context is cast to Activity; if it is not one, the
                                // ClassCastException is caught and logged.
                                mAnalytics.setCurrentScreen((Activity) FirebasePlugin.this.context, name, null);
                            }
                            catch(Exception e) {
                                Log.e("ngine-firebase", e.toString());
                            }
                        }
                    });
                }
                else if (event.equals("firebase-request-token") ) {
                        runOnUiThread( new SafeRunnable() {
                            @Override
                            public void Run() {
                                reportToken();
                            }
                        });
                }
                else if (event.equals("firebase-remote-get-value") ) {
                    // Runs synchronously, and its answer is the only non-null return of
                    // plugin_send; only a remote value includes "value", for example
                    // {"source":"remote","value":"5"}, while static and default answers carry the
                    // source alone.
                    String key = json_obj.getString("key");
                    FirebaseRemoteConfigValue value = mRemoteConfig.getValue(key);
                    JSONObject answer = new JSONObject();
                    if (value != null) {
                        int source = value.getSource();
                        if (source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                            answer.put("source", "remote");
                            answer.put("value", value.asString());
                        }
                        else if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC)
                            answer.put("source", "static");
                        else if (source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT)
                            answer.put("source", "default");
                    }
                    else
                        answer.put("source","null");

                    return answer.toString();
                }
                else if (event.equals("firebase-remote-activateFetched")) {
                    // Applies the most recently fetched values so that later get-value calls can
                    // see them.
                    mRemoteConfig.activateFetched();
                }
                else if (event.equals("firebase-remote-fetch"))
                {
                    // Defaults to 12*60*60 = 43200 seconds (12 hours) unless
                    // cacheExpirationSeconds is given.
                    int expiration = 12*60*60;
                    expiration = json_obj.optInt("cacheExpirationSeconds",expiration);
                    // A failed fetch pushes success "0" from this listener, and the completion
                    // listener returns early for it, so the failure produces no second event.
                    mRemoteConfig.fetch(expiration).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e("ngine-firebase", e.toString());
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("success","0");
                                pushEvent("firebase-remote-fetched", obj);
                            }
                            catch (JSONException ex) {
                                Log.e("ngine-firebase", ex.toString());
                            }
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                                // A failed fetch is reported by the failure listener above.
                                if (!task.isSuccessful())
                                    return;
                                try {
                                    JSONObject obj = new JSONObject();
                                    // Only successful tasks reach this point, so the value pushed
                                    // here is "1".
                                    obj.put("success", task.isSuccessful()?"1":"0");
                                    pushEvent("firebase-remote-fetched", obj);
                                }
                                catch (JSONException ex) {
                                    Log.e("ngine-firebase", ex.toString());
                                }
                        }
                    });
                }
                else if (event.equals("firebase-remote-enable-devmode")) {
                    // Turns on developer mode in the Remote Config settings; no message handled
                    // here turns it off.
                    FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                            .setDeveloperModeEnabled(true)
                            .build();
                    mRemoteConfig.setConfigSettings(settings);
                }

			} catch (JSONException e) {
				// A missing or wrongly typed field leaves plugin_send as an unchecked
				// RuntimeException instead of being logged.
				throw new RuntimeException(e);
			}
		
		// Returned for every message except get-value.
		return null;
	}



    @Override
	public String getPluginPrefix() {
		return "firebase";
	}
    
}
