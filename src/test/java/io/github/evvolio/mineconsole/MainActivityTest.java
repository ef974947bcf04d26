/*
 * Exercises how MainActivity hosts its pages under Robolectric. It covers which URLs count as app
 * pages and what is served from assets, and how foreign links open in a reader WebView stacked
 * over the app. It also covers the error screen, file and camera pickers, the camera permission,
 * fullscreen video, back handling and lifecycle cleanup. Tests get the activity's WebViewClient
 * and WebChromeClient from the shadow, call their callbacks directly, and feed results back with
 * receiveResult and onRequestPermissionsResult. Views are found by position: the topmost child of
 * root is the reader, error screen or video.
 */
package io.github.evvolio.mineconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GUIDE = Pages.HOME + "guide/";
    /**
     * A site outside the app's origin, used wherever a foreign link is needed.
     */
    private static final String ELSEWHERE = "https://www.mem.gov.cn/";

    private MainActivity activity;
    private WebView web;
    private ViewGroup root;
    private WebViewClient client;
    private WebChromeClient chrome;
    /** What the page's file input received: each answer the app gave. */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = Pages.web(activity);
        // The app stacks its other views over the WebView inside this parent.
        root = (ViewGroup) web.getParent();
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * Builds an activity as if restored from a saved "page" entry, which decides the start URL.
     */
    private static MainActivity restored(String page) {
        Bundle state = new Bundle();
        state.putString("page", page);
        return Robolectric.buildActivity(MainActivity.class).setup(state).get();
    }

    private View top() {
        return root.getChildAt(root.getChildCount() - 1);
    }

    private WebView reader() {
        // The reader WebView is child 1 of the top container.
        return (WebView) ((ViewGroup) top()).getChildAt(1);
    }

    /** The error screen's retry button, or null when no error screen shows. */
    private Button retry() {
        // The error screen is recognised by a Button at child index 2. Anything else on top yields
        // null.
        View error = top();
        return error instanceof ViewGroup && ((ViewGroup) error).getChildAt(2) instanceof Button
                ? (Button) ((ViewGroup) error).getChildAt(2) : null;
    }

    /**
     * Stub request that records grant and deny instead of acting on them.
     */
    private static final class Permission extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Permission(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] values) { granted = values; }
        @Override public void deny() { denied = true; }
    }

    private boolean choose(boolean capture, boolean multiple, String... accept) {
        // Results reach answers through the callback. createIntent returns null, so the app has to
        // build its own picker intent. The return value is whether the app took the request.
        return chrome.onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    private void answerPermission(int code) {
        // The grant results are empty, so the outcome has to come from the permission state the
        // test set on the application.
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[0]);
    }

    @Test
    public void startOpensHomeOrARestoredAppPage() {
        assertEquals(Pages.HOME, web.getUrl());
        // Child 1 of root is the progress bar.
        assertTrue(root.getChildAt(1) instanceof ProgressBar);
        // A restored app page keeps its query.
        assertEquals(GUIDE + "?a=1", Pages.web(restored(GUIDE + "?a=1")).getUrl());
        // A restored URL on another host falls back to home.
        assertEquals(Pages.HOME, Pages.web(restored("https://elsewhere.example/toolbox/mine-console/")).getUrl());
    }

    @Test
    public void packagedSiteIsServedFromAssetsAndTheRestGoesToTheNetwork() throws Exception {
        WebResourceResponse guide = client.shouldInterceptRequest(web, Pages.request(GUIDE, true));
        assertEquals("text/html", guide.getMimeType());
        assertEquals("utf-8", guide.getEncoding());
        assertEquals("no-store", guide.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(guide.getData().readAllBytes(), StandardCharsets.UTF_8).contains("使用指南"));
        assertEquals("text/css", client.shouldInterceptRequest(web, Pages.request(Pages.HOME + "style.css", false)).getMimeType());
        // A path that climbs out of the site with ".." is answered 404 instead of being passed on.
        assertEquals(404, client.shouldInterceptRequest(web, Pages.request(Pages.HOME + "guide/../../x", false)).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, Pages.request(Pages.HOME + "absent.js", false)).getStatusCode());
        // Null lets the WebView fetch from the network: the model and apk paths under home, the
        // same host on another port, and another path on that host.
        for (String network : new String[] {Pages.HOME + "model/drivecue-0.bin", Pages.HOME + "downloads/mine-console.apk",
                "https://mine-console.example:8443/toolbox/mine-console/", "https://mine-console.example/other/"}) {
            assertNull(network, client.shouldInterceptRequest(web, Pages.request(network, false)));
        }
    }

    @Test
    public void appPagesLoadInPlaceAndOtherLinksOpenTheReader() {
        assertFalse(client.shouldOverrideUrlLoading(web, Pages.request(GUIDE, true)));
        // intent: URLs are swallowed.
        assertTrue(client.shouldOverrideUrlLoading(web, Pages.request("intent://scan/#Intent;end", true)));
        // With the flag false, the foreign URL is swallowed without opening a reader, so root
        // keeps its two children.
        assertTrue(client.shouldOverrideUrlLoading(web, Pages.request(ELSEWHERE, false)));
        assertEquals(2, root.getChildCount());

        // With the flag true, the foreign link opens the reader with JavaScript off and stops the
        // main page's camera through a script.
        assertTrue(client.shouldOverrideUrlLoading(web, Pages.request(ELSEWHERE, true)));
        WebView reader = reader();
        assertEquals(ELSEWHERE, reader.getUrl());
        assertFalse(reader.getSettings().getJavaScriptEnabled());
        assertEquals("document.getElementById('cameraStop')?.click()", shadowOf(web).getLastEvaluatedJavascript());
        WebViewClient readerClient = shadowOf(reader).getWebViewClient();
        // Inside the reader, links on the same https site stay in the reader, while the http
        // variant is overridden.
        assertFalse(readerClient.shouldOverrideUrlLoading(reader, Pages.request(ELSEWHERE + "news/", true)));
        assertTrue(readerClient.shouldOverrideUrlLoading(reader, Pages.request("http://www.mem.gov.cn/", true)));

        // An app page reached from the reader closes the reader and loads in the main WebView.
        assertTrue(readerClient.shouldOverrideUrlLoading(reader, Pages.request(GUIDE, true)));
        assertSame(web, root.getChildAt(0));
        assertEquals(2, root.getChildCount());
        assertEquals(GUIDE, web.getUrl());
    }

    @Test
    public void hookAttachesBothPortsOnHomeAndOnlyTheExportPortOnTheGuide() {
        Pages.load(web);
        String hook = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(hook.contains("mine-console-android-v2") && hook.contains("mine-console-android-camera-v1"));
        // Home gets two port pairs: export and camera.
        assertEquals(2, shadowOf(web).getCreatedPorts().size());

        web.loadUrl(GUIDE);
        Pages.load(web);
        // Navigating to the guide closes both earlier ports and adds only one new pair, the export
        // one.
        assertTrue(shadowOf(web).getCreatedPorts().get(0)[0].isClosed());
        assertTrue(shadowOf(web).getCreatedPorts().get(1)[0].isClosed());
        assertEquals(3, shadowOf(web).getCreatedPorts().size());

        // A hook answer that comes after the next navigation started attaches nothing.
        client.onPageFinished(web, GUIDE);
        client.onPageStarted(web, GUIDE, null);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(3, shadowOf(web).getCreatedPorts().size());
    }

    @Test
    public void errorScreenRetriesThePageOrHome() {
        WebResourceError failure = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed stylesheet shows no error screen. Only a failed page does.
        client.onReceivedError(web, Pages.request(Pages.HOME + "style.css", false), failure);
        assertNull(retry());
        client.onReceivedError(web, Pages.request(GUIDE, true), failure);
        // Retry reloads the failing page and removes the screen.
        retry().performClick();
        assertEquals(GUIDE, web.getUrl());
        assertNull(retry());

        WebResourceResponse missing = client.shouldInterceptRequest(web, Pages.request(Pages.HOME + "absent.html", true));
        client.onReceivedHttpError(web, Pages.request(Pages.HOME + "absent.html", true), missing);
        // After an HTTP error on a missing page, retry leads home instead.
        retry().performClick();
        assertEquals(Pages.HOME, web.getUrl());

        client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        // A crashed renderer destroys the WebView. Retry then finishes the activity, which is seen
        // after idling the main looper.
        assertTrue(shadowOf(web).wasDestroyCalled());
        retry().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void filePickOpensThePickerAndHandsOnlyOtherAppsContent() {
        assertTrue(choose(false, true, "image/*", ".pdf"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("*/*", pick.intent.getType());
        assertArrayEquals(new String[] {"image/*", "application/pdf"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // One URI comes from another app's provider and one from the app's own capture provider.
        // Only the foreign one reaches the page.
        Uri theirs = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        Uri ours = Uri.parse("content://io.example.mineconsole.capture/0f8c6a2e-4d1b-4c7a-9e3f-2b5d8a1c6e90.jpg");
        ClipData clip = ClipData.newRawUri("", ours);
        clip.addItem(new ClipData.Item(theirs));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {theirs}, answers.get(0));

        web.loadUrl(ELSEWHERE);
        // While the WebView shows a non-app page, the chooser is answered null and no picker
        // starts.
        assertTrue(choose(false, false, "image/*"));
        assertNull(answers.get(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void photoCaptureHandsThePhotoOnlyWhenTheCameraWroteIt() throws Exception {
        choose(true, false, "image/*");
        // Capture mode asks for the camera permission before starting anything.
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(44);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(41, shot.requestCode);
        // The photo URI is passed both as EXTRA_OUTPUT and as the intent's ClipData.
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(photo, shot.intent.getClipData().getItemAt(0).getUri());
        // Plays the camera app by writing a few bytes into the file behind the URI.
        try (FileOutputStream camera = new FileOutputStream(PhotoProvider.file(activity, photo))) {
            camera.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answers.get(0));
        assertTrue(PhotoProvider.file(activity, photo).exists());

        choose(true, false, "image/*");
        shot = shadowOf(activity).getNextStartedActivityForResult();
        Uri empty = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Nothing was written this time, so the page gets null and the empty file is deleted.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertNull(answers.get(1));
        assertFalse(PhotoProvider.file(activity, empty).exists());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        choose(true, false, "image/*");
        // With the permission denied, the page gets null and a toast points to the gallery.
        answerPermission(44);
        assertNull(answers.get(2));
        assertEquals("本次未允许相机，可使用相册选图。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveCameraIsGrantedToTheAppOriginAfterThePermission() {
        Permission live = new Permission("https://mine-console.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // The request from the app origin waits for the Android permission, then gets exactly
        // video capture, and a camera-status script runs.
        chrome.onPermissionRequest(live);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(live.granted);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(42);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, live.granted);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("cameraStatus"));

        Permission lookAlike = new Permission("https://mine-console.example:8443/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Permission audio = new Permission("https://mine-console.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // The same host on another port, and audio capture, are both denied.
        chrome.onPermissionRequest(lookAlike);
        chrome.onPermissionRequest(audio);
        assertTrue(lookAlike.denied && audio.denied);
    }

    @Test
    public void fullscreenVideoCoversTheAppUntilHiddenOrBack() {
        // Counts calls to the hide callbacks. The first view adds 1 and the second adds 10.
        int[] hidden = new int[1];
        View video = new View(activity);
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(video, top());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // A second custom view while one is showing has its own callback called at once, and the
        // first view stays.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] += 10);
        assertEquals(10, hidden[0]);
        // Hiding removes the view without calling the stored callback, so the count stays 10.
        chrome.onHideCustomView();
        assertNotEquals(video, top());

        chrome.onShowCustomView(video, () -> hidden[0]++);
        // Back while a video shows calls its callback, removes it and clears FLAG_FULLSCREEN,
        // without finishing the activity.
        activity.onBackPressed();
        assertEquals(11, hidden[0]);
        assertNotEquals(video, top());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesThroughTheReaderThenHistoryThenThePage() {
        client.shouldOverrideUrlLoading(web, Pages.request(ELSEWHERE, true));
        WebView reader = reader();
        shadowOf(reader).setCanGoBack(true);
        // Back first goes back inside the reader. Once it cannot, back closes the reader.
        activity.onBackPressed();
        assertEquals(1, shadowOf(reader).getGoBackInvocations());
        shadowOf(reader).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(2, root.getChildCount());

        web.loadUrl(GUIDE);
        shadowOf(web).setCanGoBack(true);
        // With history on a non-home page, back goes back in the WebView.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        web.loadUrl(Pages.HOME);
        activity.onBackPressed();
        // On home, back first asks the page. A true answer means the page handled it. A false
        // answer falls through to goBack.
        assertEquals("Boolean(window.mineConsoleBack && window.mineConsoleBack())", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(2, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void lifecycleStopsTheCameraPausesBothViewsAndSettlesWhatIsPending() {
        client.shouldOverrideUrlLoading(web, Pages.request(ELSEWHERE, true));
        WebView reader = reader();
        activity.onPause();
        activity.onResume();
        // Pause and resume reach both WebViews. Stop runs the script that stops the page's camera.
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(reader).wasOnPauseCalled());
        assertTrue(shadowOf(web).wasOnResumeCalled() && shadowOf(reader).wasOnResumeCalled());
        activity.onStop();
        assertEquals("document.getElementById('cameraStop')?.click()", shadowOf(web).getLastEvaluatedJavascript());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Leaves a capture waiting for its result and a live camera request waiting for
        // permission.
        choose(true, false, "image/*");
        Uri photo = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Permission live = new Permission("https://mine-console.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(live);
        // Destroy settles both: the chooser is answered null, the request is denied, the unused
        // photo file is removed, and both WebViews are destroyed.
        activity.onDestroy();
        assertNull(answers.get(0));
        assertTrue(live.denied);
        assertFalse(PhotoProvider.file(activity, photo).exists());
        assertTrue(shadowOf(web).wasDestroyCalled() && shadowOf(reader).wasDestroyCalled());
    }

    @Test
    public void webViewDownloadsPointToThePagesButton() {
        // The WebView's own downloads are not performed. A toast points to the page's download
        // button.
        shadowOf(web).getDownloadListener().onDownloadStart(Pages.HOME + "x.zip", "", "", "application/zip", 1);
        assertEquals("请使用页面中的下载按钮再次保存文件。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void originAndPagesRejectLookAlikes() {
        assertTrue(MainActivity.isPage(Pages.HOME + "index.html?a=1#x"));
        // Case does not matter, the default port 443 is accepted, and index.html counts as a page.
        assertTrue(MainActivity.isPage("HTTPS://MINE-CONSOLE.EXAMPLE:443/toolbox/mine-console/guide/index.html"));
        // Rejected: user info, another port, http, a longer host, an unknown file under the guide,
        // a missing trailing slash, and null.
        for (String lookAlike : new String[] {"https://user@mine-console.example/toolbox/mine-console/",
                "https://mine-console.example:8443/toolbox/mine-console/", "http://mine-console.example/toolbox/mine-console/",
                "https://mine-console.example.evil.example/toolbox/mine-console/", Pages.HOME + "guide/x.html",
                "https://mine-console.example/toolbox/mine-console", null}) {
            assertFalse(lookAlike, MainActivity.isPage(lookAlike));
        }
    }

    @Test
    public void acceptedTypesAreNormalisedAndUnknownExtensionsDropped() {
        // Covers padding, capitals, a comma-joined entry, an extension, an unknown extension and a
        // null entry.
        choose(false, false, " Image/PNG, .jpg", ".nosuchextension", null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        choose(false, false, "video/mp4", "video/webm");
        assertEquals("video/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        choose(false, false, ".PDF");
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void onlyOtherAppsContentCountsAsExternal() {
        // Only content URIs from other apps' providers count. The app's own provider, file URIs
        // and null do not.
        assertTrue(MainActivity.isExternalContent(activity, Uri.parse("content://com.android.externalstorage.documents/document/1")));
        assertFalse(MainActivity.isExternalContent(activity, Uri.parse("content://io.example.mineconsole.capture/a.jpg")));
        assertFalse(MainActivity.isExternalContent(activity, Uri.parse("file:///sdcard/a.jpg")));
        assertFalse(MainActivity.isExternalContent(activity, null));
    }
}
