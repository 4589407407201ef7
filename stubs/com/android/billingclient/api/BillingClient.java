// Stand-in for Google Play Billing: a client of StandInStore instead of the Play Store's billing
// service. Like the service, it answers each call later, on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; the real client uses it to bind to the Play Store
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Nothing is checked here, while the real build() throws when pending purchases were not
         * enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static boolean ok(BillingResult result) {
        return result.getResponseCode() == BillingResponseCode.OK;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub never calls onBillingServiceDisconnected and never clears ready, unlike the real
     * client, which reports a lost service connection that way.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        BillingResult result = StandInStore.resultOf("startConnection");
        main.post(() -> {
            ready = ok(result);
            stateListener.onBillingSetupFinished(result);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        BillingResult result = StandInStore.resultOf("queryProductDetailsAsync");
        List<ProductDetails> found = new ArrayList<>();
        if (ok(result)) {
            for (QueryProductDetailsParams.Product wanted : params.productList) {
                for (ProductDetails product : StandInStore.products) {
                    if (product.productId.equals(wanted.productId)
                            && product.productType.equals(wanted.productType)) {
                        found.add(product);
                    }
                }
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(result,
                new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult result = StandInStore.resultOf("queryPurchasesAsync");
        List<Purchase> found = new ArrayList<>();
        if (ok(result)) {
            for (Purchase purchase : StandInStore.purchases) {
                if (purchase.product.productType.equals(params.productType)) found.add(purchase);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result, found));
    }

    /**
     * Opens no sheet: the flow ends as the store was told, in the answer given for this method, in
     * a purchase of the flow's product, or else cancelled by the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = StandInStore.resultOf("launchBillingFlow");
        main.post(() -> {
            if (!ok(result)) {
                listener.onPurchasesUpdated(result, null);
            } else if (StandInStore.flowPurchaseState == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, null), null);
            } else {
                List<Purchase> bought = new ArrayList<>();
                for (BillingFlowParams.ProductDetailsParams item : params.productDetailsParamsList) {
                    bought.add(new Purchase(item.productDetails, StandInStore.flowPurchaseState,
                            StandInStore.flowPurchaseAcknowledged));
                }
                StandInStore.purchases.addAll(bought);
                listener.onPurchasesUpdated(result, bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, null);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = StandInStore.resultOf("acknowledgePurchase");
        if (ok(result)) {
            for (Purchase purchase : StandInStore.purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
            }
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
