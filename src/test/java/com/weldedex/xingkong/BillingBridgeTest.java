/*
 * Exercises BillingBridge, the object the activity registers on its WebView as "WuBridgeBilling",
 * against scripted StandInStore answers. Each test seeds the store with products, held purchases
 * and per-method answers, then calls the bridge as the page would. It then runs the main looper,
 * because the billing client posts every answer there. The PageWebView shadow captures the scripts
 * the bridge evaluates, and events() decodes them into "name" or "name:value" strings, while
 * proFlag() reads the grant the bridge persists. StandInStore keeps its state in static fields, so
 * it is reset before every launch.
 */
package com.weldedex.xingkong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingBridgeTest.PageWebView.class)
public class BillingBridgeTest {
    /**
     * Every event the bridge sends is a call of this guarded page function with one JSON object;
     * events() cuts off this prefix and the final ")" to read that object.
     */
    private static final String EVENT = "window.__wuriBillingEvent&&window.__wuriBillingEvent(";
    private static final String PRO = "xingkong_pro";
    private static final String INAPP = BillingClient.ProductType.INAPP;
    /**
     * Used only as a failing answer that is neither OK nor ITEM_ALREADY_OWNED; its digits show up
     * in the expected "error:code:6".
     */
    private static final int ERROR = 6;

