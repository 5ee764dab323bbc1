// Stand-in for the in-app billing client (a billing service, not rebuilt). It answers unpaid: a
// purchase never completes payment and reports a billing error, and the products owned and the
// catalogue stay empty unless a test's own call adds to them.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private static final String TAG = "BillingProcessor";

    private final IBillingHandler handler;
    private final Map<String, TransactionDetails> owned = new LinkedHashMap<String, TransactionDetails>();
    private final Map<String, SkuDetails> catalogue = new LinkedHashMap<String, SkuDetails>();

    private BillingProcessor(IBillingHandler handler) {
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(handler);
    }

    /** For tests only: the store records the product as bought. */
    public synchronized void addOwnedProduct(String productId) {
        owned.put(productId, new TransactionDetails(productId));
    }

    /** For tests only: the store lists the product. */
    public synchronized void addProduct(SkuDetails details) {
        catalogue.put(details.productId, details);
    }

    public void initialize() {
        Log.d(TAG, "initialize");
        // This reports initialisation at once on the calling thread, whereas the real client first
        // binds the billing service.
        handler.onBillingInitialized();
    }

    public void release() {
        Log.d(TAG, "release");
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult " + requestCode + " " + resultCode);
        // This ignores the result and always returns false, unlike the real client, which handles
        // the result of its own purchase request.
        return false;
    }

    public boolean purchase(Activity activity, String productId) {
        Log.d(TAG, "purchase " + productId);
        // No purchase screen is started here; the real client launches the store's purchase flow.
        handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, new IllegalStateException("payment for " + productId + " was not completed"));
        return false;
    }

    public synchronized boolean consumePurchase(String productId) {
        return owned.remove(productId) != null;
    }

    public synchronized TransactionDetails getPurchaseTransactionDetails(String productId) {
        return owned.get(productId);
    }

    public synchronized List<String> listOwnedProducts() {
        return new ArrayList<String>(owned.keySet());
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        Log.d(TAG, "loadOwnedPurchasesFromGoogle");
        return true;
    }

    public synchronized List<SkuDetails> getPurchaseListingDetails(ArrayList<String> productIds) {
        List<SkuDetails> listings = new ArrayList<SkuDetails>();
        for (String productId : productIds) {
            if (catalogue.containsKey(productId))
                listings.add(catalogue.get(productId));
        }
        return listings;
    }
}
