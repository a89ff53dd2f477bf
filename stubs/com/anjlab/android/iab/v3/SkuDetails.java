/* Part of the billing stand-in (see BillingProcessor): a product's listing. */
package com.anjlab.android.iab.v3;

/**
 * Holds only an id and price text, unlike the library's listing.
 */
public class SkuDetails {

    // The product id.
    public final String b;
    // The price text.
    public final String p;

    SkuDetails(String productId, String price) {
        b = productId;
        p = price;
    }
}
