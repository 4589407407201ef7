/*
 * Keeps ownership of one in-app product as a boolean in shared preferences, and reports billing
 * progress to a WebView page as JSON events. The page calls the JavaScript-interface methods. Each
 * of them moves onto the UI thread and goes through ensureConnected, which builds the
 * BillingClient once and starts a connection only when the client is not ready and no connection
 * is already in progress. A successful connection caches the product details and formatted price
 * in fields and then syncs purchases. Buying, restoring and the purchase listener all end by
 * writing the Pro flag and emitting events through emit, which calls a global page function on the
 * UI thread. isPro is static, so the flag can be read with only a Context.
 */
package com.weldedex.xingkong;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Native holder of the {@code xingkong_pro} in-app purchase (type
 * {@code inapp}). The WebView triggers purchases and receives results as
 * events; the local Pro grant is stored here.
 */
public class BillingBridge implements PurchasesUpdatedListener {

    /**
     * Preference file and key that hold the Pro boolean. isPro, applyPro and grantPro all go
     * through these, so renaming either one makes an existing grant read back as false.
     */
    static final String PREFS = "xingkong_billing";
    static final String KEY_PRO = "pro";
    static final String PRODUCT_ID = "xingkong_pro";

    private final Activity activity;
    private final WebView webView;
    /**
     * Created lazily by ensureConnected and then reused. Its listener is this object, so purchase
     * results arrive in onPurchasesUpdated.
     */
    private BillingClient client;
    /**
     * Filled by queryProducts when the lookup finds the product. launchFlow needs it, and
     * ensureProductsThenBuy runs a lookup first while it is still null.
     */
    private ProductDetails productDetails;
    /**
     * Formatted one-time price from the same lookup. It stays null when there are no offer
     * details, and the page then receives JSON null.
     */
    private String cachedPrice;
    /**
     * Set while startConnection is in flight. A call arriving meanwhile returns at once, and its
     * whenReady callback does not run.
     */
    private boolean connecting = false;
    /** True while a purchase is queued behind a connection/lookup. */
    private boolean pendingBuy = false;

    /**
     * Only stores references; nothing connects until the page calls a bridge method.
     */
    public BillingBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** Whether the device already holds a local Pro grant. */
    static boolean isPro(Context ctx) {
        // Defaults to false when the key was never written, so a fresh install is not Pro until a
        // purchase is seen.
        return ctx.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getBoolean(KEY_PRO, false);
    }

