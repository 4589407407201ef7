/*
 * Hosts one full-screen WebView that loads a page bundled in the app's assets. Around it, the
 * activity purges web caches when the app version changes, exposes the billing bridge as
 * WuBridgeBilling, and pads the content clear of the system bars while pushing those sizes to the
 * page as CSS variables. It also serves the page's camera permission requests, file picking,
 * fullscreen video and back key. The camera and file-chooser requests are held in fields between
 * the WebView callback and the matching activity result, so they can be answered when the result
 * arrives. WebView state is saved and restored across recreation instead of reloading the start
 * page.
 */
package com.weldedex.xingkong;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;

public class MainActivity extends Activity {
    /**
     * Request codes that route onActivityResult and onRequestPermissionsResult back to the
     * file-chooser and camera flows; they only need to differ from each other.
     */
    private static final int FILE_CHOOSER_REQ = 1004;
    private static final int REQ_CAMERA = 1002;

    private WebView webView;
    /**
     * Callback of the open file chooser. It is set in onShowFileChooser, and answered and cleared
     * in onActivityResult.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Camera request from the page waiting on the runtime permission dialog. At most one is held;
     * the permission result, cancellation and onDestroy all clear it.
     */
    private PermissionRequest pendingCameraRequest;

    /** System safe-area insets, px -> dp, live via a window-insets listener. */
    private volatile int safeAreaTopDp = 0;
    /**
     * Written by the insets listener and read by pushSafeArea. Zero means no inset is known for
     * that side.
     */
    private volatile int safeAreaBottomDp = 0;

