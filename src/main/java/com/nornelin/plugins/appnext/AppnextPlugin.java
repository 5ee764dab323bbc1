/*
 * Wraps an Appnext view in an AbsoluteLayout and does all view work through posts to the given
 * Handler. An "appnext-show" message creates the Appnext view on first use and shows its bubble,
 * and a back press hides the bubble if the view exists. plugin_handle and the lifecycle hooks have
 * no effect.
 */
package com.nornelin.plugins.appnext;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.AbsoluteLayout;

import com.appnext.appnextsdk.Appnext;

import org.json.JSONException;
import org.json.JSONObject;

public class AppnextPlugin extends AbsoluteLayout {
  Context context;
  Handler handler;
  Appnext an;
  /**
   * Carries the plugin reference into the anonymous Runnables posted below; its own run does
   * nothing.
   */
  class selfRunnable implements Runnable {
    AppnextPlugin self;
    selfRunnable(AppnextPlugin self) {
      this.self = self;
    }
    public void run() {
    }
  }

  public AppnextPlugin(Context context, Handler handler) {
    super(context, null);
    this.context = context;
    this.handler = handler;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    }
  }

  public String plugin_handle() {
    return null;
  }

  public void onStart() {

  }

  public void onStop() {

  }

  public void onDestroy() {

  }

  public boolean onBackPressed() {
    // Checked here and again inside run, since an could change before the post runs.
    if (an != null) {
      handler.post(new selfRunnable(this){
        public void run() {
          if (self.an != null) {
            self.an.hideBubble();
          }
        }
      });
    }
    // Returns false even when a bubble is hidden.
    return false;
  }

  public String plugin_send(String plugin_name, JSONObject json_obj) {
    try {
      if (plugin_name.equals("appnext-show")) {

        // Read before posting, so a missing key throws on the caller's thread and is rethrown
        // unchecked.
        final String app_id = json_obj.getString("app_id");
        Log.e("ngine-appnext", "show");
        handler.post(new selfRunnable(this){
          public void run() {
            // Created once, and later shows reuse the same view, changing only the app id.
            if (self.an == null) {
              self.an = new Appnext(self.context);
              self.addView(self.an);
              self.an.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
            }
            self.an.setAppID(app_id);
            self.an.showBubble();
          }
        });
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    // Returns null for every message, including unknown names.
    return null;
  }

}
