/*
 * Checks the launcher activity that hosts the bundled page in a WebView: its layout and settings,
 * and the per-version cache purge. It also checks how window insets reach both the container and
 * the page's CSS, and how the page's camera and file requests are bridged to Android dialogs.
 * Fullscreen video, back handling and state restore are covered as well. Each test calls launch()
 * itself, so a test can launch twice or drive the lifecycle through the kept controller. The
 * chrome and web clients are read back from the WebView shadow and called directly as the WebView
 * would, and permission and activity results are fed in through Robolectric's result dispatch.
 */
package com.weldedex.xingkong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFileChooserParams.class)
public class MainActivityTest {
    /**
     * The bundled asset page the activity loads; CameraRequest also reports it as the requesting
     * origin.
     */
    private static final String PAGE = "file:///android_asset/www/index.html";

    /** Robolectric has no WebView provider; this reads the chooser's result as the provider does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // An OK result with a data URI gives a one-element array; a cancel, a missing intent
            // or an intent without data gives null, which the page receives as no file chosen.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null;
        }
    }

    /** The page's getUserMedia request, as the WebView hands it to the chrome client. */
    static class CameraRequest extends PermissionRequest {
        /**
         * The fields record how the activity answered: granted stays null and denied false while
         * the request is unanswered.
         */
        final String[] resources;
        String[] granted;
        boolean denied;

        CameraRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() {
            return Uri.parse(PAGE);
        }

        @Override public String[] getResources() {
            return resources;
        }

        @Override public void grant(String[] resources) {
            granted = resources;
        }

        @Override public void deny() {
            denied = true;
        }
    }

    private static final String[] VIDEO = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private ShadowWebView page;

    private void launch() throws Exception {
        // A fresh activity on every call; the controller is kept so tests can pause, destroy or
        // recreate it.
        controller = Start.launch();
        activity = controller.get();
        webView = Start.webViewOf(activity);
        page = shadowOf(webView);
    }

    private WebChromeClient chrome() {
        return page.getWebChromeClient();
    }

