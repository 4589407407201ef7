// Stand-in for Google Play Billing (com.android.billingclient.api): only what BillingBridge calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
