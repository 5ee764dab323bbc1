/*
 * Connects BillingController to a plugin interface based on JSON strings. The constructor
 * registers this object as the billing observer, supplies a configuration holding the given public
 * key, and checks whether billing is supported. Purchase callbacks are turned into JSON events and
 * added to a queue. plugin_handle takes one event off that queue per call, and DemoRenderer makes
 * that call once per frame on the GL thread. plugin_send starts purchases and restores, whose
 * results arrive later through the callbacks, or answers an is-purchased query at once. The queue
 * is locked on itself in each method that touches it.
 */
package com.nornelin.plugins.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingPlugin extends AbstractBillingObserver{

  public BillingPlugin(Context _context, final String key) {
    context = _context;
    // The context must be an Activity, or this cast throws.
    activity = (Activity) context;
    // Registered before checkBillingSupported, so callbacks triggered by the later calls reach
    // this object.
    BillingController.registerObserver(this);
    BillingController.setDebug(true);
    BillingController.setConfiguration(new BillingController.IConfiguration() {
      public byte[] getObfuscationSalt() {
        return new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
      }
      public String getPublicKey() {
        return key;
      }
    });
    BillingController.checkBillingSupported(context);
  }

  public String plugin_handle() {
    JSONObject item;
    synchronized (event_queue) {
      // poll returns null on an empty queue, so null means nothing is pending; with two events
      // queued, two calls are needed to drain it.
      item = event_queue.poll();
    }
    return item != null ? item.toString() : null;
  }

  public String plugin_send(String plugin_name, JSONObject json) {
    try {
      if (plugin_name.equals("billing-purchase")) {
        // Returns null at once; the outcome arrives as queued purchase-response and purchase-state
        // events.
        BillingController.requestPurchase(context, json.getString("pid"), true);
      } else if (plugin_name.equals("billing-restore")) {
        BillingController.restoreTransactions(context);
      } else if (plugin_name.equals("billing-is-purchased")) {
        // The only command that returns an answer right away, for example {"purchased":true}.
        JSONObject return_object = new JSONObject();
        boolean purchased = BillingController.isPurchased(context, json.getString("pid"));
        return_object.put("purchased", purchased);
        return return_object.toString();
      }
      // Purchase and restore commands and any unknown name all return null.
      return null;
    } catch (JSONException e) {
      // A missing "pid" ends up here and is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }


  private Context context;
  /**
   * FIFO: add appends at the tail and poll takes from the head.
   */
  private LinkedList<JSONObject> event_queue = new LinkedList<JSONObject>();

  @Override
  public void onBillingChecked(boolean supported) {
    Log.e("ngine-billing", "onBillingChecked: " + supported);
  }

  @Override
  public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
    synchronized (event_queue) {
      try {
        JSONObject json = new JSONObject();
        json.put("event", "purchase-state");
        json.put("pid", itemId);
        // Any state other than these three leaves "state" absent, but the event is still queued.
        if (state == Transaction.PurchaseState.PURCHASED) {
          json.put("state", "purchased");
        } else if (state == Transaction.PurchaseState.CANCELLED) {
          json.put("state", "cancelled");
        } else if (state == Transaction.PurchaseState.REFUNDED) {
          json.put("state", "refunded");
        }

        // If building the JSON throws, nothing is queued for this callback.
        event_queue.add(json);
      } catch (JSONException e) { }
    }

    // Called outside the lock, after the event is queued.
    BillingController.confirmNotifications(context, itemId);
    Log.e("ngine-billing", "onPurchaseStateChanged: " + itemId + " - " + state);
  }

  @Override
  public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
    synchronized (event_queue) {
      try {
        JSONObject json = new JSONObject();
        json.put("event", "purchase-response");
        json.put("pid", itemId);
        // Produces events such as {"event":"purchase-response","pid":"p1","response":"ok"}; codes
        // not listed leave "response" absent.
        if (response == BillingRequest.ResponseCode.RESULT_OK) {
          json.put("response", "ok");
        } else if (response == BillingRequest.ResponseCode.RESULT_USER_CANCELED) {
          json.put("response", "user-cancelled");
        } else if (response == BillingRequest.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
          json.put("response", "service-unavailable");
        } else if (response == BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
          json.put("response", "billing-unavailable");
        } else if (response == BillingRequest.ResponseCode.RESULT_ITEM_UNAVAILABLE) {
          json.put("response", "item-unavailable") ;
        } else if (response == BillingRequest.ResponseCode.RESULT_DEVELOPER_ERROR) {
          json.put("response", "developer-error");
        } else if (response == BillingRequest.ResponseCode.RESULT_ERROR) {
          json.put("response", "error");
        }

        event_queue.add(json);
      } catch (JSONException e) { }
    }

    // Called with the item id after the event is queued, as in onPurchaseStateChanged.
    BillingController.confirmNotifications(context, itemId);
    Log.e("ngine-billing", "onRequestPurchaseResponse: " + itemId + " - " + response);
  }

}
