// Stand-in for the in-app billing client's listing of a product.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String productId;
    public final String title;
    public final String description;
    public final String priceText;

    public SkuDetails(String productId, String title, String description, String priceText) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.priceText = priceText;
    }
}
