/*
 * Supplies the page loading that Robolectric's WebView lacks, together with helpers the tests
 * share. It locates MainActivity's WebView and builds plain GET requests. It takes a page through
 * the app's WebViewClient in the order a real load would, then answers the last evaluated script.
 * It also reads back files the app saved in Downloads and posts page-shaped JSON onto the page's
 * end of a port. Finally it idles the main looper until replies from background threads arrive.
 * load must come before any use of the ports, since answering the hook is what leads the app to
 * create them.
 */
package io.github.evvolio.mineconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.fakes.RoboWebMessagePort;

/** Plays the system WebView for the tests and the start: Robolectric's loads nothing itself. */
final class Pages {
    /**
     * The trailing slash makes relative hrefs resolve beneath mine-console/, e.g. "guide/" becomes
     * HOME + "guide/".
     */
    static final String HOME = "https://mine-console.example/toolbox/mine-console/";

    /** MainActivity's root holds the WebView first. */
    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the content view's first child as a ViewGroup and its first child as the WebView.
        // A different layout fails with ClassCastException.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Builds a fixed request: GET, with a user gesture, not a redirect and with no headers.
     * mainFrame separates a navigation from a subresource fetch.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Loads the URL that the WebView shows as the WebView would: the request through the app's
     * client, the page's start and finish, then the page's answer to the injected hook.
     */
    static WebResourceResponse load(WebView web) {
        // The URL here is the one last given to loadUrl, as the shadow records it.
        String url = web.getUrl();
        WebResourceResponse response = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, request(url, true));
        // Started is called before finished, matching a real load. A script the app evaluates
        // during these calls is answered below.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Only the most recent evaluateJavascript callback is answered. It receives "null", the
        // JSON result of a script that returns nothing.
        if (shadowOf(web).getLastEvaluatedJavascriptCallback() != null) {
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        }
        return response;
    }

    /** The bytes of the file saved in Downloads/矿安循迹/ under that name. */
    static byte[] downloaded(Context context, String name) throws Exception {
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // Lists every row of the Downloads collection. The getString indices 0, 1 and 2 follow
        // this projection's order.
        try (Cursor rows = context.getContentResolver().query(collection, new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            while (rows.moveToNext()) {
                // A file matches only when both its name and the relative path agree. The first
                // such row is read back through the collection URI with its id appended.
                if (name.equals(rows.getString(1)) && "Download/矿安循迹/".equals(rows.getString(2))) {
                    try (InputStream in = context.getContentResolver().openInputStream(
                            Uri.withAppendedPath(collection, rows.getString(0)))) {
                        return in.readAllBytes();
                    }
                }
            }
        }
        // No match yields null rather than an exception.
        return null;
    }

    /** Posts on the page's end of a port what the page's script posts: {key: number, type, fields}. */
    static void post(RoboWebMessagePort page, String key, int number, String type, Object... fields) throws Exception {
        JSONObject message = new JSONObject().put(key, number).put("type", type);
        // Extra fields come in name and value pairs. For example, ("id", 3, "save", "name",
        // "a.json") builds {"id":3,"type":"save","name":"a.json"}. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
        page.postMessage(new WebMessage(message.toString()));
    }

    /** Waits a few seconds at most for the writer or engine thread's posts to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each idle and sleeps 5 ms between rounds, for at most 5
        // seconds. Running out of time does not throw.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !done.getAsBoolean(); Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle always runs, so posts queued just as the condition turned true, or at the
        // deadline, are still delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The replies on the page's end of a port, once there are {@code count}. */
    static List<JSONObject> replies(RoboWebMessagePort page, int count) throws Exception {
        // On timeout this can return fewer than count replies, so callers see the shortfall in
        // their assertions. Replies are parsed in the order received.
        await(() -> page.getReceivedMessages().size() >= count);
        List<JSONObject> replies = new ArrayList<>();
        for (String reply : page.getReceivedMessages()) replies.add(new JSONObject(reply));
        return replies;
    }
}
