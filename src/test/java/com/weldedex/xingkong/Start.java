/*
 * Launches the app the way every test does and finds its WebView, so the tests follow the
 * manifest's launcher entry and the container layout rather than an activity class named in code;
 * start() prints the first state the page sees.
 */
package com.weldedex.xingkong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its Android host here: `mvn -q test -Dtest=Start`. It launches
 * the app as the launcher does and prints what the page first sees. The tests launch it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Resolves the manifest's MAIN/LAUNCHER activity through the PackageManager, then builds and sets it up. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // which would fail on the next line.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so on return the
        // WebView exists and its page load has been requested.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** The WebView inside the container that MainActivity sets as its content. */
    static WebView webViewOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of content is the container and its child 0 the WebView; any other layout makes
        // this cast fail or return the wrong view.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        WebView webView = webViewOf(activity);
        BillingBridge billing = (BillingBridge) shadowOf(webView).getJavascriptInterface("WuBridgeBilling");
        System.out.println("label: " + activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()));
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        // Printed before any connect, so it shows only local state.
        System.out.println("billingStatus(): " + billing.billingStatus());
    }
}
