/*
 * Stand-in for Google Play billing, which is not rebuilt here: only the members that
 * SupportUsActivity calls, under the names it calls them. It answers unpaid: a purchase or
 * subscription ends in onBillingError and owns nothing. Owned purchases last for the process.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillingProcessor {

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onBillingError(int errorCode, Throwable error);

        // Billing initialized.
        void c();

        // Purchase history restored.
        void f();
    }

    private static final int NOT_PAID = 1;

    // The catalogue: product id to its price text, in-app products and subscriptions apart.
    private static final Map<String, String> IN_APP = new HashMap<>();
    private static final Map<String, String> SUBSCRIPTIONS = new HashMap<>();

    static {
        IN_APP.put("intro_one", "$0.99");
        IN_APP.put("intro_ten", "$9.99");
        SUBSCRIPTIONS.put("subscription_one", "$1.99 / month");
    }

    private static final Set<String> owned = new HashSet<>();
    private static boolean paid;

    private final IBillingHandler handler;
    private boolean initialized;

    /**
     * The license key is ignored here, whereas the library uses it to verify purchase signatures.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    /**
     * Always true in this stub, unlike the library, which asks the package manager whether Play's
     * billing service is installed.
     */
    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public boolean x() {
        return initialized;
    }

    public void v() {
        initialized = true;
        handler.c();
        if (!owned.isEmpty()) {
            handler.f();
        }
    }

    public SkuDetails t(String productId) {
        return listing(SUBSCRIPTIONS, productId);
    }

    public SkuDetails o(String productId) {
        return listing(IN_APP, productId);
    }

    private static SkuDetails listing(Map<String, String> products, String productId) {
        String price = products.get(productId);
        return price == null ? null : new SkuDetails(productId, price);
    }

    public boolean B() {
        return initialized;
    }

    public boolean z(String productId) {
        return IN_APP.containsKey(productId) && owned.contains(productId);
    }

    public boolean A(String productId) {
        return SUBSCRIPTIONS.containsKey(productId) && owned.contains(productId);
    }

    public void D(Activity activity, String productId) {
        buy(IN_APP, productId);
    }

    public void K(Activity activity, String productId) {
        buy(SUBSCRIPTIONS, productId);
    }

    private void buy(Map<String, String> products, String productId) {
        if (!paid || !products.containsKey(productId)) {
            handler.onBillingError(NOT_PAID, null);
            return;
        }
        owned.add(productId);
        handler.onProductPurchased(productId, new TransactionDetails());
    }

    public void G() {
        initialized = false;
    }
}
