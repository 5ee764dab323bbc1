package com.nornelin.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.AbsoluteLayout;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Base for Java-side plugins. Native code calls in through plugin_send. Replies are queued with
 * pushEvent and taken by the render thread through plugin_handle.
 */
public abstract class NginePlugin extends AbsoluteLayout {
    protected Context context;
    protected Handler handler;

    public NginePlugin(Context context) {
        super(context, null);

        this.context = context;
    }

    public NginePlugin(Context context, Handler handler) {
        this(context);

        this.handler = handler;
    }

    // Whether this plugin's own view should be added to the layout.

    public boolean shouldAddToView() {
        return false;
    }

    /**
     * Casts the context, so a plugin must be constructed with an Activity.
     */
    protected void runOnUiThread(Runnable runnable) {
        ((Activity) context).runOnUiThread(runnable);
    }

    abstract public String getPluginPrefix();


    // interface functions
    public String plugin_send(final String _event, final JSONObject data) {
        // Default for events a subclass does not handle. Null means no reply value.
        Log.e("ngine", "unhandled plugin message: " + _event);
        return null;
    }

    public class HandleMessage {
        public String Name;
        public JSONObject Message;
    }

    /**
     * Written by whichever thread calls pushEvent and read by the render thread, so every access
     * locks this list. Events leave in the order they were pushed.
     */
    private final LinkedList<HandleMessage> event_queue = new LinkedList<HandleMessage>();

    protected void pushEvent(String event, JSONObject data) {
        synchronized (event_queue) {
            HandleMessage hm = new HandleMessage();
            hm.Name = event;
            hm.Message = data;
            event_queue.offer(hm);
        }
    }


    // called from the render thread periodically to get plugin messages on a queue
    public HandleMessage plugin_handle() {
        // move event pulled from the event queue
        HandleMessage message;
        // Returns at most one event per call, or null when the queue is empty.
        synchronized (event_queue) {
            // return first pending event (if any)
            message = event_queue.poll();
        }

        // send event back to NGINE
        return message;
    }


    public enum eHandleActivityResultStatus {
        E_OK,        // allow other plugins to process this event
        E_ABORT      // abort further processing
    }


    // dispatches activity results from the NGINE activity to all plugins

    public eHandleActivityResultStatus onActivityResult_2(int requestCode, int resultCode, Intent data) {
        return eHandleActivityResultStatus.E_OK;
    }


    // Helper class to prevent crashes caused by unhandled exceptions

    public abstract class SafeRunnable implements Runnable {
        public abstract void Run();

        /**
         * Only Exception is caught; Errors still propagate. The log tag carries the subclass
         * prefix to identify the plugin.
         */
        public void run() {
            try {
                Run();
            } catch (Exception ex) {
                Log.e("ngine-" + NginePlugin.this.getPluginPrefix(), ex.toString());
            }
        }
    }


    // Plugins that need life-cycle control over the activity can override this.

    public boolean onBackPressed() {
        return false;
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

}
