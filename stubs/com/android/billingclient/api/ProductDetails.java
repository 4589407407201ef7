// Stand-in for Google Play Billing (com.android.billingclient.api): only what BillingBridge calls.
package com.android.billingclient.api;

public final class ProductDetails {
    final String productId;
    final String productType;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String productType, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        // The offer is null only when no price is given, whatever the type, while Play Billing
        // gives null for any product that is not one-time.
        this.offer = formattedPrice != null ? new OneTimePurchaseOfferDetails(formattedPrice) : null;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
