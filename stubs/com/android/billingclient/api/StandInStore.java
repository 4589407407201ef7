// Stand-in for Google Play Billing: the store that every BillingClient of this process talks to, in
// place of the Play Store's billing service. It holds no product and no purchase, so it answers
// unpaid, and every call answers OK; only a test's own call here changes that.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInStore {
    static final List<ProductDetails> products = new ArrayList<>();
    static final List<Purchase> purchases = new ArrayList<>();
    private static final Map<String, BillingResult> results = new HashMap<>();
    /** State of the purchase that a purchase flow ends in; null when the user cancels it. */
    static Integer flowPurchaseState;
    static boolean flowPurchaseAcknowledged;

    private StandInStore() {
    }

    /** Forgets every product, purchase and answer given before. */
    public static void reset() {
        products.clear();
        purchases.clear();
        results.clear();
        flowPurchaseState = null;
    }

    public static void addProduct(String productId, String productType, String formattedPrice) {
        products.add(new ProductDetails(productId, productType, formattedPrice));
    }

    /** Gives the store a purchase of a product that it holds. */
    public static void addPurchase(String productId, int purchaseState, boolean acknowledged) {
        for (ProductDetails product : products) {
            if (product.productId.equals(productId)) {
                purchases.add(new Purchase(product, purchaseState, acknowledged));
                return;
            }
        }
        throw new IllegalArgumentException("no product " + productId);
    }

    /** Makes every later purchase flow end in a purchase of its product. */
    public static void endFlowsInPurchase(int purchaseState, boolean acknowledged) {
        flowPurchaseState = purchaseState;
        flowPurchaseAcknowledged = acknowledged;
    }

    /** Makes every later call of the named BillingClient method answer this result. */
    public static void answer(String method, int responseCode, String debugMessage) {
        results.put(method, new BillingResult(responseCode, debugMessage));
    }

    static BillingResult resultOf(String method) {
        BillingResult result = results.get(method);
        return result != null ? result : new BillingResult(BillingClient.BillingResponseCode.OK, null);
    }
}