    /**
     * The payload is inlined as a JavaScript object literal, and the call is guarded so nothing
     * happens when the page has not defined window.__wuriBillingEvent. runOnUiThread runs the code
     * at once when already on the UI thread and posts it otherwise, so emit can be called from any
     * thread.
     */
    private void emit(final JSONObject payload) {
        final String js =
                "window.__wuriBillingEvent&&window.__wuriBillingEvent(" + payload.toString() + ")";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Sends a payload carrying only an event field, for example {"event":"cancelled"}; a JSON
     * failure is swallowed and nothing is sent.
     */
    private void emitEvent(String name) {
        try {
            JSONObject p = new JSONObject();
            p.put("event", name);
            emit(p);
        } catch (Exception ignore) {
        }
    }

    /** Synchronous snapshot of the local purchase state. */
    @JavascriptInterface
    public String billingStatus() {
        // Answers synchronously on the WebView's interface thread. It only reads fields and
        // preferences, and asks the client nothing beyond isReady. Example result: pro false,
        // connected true, price as the cached string or null, with productId and type fixed.
        try {
            JSONObject s = new JSONObject();
            s.put("pro", isPro(activity));
            s.put("connected", client != null && client.isReady());
            s.put("price", cachedPrice != null ? cachedPrice : JSONObject.NULL);
            s.put("productId", PRODUCT_ID);
            s.put("type", "inapp");
            return s.toString();
        } catch (Exception e) {
            // Returned if building the JSON throws; it carries only pro false, without the other
            // keys.
            return "{\"pro\":false}";
        }
    }

    /** Establish the connection (idempotent); emits connected/price. */
    @JavascriptInterface
    public void billingConnect() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no callback, only the setup side effects happen: a connected event, the
                // price lookup and a silent purchase sync. If the client is already ready, nothing
                // is emitted.
                ensureConnected(null);
            }
        });
    }

    /** Launch the purchase flow for the `xingkong_pro` product. */
    @JavascriptInterface
    public void billingBuy() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A device already marked Pro gets a purchased event at once, without contacting
                // billing.
                if (isPro(activity)) {
                    emitEvent("purchased");
                    return;
                }
                pendingBuy = true;
                // The purchase waits for the connection. On a fresh connection the setup starts
                // its own product query, and ensureProductsThenBuy then starts another while
                // productDetails is still null.
                ensureConnected(new Runnable() {
                    @Override
                    public void run() {
                        ensureProductsThenBuy();
                    }
                });
            }
        });
    }

    /** Re-query active purchases (restore / reinstall recovery). */
    @JavascriptInterface
    public void billingRestore() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the non-silent query, so once connected the page receives restored, or
                // expired when a local grant is revoked.
                ensureConnected(new Runnable() {
                    @Override
                    public void run() { queryPurchases(false); }
                });
            }
        });
    }

    /**
     * Three cases. A ready client runs whenReady at once. A connection in progress returns.
     * Otherwise a connection starts, and whenReady runs only if setup returns OK. On failure the
     * page gets an error message of "billing_unavailable:" followed by the response code.
     */
    private void ensureConnected(final Runnable whenReady) {
        if (client == null) {
            // Pending one-time purchases are enabled, but later checks require the PURCHASED
            // state, so a pending purchase never counts as owned.
            client = BillingClient.newBuilder(activity)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts().build())
                    .setListener(this)
                    .build();
        }
        if (client.isReady()) {
            if (whenReady != null) whenReady.run();
            return;
        }
        if (connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Cleared before anything else, so the next bridge call can retry after a failed
                // setup.
                connecting = false;
                int code = result.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    emitEvent("connected");
                    // Each successful connection refreshes the price and syncs ownership silently,
                    // so a grant or revocation reaches the local flag without a restored event.
                    queryProducts();
                    queryPurchases(true);
                    if (whenReady != null) whenReady.run();
                } else {
                    try {
                        JSONObject p = new JSONObject();
                        p.put("event", "error");
                        p.put("message", "billing_unavailable:" + code);
                        emit(p);
                    } catch (Exception ignore) {
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false; // restart lazily on the next billing call
            }
        });
    }

    /**
     * Reuses cached details when present. Otherwise it runs one lookup, and if that still finds
     * nothing the page gets product_not_found instead of a purchase flow.
     */
    private void ensureProductsThenBuy() {
        if (productDetails != null) {
            launchFlow();
            return;
        }
        queryProducts(new Runnable() {
            @Override
            public void run() {
                if (productDetails != null) {
                    launchFlow();
                } else {
                    try {
                        JSONObject p = new JSONObject();
                        p.put("event", "error");
                        p.put("message", "product_not_found");
                        emit(p);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

    private void queryProducts() {
        queryProducts(null);
    }

    private void queryProducts(final Runnable afterward) {
        // When the client is not ready, the callback still runs immediately, so a waiting buy
        // reports product_not_found rather than waiting.
        if (client == null || !client.isReady()) {
            if (afterward != null) afterward.run();
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products).build();
        // The first entry whose id matches is cached and its price emitted. A failed or
        // non-matching result leaves the earlier details and price untouched.
        client.queryProductDetailsAsync(params, (r, queryResult) -> {
            List<ProductDetails> list = queryResult != null
                    ? queryResult.getProductDetailsList()
                    : null;
            if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (ProductDetails pd : list) {
                    if (PRODUCT_ID.equals(pd.getProductId())) {
                        productDetails = pd;
                        try {
                            if (pd.getOneTimePurchaseOfferDetails() != null) {
                                cachedPrice = pd.getOneTimePurchaseOfferDetails()
                                        .getFormattedPrice();
                            }
                        } catch (Exception ignore) {
                        }
                        try {
                            JSONObject p = new JSONObject();
                            p.put("event", "price");
                            p.put("price", cachedPrice != null ? cachedPrice : JSONObject.NULL);
                            emit(p);
                        } catch (Exception ignore) {
                        }
                        break;
                    }
                }
            }
            // Runs on every path, success or not, so the caller must check productDetails itself.
            if (afterward != null) afterward.run();
        });
    }

    private void launchFlow() {
        // The result of the flow is not returned here; it arrives later through
        // onPurchasesUpdated.
        if (productDetails == null) return;
        List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
        params.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails).build());
        BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(params).build();
        client.launchBillingFlow(activity, flow);
        pendingBuy = false;
    }

    /** Query active purchases and apply the grant. */
    private void queryPurchases(final boolean silent) {
        // Returns without any event when the client is not ready, even when silent is false.
        if (client == null || !client.isReady()) return;
        QueryPurchasesParams qp = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();
        client.queryPurchasesAsync(qp, (r, purchases) -> {
            // A failed query leaves the flag unchanged and, when not silent, reports the current
            // local value.
            if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if (!silent) emitRestore(isPro(activity));
                return;
            }
            boolean owned = false;
            if (purchases != null) {
                // Any purchase of the product in the PURCHASED state counts as owned. An
                // unacknowledged one is also acknowledged, and success there calls grantPro, which
                // emits a second purchased event.
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().contains(PRODUCT_ID)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) acknowledge(purchase);
                        owned = true;
                    }
                }
            }
            applyPro(owned, silent);
        });
    }

    /** Apply ownership from queryPurchases / restore. */
    private void applyPro(boolean owned, boolean silent) {
        // Writes the flag only when it differs from owned. If owned and not Pro, it writes true
        // and emits purchased. If not owned but Pro, it writes false and emits expired. If
        // unchanged, it writes nothing.
        boolean wasPro = isPro(activity);
        boolean changed = owned != wasPro;
        if (changed) {
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit().putBoolean(KEY_PRO, owned).apply();
            try {
                JSONObject p = new JSONObject();
                p.put("event", owned ? "purchased" : "expired");
                p.put("pro", owned);
                emit(p);
            } catch (Exception ignore) {
            }
        }
        // When not silent, restored follows an unchanged state or a new grant, but not an expired
        // event.
        if (!silent && (!changed || owned)) {
            emitRestore(owned || isPro(activity));
        }
    }

    private void emitRestore(boolean pro) {
        // Reports the restore outcome as a restored event with the pro value.
        try {
            JSONObject p = new JSONObject();
            p.put("event", "restored");
            p.put("pro", pro);
            emit(p);
        } catch (Exception ignore) {
        }
    }

    private void acknowledge(Purchase purchase) {
        // Pro is granted only when the acknowledgement returns OK. Any other response emits
        // nothing and leaves the flag as it was, so a later purchase query tries again.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        client.acknowledgePurchase(params, ack -> {
            if (ack.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                grantPro();
            }
        });
    }

    private void grantPro() {
        // Sets the flag and emits purchased every time it is called, even if the device was
        // already Pro.
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit().putBoolean(KEY_PRO, true).apply();
        try {
            JSONObject p = new JSONObject();
            p.put("event", "purchased");
            p.put("pro", true);
            emit(p);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Handles only the first matching PURCHASED purchase and then returns. A pending purchase
        // falls through with no event, leaving the grant to a later purchase query.
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(PRODUCT_ID)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (purchase.isAcknowledged()) {
                        grantPro();
                    } else {
                        acknowledge(purchase);
                    }
                    return;
                }
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            emitEvent("cancelled");
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases(false); // treat as already owned -> grant locally
        } else {
            try {
                JSONObject p = new JSONObject();
                p.put("event", "error");
                // Errors carry the library's debug message, or "code:" plus the response code when
                // that message is null.
                String debug = result.getDebugMessage();
                p.put("message", debug != null ? debug : "code:" + code);
                emit(p);
            } catch (Exception ignore) {
            }
        }
    }
}
