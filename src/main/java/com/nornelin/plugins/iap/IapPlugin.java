/*
 * Runs in-app billing through a BillingProcessor that lives on a dedicated HandlerThread. iap-init
 * creates that thread and posts the creation and initialisation of bp to it. Every other command
 * requires bp and posts its work to the same handler, so billing calls run one at a time in
 * arrival order, and results come back as pushEvent events rather than return values.
 * BillingProcessor callbacks become iap-init-done and iap-purchase-finished events, and
 * onActivityResult_2 lets bp claim purchase-flow results. bpLock keeps command work and the
 * release in onDestroy from overlapping.
 */
package com.nornelin.plugins.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.nornelin.plugins.NginePlugin;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin extends NginePlugin implements BillingProcessor.IBillingHandler {

	/**
	 * Declared volatile because the init runnable writes it on the billing thread, while
	 * plugin_send, onActivityResult_2 and onDestroy read it from whichever thread calls them.
	 */
	volatile BillingProcessor bp;
	Handler handler;
	HandlerThread thread;
	/**
	 * Held by each command runnable posted after iap-init and around release() in onDestroy, so
	 * release cannot run in the middle of one of those billing calls.
	 */
	final Object bpLock = new Object();

	private boolean iapSetupComplete = false;

	public IapPlugin(Context context) {
		super(context);
	}

	@Override
	public boolean shouldAddToView() {
		return false;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		// Drops the billing tasks not yet run, a pending init among them, and ends the thread.
		if (thread != null)
			thread.quit();

		if (bp != null) {
			synchronized (bpLock) {
				try {
					bp.release();
				} catch (Exception e) {
					Log.e("ngine-iap", e.toString());
				}
			}
			// Nulled outside the lock, so any later command fails the null check in plugin_send
			// until iap-init runs again.
			bp = null;
		}
	}

	@Override
	public eHandleActivityResultStatus onActivityResult_2(int requestCode, int resultCode, Intent intent) {

		// bp stays null until the init runnable has run, and until then every result passes on
		// with E_OK. E_ABORT marks a result that bp consumed.
		if (bp != null && bp.handleActivityResult(requestCode, resultCode, intent)) {
			// handled by the billing processor
			return eHandleActivityResultStatus.E_ABORT;
		}
		return eHandleActivityResultStatus.E_OK;
	}

	/**
	 * Packs the raw purchase response, its signature and the product id into a flat object under
	 * OriginalJson, Signature and Sku. Both the purchase event and the transaction-details event
	 * use this shape.
	 */
	JSONObject convertPurchaseToJson(TransactionDetails purchase) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("OriginalJson", purchase.purchaseInfo.responseData);
			ret.put("Signature", purchase.purchaseInfo.signature);
			ret.put("Sku", purchase.purchaseInfo.purchaseData.productId);

		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	// Callbacks
	@Override
	public void onBillingInitialized() {
		iapSetupComplete = true;
		Log.d("ngine-iap", "onBillingInitialized");
		pushEvent("iap-init-done", new JSONObject());
	}

	@Override
	public void onProductPurchased(String productID, TransactionDetails details) {
		try {
			JSONObject jsonObject = new JSONObject();
			// A null details is reported as {"Success": false} with no Purchase entry.
			if (details != null) {
				jsonObject.put("Purchase", convertPurchaseToJson(details));
				jsonObject.put("Success", true);
			} else {
				jsonObject.put("Success", false);
			}
			pushEvent("iap-purchase-finished", jsonObject);

		} catch (JSONException e) {
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		// Billing errors reuse the iap-purchase-finished event, distinguished by Success false
		// together with ErrorCode and Message.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Success", false);
			jsonObject.put("ErrorCode", errorCode);
			if (error != null)
				jsonObject.put("Message", error.toString());
			else
				jsonObject.put("Message", "unknown");

			pushEvent("iap-purchase-finished", jsonObject);

		} catch (JSONException e) {
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public String plugin_send(String name, JSONObject args) {
		try {
			// Handled before the bp check because this command creates bp. Each call starts
			// another HandlerThread and quits the previous one once its tasks have run.
			if (name.equals("iap-init")) {
				if (thread != null)
					thread.quitSafely();
				// init background thread
				thread = new HandlerThread("Okey_IAPThread");
				thread.start();
				// Once handler is replaced, later commands post to the new thread, while runnables
				// already posted finish on the old one.
				handler = new Handler(thread.getLooper());

				final String base64Key = args.getString("key");
				final IapPlugin listener = this;
				handler.post(new SafeRunnable() {
					@Override
					public void Run() {

						// bp stays null until this runs, so a command sent straight after iap-init
						// can still fail the null check below.
						bp = BillingProcessor.newBillingProcessor(context, base64Key, listener);
						bp.initialize();
					}
				});
				return null;

			}
			if (bp == null) {
				// Thrown unchecked to the caller. It also fires after onDestroy has released bp.
				throw new RuntimeException("BillingProcess is null. Must call iap-init before.");
			}
			if (name.equals("iap-purchase")) {
				final String skuName = args.getString("sku");
				// The runnable keeps the processor that existed when the command was sent, even if
				// the field is later nulled or replaced.
				final BillingProcessor self_bp = bp;
				handler.post(new SafeRunnable() {

					@Override
					public void Run() {
						synchronized (bpLock) {
							// The purchase outcome arrives later through the IBillingHandler
							// callbacks above, after bp has handled the activity result.
							self_bp.purchase((Activity) context, skuName);
						}
					}
				});
			} else if (name.equals("iap-consume")) {
				final String skuName = args.getString("sku");
				final BillingProcessor self_bp = bp;
				handler.post(new SafeRunnable() {

					@Override
					public void Run() {
						synchronized (bpLock) {
							self_bp.consumePurchase(skuName);
						}
					}
				});
			} else if (name.equals("iap-getTransactionDetails")) {
				final String skuName = args.getString("sku");
				final BillingProcessor self_bp = bp;
				final IapPlugin self = this;
				handler.post(new SafeRunnable() {

					@Override
					public void Run() {
						synchronized (bpLock) {
							try {
								JSONObject jsonObject = new JSONObject();
								// A null result is reported as Success false, without a Purchase
								// entry.
								TransactionDetails details = self_bp.getPurchaseTransactionDetails(skuName);
								if (details != null) {
									jsonObject.put("Success", true);
									jsonObject.put("Purchase", convertPurchaseToJson(details));
								} else {
									jsonObject.put("Success", false);
								}
								self.pushEvent("iap-getTransactionDetails-finished", jsonObject);
							} catch (JSONException e) {
								// Raised on the billing thread inside the runnable, not to the
								// caller of plugin_send.
								throw new RuntimeException(e);
							}
						}
					}
				});

			} else if (name.equals("iap-listOwnedProducts")) {
				final BillingProcessor self_bp = bp;
				final IapPlugin self = this;
				handler.post(new SafeRunnable() {

					@Override
					public void Run() {
						synchronized (bpLock) {
							try {
								JSONObject jsonObject = new JSONObject();
								JSONArray arr = new JSONArray();
								// The result carries sku strings only, for example
								// {"Skus":["coins"]}.
								for (String sku : self_bp.listOwnedProducts()) {
									arr.put(sku);
								}
								jsonObject.put("Skus", arr);
								self.pushEvent("iap-listOwnedProducts-finished", jsonObject);
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}
						}
					}
				});
			} else if (name.equals("iap-restore")) {

				final BillingProcessor self_bp = bp;
				final IapPlugin self = this;
				handler.post(new SafeRunnable() {

					@Override
					public void Run() {
						synchronized (bpLock) {
							// The finish event is empty, so the refreshed state has to be read
							// with a later command such as iap-listOwnedProducts.
							self_bp.loadOwnedPurchasesFromGoogle();
							self.pushEvent("iap-restore-finished", new JSONObject());
						}
					}
				});
			} else if (name.equals("iap-query")) {
				// This local shadows the field and takes a snapshot, just as self_bp does in the
				// other commands.
				final BillingProcessor bp = this.bp;
				// A missing skuList leaves the id list empty, and the event then reports an empty
				// SkuList.
				final JSONArray skuArrayInput = args.optJSONArray("skuList");
				final ArrayList<String> productIdsF = new ArrayList<String>();
				if (skuArrayInput != null) {
					for (int i = 0; i < skuArrayInput.length(); ++i) {
						productIdsF.add(skuArrayInput.optString(i));
					}
				}
				final IapPlugin self = this;
				handler.post(new SafeRunnable() {

					@Override
					public void Run() {
						synchronized (bpLock) {
							List<SkuDetails> purchaseListingDetails = bp.getPurchaseListingDetails(productIdsF);
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("Success", true);
								JSONObject skus = new JSONObject();
								// Listings are keyed by productId, for example
								// {"SkuList":{"coins":{"Sku":"coins",...}}}. Success is true even
								// when no listings come back.
								if (skuArrayInput != null && purchaseListingDetails != null) {
									for (int i = 0; i < purchaseListingDetails.size(); ++i) {
										SkuDetails listing = purchaseListingDetails.get(i);
										JSONObject sku = new JSONObject();
										sku.put("Price", listing.priceText);
										sku.put("Title", listing.title);
										sku.put("Description", listing.description);
										sku.put("Sku", listing.productId);
										skus.put(listing.productId, sku);
									}
								}
								jsonObject.put("SkuList", skus);
								self.pushEvent("iap-query-finished", jsonObject);
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}
						}
					}
				});
			}

		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		return null;
	}

	@Override
	public String getPluginPrefix() {
		// Every command handled above starts with this prefix followed by a hyphen.
		return "iap";
	}

}
