// Stand-in for the in-app billing client's record of an owned product.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetails {
    public final PurchaseInfo purchaseInfo;

    TransactionDetails(String productId) {
        purchaseInfo = new PurchaseInfo(productId);
    }

    public static class PurchaseInfo {
        public final String responseData;
        /**
         * The signature is always empty here; the real record carries the store's signature.
         */
        public final String signature = "";
        public final PurchaseData purchaseData = new PurchaseData();

        PurchaseInfo(String productId) {
            purchaseData.productId = productId;
            try {
                responseData = new JSONObject().put("productId", productId).toString();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class PurchaseData {
        public String productId;
    }
}
