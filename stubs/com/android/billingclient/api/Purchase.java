// Stand-in for Google Play Billing (com.android.billingclient.api): only what BillingBridge calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final ProductDetails product;
    private final int purchaseState;
    boolean acknowledged;
    /**
     * A random token made for each object, unlike Play Billing, whose token comes from the store.
     */
    private final String purchaseToken = UUID.randomUUID().toString();

    Purchase(ProductDetails product, int purchaseState, boolean acknowledged) {
        this.product = product;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product.productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