    /** Keeps every script evaluated on the WebView, as the page would receive them. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Filled in evaluation order and emptied by events(), so each read sees only the scripts
         * sent since the previous one.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Delegating lets the base shadow still record the script and callback as it would
            // without this override.
            super.evaluateJavascript(script, callback);
        }
    }

    private Activity activity;
    private PageWebView page;
    private BillingBridge bridge;

    @Before
    public void launch() throws Exception {
        // Static store state from an earlier test would otherwise carry into this one.
        StandInStore.reset();
        activity = Start.launch().get();
        WebView webView = Start.webViewOf(activity);
        page = Shadow.extract(webView);
        bridge = (BillingBridge) shadowOf(webView).getJavascriptInterface("WuBridgeBilling");
    }

    /** The events that reached the page since the last call, as "name" or "name:value". */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (String script : page.scripts) {
            if (!script.startsWith(EVENT)) continue;
            // For a script ending in {"event":"price","price":"$4.99"}) the JSON between the
            // prefix and the final parenthesis yields "price:$4.99"; message wins over price and
            // price over pro, and an event with none of them, such as connected, stays bare.
            JSONObject e = new JSONObject(script.substring(EVENT.length(), script.length() - 1));
            String value = e.has("message") ? e.getString("message")
                    : e.has("price") ? e.getString("price")
                    : e.has("pro") ? String.valueOf(e.getBoolean("pro")) : null;
            events.add(e.getString("event") + (value != null ? ":" + value : ""));
        }
        // Clearing here is what lets connectWithProduct drop its setup events.
        page.scripts.clear();
        return events;
    }

    private static void answered() {
        // Every answer of the billing client is a task posted to the main looper. Idling runs
        // them, including the follow-up calls the bridge makes from inside a callback, so one call
        // settles a whole chain such as connect, product query and flow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean proFlag() {
        // The grant the bridge keeps across launches; false when it was never written.
        return activity.getSharedPreferences("xingkong_billing", 0).getBoolean("pro", false);
    }

    /** Connects with the product on sale, and no purchase held. */
    private void connectWithProduct() throws Exception {
        StandInStore.addProduct(PRO, INAPP, "$4.99");
        bridge.billingConnect();
        answered();
        // Drops the connected and price events so the caller's assertions see only what its own
        // actions caused.
        events();
    }

    @Test
    public void statusReportsLocalStateAndPrice() throws Exception {
        // Before any connect the status comes from local state alone: no grant, not connected, no
        // price yet, plus the fixed product id and type.
        JSONObject before = new JSONObject(bridge.billingStatus());
        assertFalse(before.getBoolean("pro"));
        assertFalse(before.getBoolean("connected"));
        assertTrue(before.isNull("price"));
        assertEquals(PRO, before.getString("productId"));
        assertEquals("inapp", before.getString("type"));

        connectWithProduct();
        JSONObject after = new JSONObject(bridge.billingStatus());
        assertTrue(after.getBoolean("connected"));
        assertEquals("$4.99", after.getString("price"));
    }

    @Test
    public void connectEmitsConnectedPriceAndSilentlySyncsTheFlag() throws Exception {
        StandInStore.addProduct(PRO, INAPP, "$4.99");
        // The held purchase is already acknowledged, so connecting grants it with no further call:
        // the flag is set and purchased:true follows the price, with no restored event.
        StandInStore.addPurchase(PRO, Purchase.PurchaseState.PURCHASED, true);
        bridge.billingConnect();
        answered();
        assertEquals(List.of("connected", "price:$4.99", "purchased:true"), events());
        assertTrue(proFlag());
    }

    @Test
    public void failedSetupEmitsBillingUnavailable() throws Exception {
        // Setup answers with a non-OK code (3) and no message; the bridge reports it with the code
        // appended, and the client is left not connected.
        StandInStore.answer("startConnection", 3, null);
        bridge.billingConnect();
        answered();
        assertEquals(List.of("error:billing_unavailable:3"), events());
        assertFalse(new JSONObject(bridge.billingStatus()).getBoolean("connected"));
    }

    @Test
    public void buyCancelledGrantsNothing() throws Exception {
        StandInStore.addProduct(PRO, INAPP, "$4.99");
        // Without an earlier connect, buying connects first; with no flow outcome set, the client
        // ends the flow as USER_CANCELED, which the page sees as cancelled.
        bridge.billingBuy();
        answered();
        // The connection and the buy each ask for the product.
        assertEquals(List.of("connected", "price:$4.99", "price:$4.99", "cancelled"), events());
        assertFalse(proFlag());
    }

    @Test
    public void buyOfAProductTheStoreLacksIsNotFound() throws Exception {
        // No product was added, so the product query comes back empty after a successful connect.
        bridge.billingBuy();
        answered();
        assertEquals(List.of("connected", "error:product_not_found"), events());
    }

    @Test
    public void buyOnAProDeviceAnswersPurchasedAtOnce() throws Exception {
        StandInStore.addProduct(PRO, INAPP, "$4.99");
        StandInStore.addPurchase(PRO, Purchase.PurchaseState.PURCHASED, true);
        bridge.billingConnect();
        answered();
        events();
        // With the flag already set, buying answers a bare purchased at once, and no product query
        // or flow result reaches the page.
        bridge.billingBuy();
        answered();
        assertEquals(List.of("purchased"), events());
    }

    @Test
    public void purchaseIsGrantedOnlyOnceAcknowledged() throws Exception {
        connectWithProduct();
        // The flow yields a purchase that is PURCHASED but unacknowledged, and acknowledging it
        // fails: the page hears nothing and no grant is made.
        StandInStore.endFlowsInPurchase(Purchase.PurchaseState.PURCHASED, false);
        StandInStore.answer("acknowledgePurchase", ERROR, null);
        bridge.billingBuy();
        answered();
        assertEquals(List.of(), events());
        assertFalse(proFlag());

        // The second flow adds another such purchase to the store; with acknowledgement now
        // answered OK, it is granted.
        StandInStore.answer("acknowledgePurchase", BillingClient.BillingResponseCode.OK, null);
        bridge.billingBuy();
        answered();
        assertEquals(List.of("purchased:true"), events());
        assertTrue(proFlag());
    }

    @Test
    public void acknowledgedPurchaseIsGrantedAtOnceAndPendingOneNot() throws Exception {
        connectWithProduct();
        StandInStore.answer("acknowledgePurchase", ERROR, null);
        // A PENDING purchase is neither granted nor announced.
        StandInStore.endFlowsInPurchase(Purchase.PurchaseState.PENDING, false);
        bridge.billingBuy();
        answered();
        assertEquals(List.of(), events());
        assertFalse(proFlag());

        // A purchase that comes back already acknowledged is granted without a successful
        // acknowledgePurchase.
        StandInStore.endFlowsInPurchase(Purchase.PurchaseState.PURCHASED, true);
        bridge.billingBuy();
        answered();
        assertEquals(List.of("purchased:true"), events());
        assertTrue(proFlag());
    }

    @Test
    public void itemAlreadyOwnedRequeriesAndGrants() throws Exception {
        connectWithProduct();
        StandInStore.addPurchase(PRO, Purchase.PurchaseState.PURCHASED, true);
        // The flow fails as ITEM_ALREADY_OWNED, so the bridge queries purchases again, finds the
        // held one and reports it as both purchased and restored.
        StandInStore.answer("launchBillingFlow", BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        bridge.billingBuy();
        answered();
        assertEquals(List.of("purchased:true", "restored:true"), events());
        assertTrue(proFlag());
    }

    @Test
    public void otherFlowErrorsReachThePage() throws Exception {
        connectWithProduct();
        // The error event carries the answer's message when there is one, and otherwise "code:"
        // with the response code, so 6 gives "code:6".
        StandInStore.answer("launchBillingFlow", ERROR, "Server error");
        bridge.billingBuy();
        answered();
        StandInStore.answer("launchBillingFlow", ERROR, null);
        bridge.billingBuy();
        answered();
        assertEquals(List.of("error:Server error", "error:code:6"), events());
        assertFalse(proFlag());
    }

    @Test
    public void restoreFollowsTheStore() throws Exception {
        connectWithProduct();
        // No purchase is held, so restore reports false.
        bridge.billingRestore();
        answered();
        assertEquals(List.of("restored:false"), events());

        StandInStore.addPurchase(PRO, Purchase.PurchaseState.PURCHASED, true);
        bridge.billingRestore();
        answered();
        assertEquals(List.of("purchased:true", "restored:true"), events());

        // A failed purchase query keeps the local grant: restore reports true from the stored flag
        // alone, with no purchased event.
        StandInStore.answer("queryPurchasesAsync", ERROR, null);
        bridge.billingRestore();
        answered();
        assertEquals(List.of("restored:true"), events());
        assertTrue(proFlag());

        // After reset the store answers OK with no purchases, so the held grant is withdrawn as
        // expired:false and the flag is cleared; no connected event shows the client stayed ready.
        StandInStore.reset();
        bridge.billingRestore();
        answered();
        assertEquals(List.of("expired:false"), events());
        assertFalse(proFlag());
    }
}