    @Test
    public void launchLoadsBundledPageWithBridge() throws Exception {
        launch();
        ViewGroup container = (ViewGroup) webView.getParent();
        // The WebView sits in a container that is the first child of the content view, the shape
        // Start.webViewOf relies on.
        assertSame(container, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(PAGE, page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("WuBridgeBilling") instanceof BillingBridge);
        // open throws when the asset is missing, so this fails if the page is not bundled.
        activity.getAssets().open("www/index.html").close();
    }

    @Test
    public void firstLaunchOfAVersionPurgesCacheOnce() throws Exception {
        File stale = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "WebView/stale");
        // Both calls must succeed, so the stale file really exists under the WebView cache folder
        // before the launch.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        launch();
        assertTrue(page.wasClearCacheCalled());
        // The whole WebView cache folder is deleted, not only the file.
        assertFalse(stale.getParentFile().exists());
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        // The purge is keyed on the installed version code, stored as last_vc; -1 stands for never
        // written.
        assertEquals(versionCode, activity.getSharedPreferences("xingkong_cache", 0).getInt("last_vc", -1));

        launch();
        // The second launch finds its version already stored, so its new WebView's cache is left
        // alone.
        assertFalse(page.wasClearCacheCalled());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsPadContainerAndReachPage() throws Exception {
        launch();
        page.getWebViewClient().onPageFinished(webView, PAGE);
        // A page that finishes loading before any insets arrived is sent nothing.
        assertNull(page.getLastEvaluatedJavascript());

        View container = (View) webView.getParent();
        container.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        // Container padding is in raw pixels, which keeps the WebView itself clear of the bars.
        assertEquals(72, container.getPaddingTop());
        assertEquals(48, container.getPaddingBottom());
        String push = page.getLastEvaluatedJavascript();
        assertTrue(push, push.contains("'--wuri-sat','24px'") && push.contains("'--wuri-sab','16px'"));

        // Evaluating another script first makes the equality below prove the push was sent again
        // rather than left over.
        webView.evaluateJavascript("other()", null);
        page.getWebViewClient().onPageFinished(webView, PAGE);
        // Each finished load, such as a reload, gets the latest insets again.
        assertEquals(push, page.getLastEvaluatedJavascript());
    }

    @Test
    public void videoRequestIsGrantedWhenCameraIsHeldAndOthersDenied() throws Exception {
        launch();
        // An audio-only request is denied outright, and no permission is asked for.
        CameraRequest audio = new CameraRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome().onPermissionRequest(audio);
        assertTrue(audio.denied);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA held, only the video part of a mixed request is granted, and no dialog is
        // shown.
        CameraRequest both = new CameraRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(both);
        assertArrayEquals(VIDEO, both.granted);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /** Answers the camera dialog as the system does, through the activity's result dispatch. */
    private void answerCameraDialog(int... grantResults) {
        // The who prefix and these two extras are what Activity reads when routing a permission
        // result to onRequestPermissionsResult; names and results pair up by index.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void videoRequestFollowsThePermissionAnswer() throws Exception {
        launch();
        // A grant, a denial and an empty result, as the platform gives when the dialog is
        // dismissed unanswered; only the grant lets video through.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}, {}};
        List<CameraRequest> requests = new ArrayList<>();
        for (int[] answer : answers) {
            CameraRequest request = new CameraRequest(VIDEO);
            chrome().onPermissionRequest(request);
            // Without the camera held, each video request asks for CAMERA and stays unanswered
            // until the dialog result comes back.
            assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            assertNull(request.granted);
            assertFalse(request.denied);
            answerCameraDialog(answer);
            requests.add(request);
        }
        assertArrayEquals(VIDEO, requests.get(0).granted);
        assertTrue(requests.get(1).denied && requests.get(1).granted == null);
        assertTrue(requests.get(2).denied && requests.get(2).granted == null);
    }

    @Test
    public void pendingVideoRequestIsCanceledSupersededOrDeniedOnDestroy() throws Exception {
        launch();
        CameraRequest canceled = new CameraRequest(VIDEO);
        chrome().onPermissionRequest(canceled);
        // A request the page canceled is forgotten: the later grant reaches neither grant nor
        // deny.
        chrome().onPermissionRequestCanceled(canceled);
        answerCameraDialog(PackageManager.PERMISSION_GRANTED);
        assertNull(canceled.granted);
        assertFalse(canceled.denied);

        CameraRequest first = new CameraRequest(VIDEO);
        CameraRequest second = new CameraRequest(VIDEO);
        chrome().onPermissionRequest(first);
        chrome().onPermissionRequest(second);
        // The earlier pending request is denied as soon as a new one arrives.
        assertTrue(first.denied);
        // The platform shows one permission dialog at a time and answers a second ask empty.
        assertTrue(second.denied);
        answerCameraDialog(PackageManager.PERMISSION_GRANTED);
        // The grant then belongs to no request, since the second one was already denied.
        assertNull(second.granted);

        CameraRequest pending = new CameraRequest(VIDEO);
        chrome().onPermissionRequest(pending);
        // Destroying the activity denies a request still waiting for its dialog, so the page is
        // not left waiting.
        controller.pause().stop().destroy();
        assertTrue(pending.denied);
    }

    @Test
    public void fullscreenVideoCoversTheWebViewUntilHiddenOrBack() throws Exception {
        launch();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Counts how often each custom view's hide callback ran.
        int[] hidden = new int[2];
        View video = new View(activity);
        // The video is added to the decor view, above everything else, and the WebView is set
        // GONE.
        chrome().onShowCustomView(video, () -> hidden[0]++);
        assertSame(decor, video.getParent());
        assertEquals(View.GONE, webView.getVisibility());

        View second = new View(activity);
        // A second custom view while one is showing is refused at once through its own callback
        // and never attached.
        chrome().onShowCustomView(second, () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertNull(second.getParent());

        // Hiding detaches the view, calls its callback once and makes the WebView visible again.
        chrome().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, webView.getVisibility());

        chrome().onShowCustomView(video, () -> hidden[0]++);
        // Back while fullscreen only leaves fullscreen: the page is not asked and the activity
        // does not finish.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(2, hidden[0]);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNull(page.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileChooserAnswersThePageOnce() throws Exception {
        launch();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // Only createIntent matters here: it is the intent the activity should start, checked by
        // identity below.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return pick; }
        };

        // Opening a chooser while one is pending answers the first callback with null at once;
        // both calls return true, taking charge of the request.
        assertTrue(chrome().onShowFileChooser(webView, first::add, params));
        assertTrue(chrome().onShowFileChooser(webView, second::add, params));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertSame(pick, started);
        Uri file = Uri.parse("content://files/photo.jpg");
        // The result arrives twice, but the second callback is dropped after its first answer, so
        // it gets exactly one call.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[]{file}, second.get(0));

        ValueCallback<Uri[]> third = second::add;
        chrome().onShowFileChooser(webView, third, params);
        // A canceled result parses to null; the third callback adds to the same list, so that null
        // is its second entry.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(2, second.size());
        assertNull(second.get(1));
    }

    @Test
    public void backGoesToPageThenHistoryThenActivity() throws Exception {
        launch();
        activity.onBackPressed();
        // Back is first offered to the page through window.__wuriOnBack(), whose answer comes
        // through the evaluation callback; "1" means the page handled it, so nothing else happens.
        assertTrue(page.getLastEvaluatedJavascript().contains("window.__wuriOnBack()"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(0, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        page.setCanGoBack(true);
        activity.onBackPressed();
        // "0" means the page did not handle it, and with history present the WebView goes back.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        page.setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back finishes the activity.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresWebViewStateInsteadOfReloading() throws Exception {
        launch();
        page.pushEntryToHistory(PAGE);
        page.pushEntryToHistory(PAGE + "#camera");
        // recreate saves instance state and restores it into a new activity and WebView; the
        // restored URL and back history show the state was restored rather than PAGE loaded
        // afresh.
        controller.recreate();
        WebView restored = Start.webViewOf(controller.get());
        assertTrue(restored != webView);
        assertEquals(PAGE + "#camera", restored.getUrl());
        assertTrue(restored.canGoBack());
    }
}