    /** Push the system inset CSS variables into the page. */
    private void pushSafeArea() {
        if (webView == null) return;
        final int t = safeAreaTopDp;
        final int b = safeAreaBottomDp;
        // Only non-zero sides are set. With top 24 and bottom 0, only --wuri-sat: 24px is written,
        // and --wuri-sab keeps whatever the page had.
        if (t <= 0 && b <= 0) return;
        try {
            webView.evaluateJavascript(
                    "try{var d=document.documentElement.style;"
                    + (t > 0 ? "d.setProperty('--wuri-sat','" + t + "px');" : "")
                    + (b > 0 ? "d.setProperty('--wuri-sab','" + b + "px');" : "")
                    + "}catch(e){}", null);
        } catch (Exception ignore) {
        }
    }
    // Fullscreen-video: WebChromeClient custom view.
    private View customView;
    /**
     * Must be told when the fullscreen view goes away; exitVideoFullscreen does that and clears
     * both fields together.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    // Wrapping FrameLayout (the setContentView root) that hosts the WebView.
    private FrameLayout container;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // The page loads from a file: URL, so these three settings decide what its scripts may
        // read from other file: URLs.
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        // Always fetch assets from APK, never stale cache
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // On versionCode change, purge WebView cache and web storage
        try {
            int vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences sp = getSharedPreferences("xingkong_cache", MODE_PRIVATE);
            // A missing last_vc reads as 0, so the purge also runs on the first launch. The new
            // code is stored after the purge attempt, even if part of it failed.
            if (sp.getInt("last_vc", 0) != vc) {
                webView.clearCache(true);
                try {
                    deleteDir(new File(getCacheDir(), "WebView"));
                    // Also clears data held by the JavaScript storage APIs, so the page's stored
                    // data does not survive an app update.
                    android.webkit.WebStorage.getInstance().deleteAllData();
                } catch (Exception ignore) {}
                sp.edit().putInt("last_vc", vc).apply();
            }
        } catch (Exception ignore) {}

        // Native in-app-purchase bridge (`xingkong_pro`).
        webView.addJavascriptInterface(new BillingBridge(this, webView), "WuBridgeBilling");

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Runs after every load, because a new document starts without the CSS variables.
                pushSafeArea();
            }
        });

        // Root container holding the WebView.
        container = new FrameLayout(this);
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Pad the WebView below the status bar / above the navigation bar.
        container.setOnApplyWindowInsetsListener((v, insets) -> {
            try {
                float density = getResources().getDisplayMetrics().density;
                int top, bottom;
                // From Android R, the top combines the status bar and the display cutout. Older
                // versions use the system window insets, and from P they take the larger of that
                // and the cutout's safe top.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    android.graphics.Insets sb = insets.getInsets(
                            android.view.WindowInsets.Type.statusBars()
                                    | android.view.WindowInsets.Type.displayCutout());
                    top = sb.top;
                    android.graphics.Insets nb = insets.getInsets(
                            android.view.WindowInsets.Type.navigationBars());
                    bottom = nb.bottom;
                } else {
                    top = insets.getSystemWindowInsetTop();
                    bottom = insets.getSystemWindowInsetBottom();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        android.view.DisplayCutout cut = insets.getDisplayCutout();
                        if (cut != null) top = Math.max(top, cut.getSafeInsetTop());
                    }
                }
                // Example: a 72 px top inset at density 3.0 gives safeAreaTopDp 24, pushed as
                // --wuri-sat: 24px.
                safeAreaTopDp = Math.round(top / density);
                safeAreaBottomDp = Math.round(bottom / density);
                // Padding is in raw px while the CSS values are in dp. Padding is reset only when
                // it changes, so repeated dispatches do not relayout.
                if (v.getPaddingTop() != top || v.getPaddingBottom() != bottom) {
                    v.setPadding(0, top, 0, bottom);
                }
                pushSafeArea();
            } catch (Exception ignore) {
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Only video capture is ever granted. A request without it, such as audio alone,
                // is denied, and a request for video plus audio is granted video only.
                boolean wantsVideo = false;
                try {
                    String[] res = request.getResources();
                    if (res != null) {
                        for (String r : res) {
                            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) { wantsVideo = true; break; }
                        }
                    }
                } catch (Exception ignore) {}
                if (!wantsVideo) {
                    try { request.deny(); } catch (Exception ignore) {}
                    return;
                }

                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    try { request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}); } catch (Exception ignore) {}
                    return;
                }
                // Supersede a stale pending request so it can't be stranded if a second
                // getUserMedia fires before the first one's permission dialog returns.
                if (pendingCameraRequest != null && pendingCameraRequest != request) {
                    try { pendingCameraRequest.deny(); } catch (Exception ignore) {}
                    pendingCameraRequest = null;
                }
                pendingCameraRequest = request;
                try {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                } catch (Exception ex) {
                    // If the dialog cannot be requested, the page's request is denied at once so
                    // its call does not hang.
                    pendingCameraRequest = null;
                    try { request.deny(); } catch (Exception ignore) {}
                }
            }

            // Page revoked the request (navigated away / released camera).
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pendingCameraRequest == request) pendingCameraRequest = null;
            }

            // Fullscreen HTML5 video: shown on top of the decor view.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is refused by hiding the new
                // view at once.
                if (customView != null) { try { callback.onCustomViewHidden(); } catch (Exception ignore) {} return; }
                customView = view;
                customViewCallback = callback;
                // The WebView stays hidden while the video covers the decor view, and
                // exitVideoFullscreen shows it again.
                if (webView != null) webView.setVisibility(View.GONE);
                try {
                    ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                    decor.addView(customView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                } catch (Exception e) {
                    exitVideoFullscreen();
                }
            }

            @Override public void onHideCustomView() {
                exitVideoFullscreen();
            }

            @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still open is answered with null first, so the page's earlier callback
                // is not left pending.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                Intent intent = params.createIntent();
                try { startActivityForResult(intent, FILE_CHOOSER_REQ); }
                catch (Exception e) { filePathCallback = null; return false; }
                return true;
            }
        });
        setContentView(container);
        // Handlers are in place; trigger the first inset dispatch.
        try { container.requestApplyInsets(); } catch (Exception ignore) {}

        // A restored WebView keeps its history and URL, and loading the start page would replace
        // them.
        if (savedInstanceState == null) {
            webView.loadUrl("file:///android_asset/www/index.html");
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    private static void deleteDir(File dir) {
        // Children are deleted first, because File.delete fails on a non-empty directory. A null
        // or missing path does nothing, and failures are ignored.
        if (dir == null || !dir.exists()) return;
        if (dir.isDirectory()) {
            File[] f = dir.listFiles();
            if (f != null) for (File c : f) deleteDir(c);
        }
        try { dir.delete(); } catch (Exception ignore) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQ && filePathCallback != null) {
            Uri[] results = null;
            // A cancelled or empty pick passes null, which the WebView treats as no files. The
            // callback is then cleared so it is answered only once.
            if (resultCode == RESULT_OK && data != null) {
                try { results = WebChromeClient.FileChooserParams.parseResult(resultCode, data); }
                catch (Exception ignore) { results = null; }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the WebView's history and URL survive recreation; onCreate restores them.
        if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        PermissionRequest pr = pendingCameraRequest;
        // Cleared before answering, so a repeated result cannot answer the same request twice. An
        // empty grantResults counts as denied.
        pendingCameraRequest = null;
        if (pr == null) return;          // request already canceled/replaced -- nothing to answer
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        try {
            if (granted) pr.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else pr.deny();
        } catch (Exception ignore) {}
    }

    @Override
    public void onBackPressed() {
        // Leave fullscreen video first.
        if (customView != null) { exitVideoFullscreen(); return; }
        // Give the page's JS back handler a chance first; only when it declines
        // do we fall back to WebView history, then the default back behaviour.
        if (webView != null) {
            final WebView wv = webView;
            try {
                String js = "(function(){try{return ("
                        + "typeof window.__wuriOnBack==='function'&&window.__wuriOnBack()"
                        + ")?1:0;}catch(e){return 0;}})()";
                // The decision is asynchronous: the method returns at once, and the callback later
                // goes back in history or falls through to the default behaviour.
                wv.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        boolean consumed = false;
                        try {
                            // The script returns 1 when the page consumed the back press.
                            consumed = "1".equals(value) || "\"1\"".equals(value);
                        } catch (Exception ignore) {}
                        if (consumed) return;
                        try {
                            // The default back handling is reached through MainActivity.super
                            // because this code runs inside an anonymous class.
                            if (wv.canGoBack()) wv.goBack();
                            else MainActivity.super.onBackPressed();
                        } catch (Exception ignore) {}
                    }
                });
                return;
            } catch (Exception ignore) {}
        }
        // Reached only when evaluateJavascript throws; back is then handled without asking the
        // page.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A camera request still waiting is denied, so the page is not left waiting after the
        // activity is gone.
        if (pendingCameraRequest != null) {
            try { pendingCameraRequest.deny(); } catch (Exception ignore) {}
            pendingCameraRequest = null;
        }
        exitVideoFullscreen();
        // Done last, after the fullscreen view is removed; later callbacks check webView for null.
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroy();
    }

    /** Tear down the fullscreen-video custom view (if any) and restore the WebView. */
    private void exitVideoFullscreen() {
        // Does nothing when no fullscreen view is showing, so onBackPressed, onDestroy and the
        // WebView callback can all call it.
        if (customView == null) return;
        try {
            ((ViewGroup) getWindow().getDecorView()).removeView(customView);
        } catch (Exception ignore) {}
        try { if (customViewCallback != null) customViewCallback.onCustomViewHidden(); } catch (Exception ignore) {}
        customView = null;
        customViewCallback = null;
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }
}
