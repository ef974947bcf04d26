/*
 * Hosts a web workbench in a WebView and serves its pages from packaged assets through local()
 * whenever the request is a GET on the app's own https origin. Navigation is fenced by origin()
 * and isPage(): only four page paths stay in the main view, other https links open in a separate
 * reference overlay, and everything else is dropped. Each page start bumps generation and tears
 * down fullscreen video, the export and camera controllers, any pending file pick or camera
 * request, and the error overlay. Async JavaScript callbacks compare a saved token with generation
 * so that results from an older page are ignored. File picks, photo capture and live-camera
 * permission requests are held in fields until an activity or permission result completes or
 * cancels them.
 */
package io.github.evvolio.mineconsole;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Base of every URL the main WebView may load; request interception and the permission checks
     * compare against this origin.
     */
    static final String ORIGIN = "https://mine-console.example";
    private static final String SITE = "/toolbox/mine-console/";
    private static final String HOME = ORIGIN + SITE;
    /**
     * Request codes shared by startActivityForResult and requestPermissions; CAMERA_LIVE and
     * CAMERA_PHOTO let one permission result tell a page camera request apart from a photo capture
     * for the file chooser.
     */
    private static final int PICK = 40, SHOOT = 41, CAMERA_LIVE = 42, CAMERA_PHOTO = 44;

    private FrameLayout root;
    private ProgressBar progress;
    private LinearLayout error;
    private WebView web, reader;
    private LinearLayout reference;
    /**
     * Script injected after each allowed page finishes loading, built once in onCreate from two
     * asset files.
     */
    private String hook;
    /**
     * Pending file chooser callback; finishPick clears it before delivering, so it is answered at
     * most once.
     */
    private ValueCallback<Uri[]> picked;
    /**
     * Output Uri of an in-progress camera capture, owned until dropCapture revokes it and, unless
     * told to keep it, deletes the file.
     */
    private Uri capture;
    /**
     * Page camera request waiting for the system permission dialog; a newer request denies the
     * older one.
     */
    private PermissionRequest cameraRequest;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private View fullscreenVideo;
    private ExportController exports;
    private NativeCameraController inference;
    /**
     * Incremented on every page start; async callbacks capture its value and do nothing if it has
     * moved on.
     */
    private int generation;
    /**
     * URL of the main-frame load that failed, reused by the retry button only if isPage still
     * accepts it.
     */
    private String failedPage;

    /**
     * Accepts only https on the app host with no user info and the default port, so an explicit
     * :443 passes but :8443 or a user@ prefix fails.
     */
    static boolean origin(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && "mine-console.example".equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * Compares only the encoded path, so query and fragment are ignored; a guide subpage such as
     * guide/a.html is not a page.
     */
    static boolean isPage(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        if (!origin(uri)) return false;
        String path = uri.getEncodedPath();
        return SITE.equals(path) || (SITE + "index.html").equals(path)
                || (SITE + "guide/").equals(path) || (SITE + "guide/index.html").equals(path);
    }

    /**
     * Accepts a content Uri only when it comes from another app: the app's own capture authority
     * is excluded by name, and any provider that resolves to this package is excluded too, while
     * an unresolvable authority still counts as external.
     */
    static boolean isExternalContent(Context context, Uri uri) {
        if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null) {
            return false;
        }
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        return !uri.getAuthority().equals(context.getPackageName() + ".capture")
                && (provider == null || !context.getPackageName().equals(provider.packageName));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // One colour for status bar, navigation bar and root background, so the inset padding
        // below blends in.
        int chrome = Color.rgb(0x17, 0x2e, 0x42);
        getWindow().setStatusBarColor(chrome);
        getWindow().setNavigationBarColor(chrome);
        root = new FrameLayout(this);
        root.setBackgroundColor(chrome);
        // Pads the root by system bars, cutout and keyboard and consumes the insets, keeping
        // content clear of them on the newest API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        // Creating the WebView fails when the system WebView is missing or disabled; that error,
        // like a missing script asset, shows a screen without retry and skips the rest of setup.
        try {
            web = new WebView(this);
            hook = readText("host.js") + "\n" + readText("camera-host.js");
        } catch (RuntimeException | IOException ex) {
            showError("请在系统设置中启用或更新 Android System WebView，然后重新打开应用。", false);
            return;
        }
        configure(web);
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString()
                + " MineConsoleAndroid/2.3.1");
        exports = new ExportController(this, web);
        inference = new NativeCameraController(this, web);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return local(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are cancelled outright; a main frame keeps loading only for
                // an allowed page, and other https targets go to the reference reader while any
                // other scheme is dropped.
                if (!request.isForMainFrame()) return true;
                if (isPage(request.getUrl().toString())) return false;
                if ("https".equalsIgnoreCase(request.getUrl().getScheme())) openReference(request.getUrl());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                // Invalidates callbacks still pending from the previous page before its
                // controllers, pick and camera requests are released.
                generation++;
                exitFullscreenVideo();
                exports.disconnect();
                inference.disconnect();
                cancelPending();
                clearError();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Injects only when the finished URL is still the current one and no error overlay
                // is shown, so a redirect or failed load gets no hook.
                if (isPage(url) && url.equals(view.getUrl()) && error == null) {
                    int token = generation;
                    view.evaluateJavascript(hook, value -> {
                        // The callback runs later, so it re-checks the token, the current URL and
                        // the activity state before attaching controllers.
                        if (token == generation && isPage(view.getUrl()) && !isDestroyed()) {
                            exports.attach();
                            // The camera controller attaches only on the home page: for a URL with
                            // the home path plus "?a=1#x", clearing query and fragment gives HOME
                            // and matches, while guide/ never matches.
                            if (HOME.equals(Uri.parse(url).buildUpon().clearQuery()
                                    .fragment(null).build().toString())
                                    || (SITE + "index.html").equals(Uri.parse(url).getEncodedPath())) {
                                inference.attach();
                            }
                        }
                    });
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    // A failed URL outside the allowed pages is replaced by HOME so retry cannot
                    // navigate elsewhere.
                    failedPage = isPage(request.getUrl().toString()) ? request.getUrl().toString() : HOME;
                    showError("工作台暂时无法显示。请重试；若问题持续，请更新 Android System WebView。", true);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame statuses of 400 and up count; failed subresources leave the page
                // up.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    failedPage = request.getUrl().toString();
                    showError("工作台组件缺失。请重新安装最新的矿安循迹。", true);
                }
            }

            // Returning true keeps the app alive; the dead view is discarded and web set to null,
            // which makes the retry button recreate the activity.
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                exports.disconnect();
                root.removeView(view);
                view.destroy();
                web = null;
                showError("系统已释放页面，点击重新打开即可返回工作台。", true);
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // The bar hides at 100% and shows again when a new load reports lower progress.
                progress.setVisibility(value >= 100 ? View.GONE : ProgressBar.VISIBLE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Chooser requests from any non-allowed page are answered with null immediately so
                // the page is not left waiting.
                if (!isPage(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // Cancels any earlier callback that is still open before this one takes its place.
                finishPick(null);
                picked = callback;
                LinkedHashSet<String> accepted = acceptedFiles(params);
                // A capture request that accepts any image type goes to the camera, asking for
                // permission first; the CAMERA_PHOTO result then calls shoot or cancels.
                if (params.isCaptureEnabled() && accepted.stream().anyMatch(type -> type.startsWith("image/"))) {
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) shoot();
                    else requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PHOTO);
                    return true;
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                boolean videoOnly = !accepted.isEmpty() && accepted.stream()
                        .allMatch(type -> type.startsWith("video/"));
                intent.setType(accepted.size() == 1 ? accepted.iterator().next()
                        : videoOnly ? "video/*" : "*/*");
                if (accepted.size() > 1) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted.toArray(new String[0]));
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(intent, PICK);
                } catch (ActivityNotFoundException ex) {
                    finishPick(null);
                    tell("未找到系统文件选择器。");
                }
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one fullscreen view at a time and only for an allowed page; otherwise the
                // WebView is told the view is already hidden.
                if (fullscreenVideo != null || !isPage(web.getUrl())) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreenVideo = view;
                fullscreenCallback = callback;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && root.getWindowInsetsController() != null) {
                    root.getWindowInsetsController().hide(WindowInsets.Type.systemBars());
                }
                view.setBackgroundColor(Color.BLACK);
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // Removes the view without calling the callback, since the WebView itself started
                // the hide.
                removeFullscreenVideo();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only video capture from the app origin on an allowed page is considered; every
                // other resource or origin is denied at once.
                if (isPage(web.getUrl()) && origin(request.getOrigin())
                        && Arrays.asList(request.getResources())
                        .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    if (cameraRequest != null) cameraRequest.deny();
                    cameraRequest = request;
                    // With the permission already held the request is granted now; otherwise it
                    // waits for the CAMERA_LIVE permission result.
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) resolveCamera(true);
                    else requestPermissions(new String[]{Manifest.permission.CAMERA},
                            CAMERA_LIVE);
                } else request.deny();
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Drops the reference so a later permission result does not answer a request the
                // WebView already withdrew.
                if (cameraRequest == request) cameraRequest = null;
            }
        });
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setDownloadListener((url, agent, disposition, mime, length) ->
                tell("请使用页面中的下载按钮再次保存文件。"));
        // Restores the saved page only when it is still an allowed page; a missing or foreign
        // saved URL falls back to HOME.
        web.loadUrl(!isPage(state == null ? null : state.getString("page")) ? HOME
                : state.getString("page"));
    }

    /**
     * Splits each accept entry on commas, lowercases and trims it, keeps type/subtype strings with
     * a wildcard allowed only in the subtype, and maps ".ext" entries through MimeTypeMap,
     * dropping extensions it does not know; the linked set removes duplicates while keeping
     * first-seen order.
     */
    private static LinkedHashSet<String> acceptedFiles(WebChromeClient.FileChooserParams params) {
        LinkedHashSet<String> accepted = new LinkedHashSet<>();
        for (String type : params.getAcceptTypes()) {
            if (type == null) {
                continue;
            }
            for (String candidate : type.split(",")) {
                String value = candidate.trim().toLowerCase(Locale.ROOT);
                if (value.matches("[a-z0-9.+-]+/[a-z0-9.+*-]+")) {
                    accepted.add(value);
                } else if (value.startsWith(".")) {
                    String mime = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(value.substring(1));
                    if (mime != null) {
                        accepted.add(mime);
                    }
                }
            }
        }
        return accepted;
    }

    /**
     * Restores window chrome after fullscreen playback without notifying the WebView; callers that
     * start the exit themselves use exitFullscreenVideo.
     */
    private void removeFullscreenVideo() {
        if (fullscreenVideo == null) return;
        root.removeView(fullscreenVideo);
        fullscreenVideo = null;
        fullscreenCallback = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && root.getWindowInsetsController() != null) {
            root.getWindowInsetsController().show(WindowInsets.Type.systemBars());
        }
    }

    private void exitFullscreenVideo() {
        // The callback is copied first because removeFullscreenVideo clears the field before the
        // WebView is told.
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        if (callback != null) {
            removeFullscreenVideo();
            callback.onCustomViewHidden();
        }
    }

    /**
     * Shared by the main view and the reader: scripts and DOM storage on, file and content access
     * off, mixed content blocked, no popups, and media may autoplay without a gesture.
     */
    private static void configure(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Reads a whole asset in 8 KB chunks and decodes it as UTF-8.
     */
    private String readText(String name) throws IOException {
        try (InputStream in = getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192];
            int read;
            while ((read = in.read(data)) != -1) out.write(data, 0, read);
            return out.toString("UTF-8");
        }
    }

    /**
     * Returning null lets the WebView fetch from the network; only GET requests on the app origin
     * under SITE are answered from the site/ assets.
     */
    private WebResourceResponse local(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!origin(uri) || !"GET".equals(request.getMethod())) return null;
        String path = uri.getEncodedPath();
        if (path == null || !path.startsWith(SITE)) return null;
        String relative = path.substring(SITE.length());
        // Directory paths map to index.html, so ".../guide/" reads site/guide/index.html and SITE
        // itself reads site/index.html.
        if (relative.endsWith("/") || relative.isEmpty()) relative += "index.html";
        // Paths with ".." or any character outside the set get a 404 instead of reaching the asset
        // manager.
        if (relative.contains("..") || !relative.matches("[A-Za-z0-9_./-]+"))
            return missing();
        // Model binaries and the download archives are not served from assets; returning null
        // sends them to the network.
        if (relative.matches("model(?:-[a-zA-Z0-9_]+)?/drivecue-[0-9]+[.]bin")
                || relative.matches("downloads/mine-(?:edge[.]zip|console-web[.]zip|console[.]apk)"))
            return null;
        try {
            InputStream body = getAssets().open("site/" + relative, AssetManager.ACCESS_STREAMING);
            String type = typeOf(relative);
            // Text and JSON bodies are labelled utf-8, others get no charset; no-store stops the
            // WebView from caching the packaged copies.
            return new WebResourceResponse(type, type.startsWith("text/")
                    || type.equals("application/json") ? "utf-8" : null, 200, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"), body);
        } catch (IOException ignored) {
            return missing();
        }
    }

    /**
     * Empty 404 used both for rejected paths and for assets that cannot be opened.
     */
    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Missing packaged asset",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Maps by file extension only, with text/plain as the fallback for anything unlisted.
     */
    private static String typeOf(String path) {
        if (path.endsWith(".mjs") || path.endsWith(".js")) return "text/javascript";
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".webmanifest")) return "application/manifest+json";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".svg")) return "image/svg+xml";
        return "text/plain";
    }

    private void openReference(Uri uri) {
        if (isFinishing()) return;
        // An open overlay reuses its reader instead of stacking another one.
        if (reference != null) {
            reader.loadUrl(uri.toString());
            return;
        }
        // Clicks the page's stop button first so the live camera does not keep running under the
        // overlay.
        web.evaluateJavascript("document.getElementById('cameraStop')?.click()", null);
        reference = new LinearLayout(this);
        reference.setBackgroundColor(Color.WHITE);
        reference.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this);
        back.setText("返回工作台");
        back.setOnClickListener(value -> closeReference());
        top.addView(back);
        TextView title = new TextView(this);
        title.setTextSize(15);
        title.setSingleLine(true);
        top.addView(title);
        reference.addView(top);
        reader = new WebView(this);
        configure(reader);
        // The reader keeps the shared restrictions and additionally disables scripts and DOM
        // storage.
        reader.getSettings().setJavaScriptEnabled(false);
        reader.getSettings().setDomStorageEnabled(false);
        reader.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Unlike the main view, reader subframes load freely; a link back to an allowed
                // page closes the overlay and loads in the main view, other https links stay here
                // and other schemes are blocked.
                if (!request.isForMainFrame()) return false;
                if (isPage(request.getUrl().toString())) {
                    closeReference();
                    web.loadUrl(request.getUrl().toString());
                    return true;
                }
                return !"https".equalsIgnoreCase(request.getUrl().getScheme());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests to the app origin are served from assets here as well, so allowed pages
                // open in the reader load the same packaged files.
                return local(request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                title.setText(Uri.parse(url).getHost());
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                closeReference();
                return true;
            }
        });
        // Weight 1 with zero height lets the reader fill the space below the title row.
        reference.addView(reader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(reference, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        reader.loadUrl(uri.toString());
    }

    /**
     * The reader is detached and destroyed before both fields are cleared, so it cannot be reused
     * afterwards.
     */
    private void closeReference() {
        if (reference == null) return;
        root.removeView(reference);
        reference.removeView(reader);
        reader.destroy();
        reader = null;
        reference = null;
    }

    void tell(String text) {
        // Skips the toast once the activity is destroyed, since callbacks may arrive late.
        if (!isDestroyed()) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 3 dp at density 2.75 gives 8.75 + 0.5 = 9.25, truncated to
        // 9.
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    private void clearError() {
        if (error != null) {
            root.removeView(error);
            error = null;
        }
    }

    private void showError(String text, boolean canRetry) {
        // Replaces any existing overlay so only one error screen is shown at a time.
        clearError();
        error = new LinearLayout(this);
        error.setGravity(Gravity.CENTER);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setPadding(dp(24), dp(24), dp(24), dp(24));
        error.setBackgroundColor(Color.rgb(0xf5, 0xf7, 0xf3));
        TextView title = new TextView(this);
        title.setText("矿安循迹");
        title.setTextSize(26);
        error.addView(title);
        TextView detail = new TextView(this);
        detail.setText(text);
        detail.setPadding(0, dp(12), 0, dp(12));
        error.addView(detail);
        if (canRetry) {
            Button retry = new Button(this);
            retry.setText("重新打开工作台");
            retry.setOnClickListener(value -> {
                // With no WebView left after a renderer crash the whole activity is rebuilt;
                // otherwise the failed page reloads, or HOME if it was not an allowed page.
                if (web == null) recreate();
                else {
                    clearError();
                    web.loadUrl(isPage(failedPage) ? failedPage : HOME);
                }
            });
            error.addView(retry);
        }
        root.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void shoot() {
        // Only starts when a chooser callback is waiting, since the photo is delivered through it.
        if (picked == null) return;
        try {
            capture = PhotoProvider.prepare(this);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, capture)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The ClipData carries the Uri so the read and write grant flags reach the camera app
            // along with EXTRA_OUTPUT.
            camera.setClipData(ClipData.newRawUri("拍照", capture));
            startActivityForResult(camera, SHOOT);
        } catch (Exception ex) {
            dropCapture(false);
            finishPick(null);
            tell("系统相机无法启动，可使用相册选图。");
        }
    }

    /**
     * Always revokes the grants given to the camera app; keep decides whether the captured file
     * survives.
     */
    private void dropCapture(boolean keep) {
        if (capture != null) {
            revokeUriPermission(capture, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (!keep) {
                PhotoProvider.file(this, capture).delete();
            }
            capture = null;
        }
    }

    /**
     * Clears the field before calling back, so a re-entrant chooser request cannot receive this
     * result.
     */
    private void finishPick(Uri[] values) {
        if (picked == null) {
            return;
        }
        ValueCallback<Uri[]> callback = picked;
        picked = null;
        callback.onReceiveValue(values);
    }

    /**
     * Re-checks the current page and the request origin at answer time, since navigation may have
     * happened while the dialog was open.
     */
    private void resolveCamera(boolean allowed) {
        PermissionRequest pending = cameraRequest;
        if (pending == null) return;
        cameraRequest = null;
        if (allowed && web != null && isPage(web.getUrl()) && origin(pending.getOrigin())) {
            pending.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            pending.deny();
        }
    }

    /**
     * Answers both pending requests negatively; called on every page start and on destroy.
     */
    private void cancelPending() {
        finishPick(null);
        resolveCamera(false);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // The permission state is read directly instead of from the results array.
        boolean allowed = checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (code == CAMERA_LIVE) {
            resolveCamera(allowed);
            if (allowed && web != null && isPage(web.getUrl())) {
                // Let the page tell the user the camera can be started now.
                web.evaluateJavascript("(()=>{const show=()=>{const start=document.getElementById('cameraStart'),s=document.getElementById('cameraStatus');if(start&&!start.disabled&&s&&/暂停|停止/.test(s.textContent))s.textContent='相机权限已开启，点击开始监测即可取景。';};if(document.hidden)document.addEventListener('visibilitychange',show,{once:true});else show()})()",
                        null);
            }
        } else if (code == CAMERA_PHOTO) {
            // A granted photo permission continues straight into the camera; a refusal cancels the
            // chooser.
            if (allowed) shoot();
            else {
                finishPick(null);
                tell("本次未允许相机，可使用相册选图。");
            }
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Save results are handed to the export controller before the request codes of this class
        // are checked.
        if (code == ExportController.SAVE && exports != null) {
            exports.onResult(result, data);
            return;
        }
        if (code == SHOOT) {
            // A capture counts only with RESULT_OK and a non-empty file, so a cancelled camera
            // leaves no zero-byte photo.
            boolean ok = result == Activity.RESULT_OK && capture != null
                    && PhotoProvider.file(this, capture).length() > 0;
            finishPick(ok ? new Uri[]{capture} : null);
            // Runs after delivery; a successful photo keeps its file but the camera app's grant is
            // revoked.
            dropCapture(ok);
            return;
        }
        if (code != PICK) return;
        ArrayList<Uri> values = new ArrayList<>();
        if (result == Activity.RESULT_OK && data != null) {
            // Multiple selections arrive as ClipData, a single one as getData; each Uri must pass
            // isExternalContent.
            if (data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (isExternalContent(this, uri)) values.add(uri);
                }
            } else if (isExternalContent(this, data.getData())) values.add(data.getData());
        }
        // Nothing usable is reported as null, which the chooser treats as cancelled.
        finishPick(values.isEmpty() ? null : values.toArray(new Uri[0]));
    }

    @Override
    public void onBackPressed() {
        // Back closes layers in order: fullscreen video, then the reader's history or the reader
        // itself, then the main view.
        if (fullscreenVideo != null) {
            exitFullscreenVideo();
            return;
        }
        if (reference != null) {
            if (reader.canGoBack()) reader.goBack();
            else closeReference();
            return;
        }
        if (web == null) {
            super.onBackPressed();
            return;
        }
        String current = web.getUrl();
        // Non-allowed pages and guide pages use plain WebView history; the main pages first ask
        // the page's own back handler.
        if (!isPage(current) || Uri.parse(current).getPath()
                .startsWith(SITE + "guide/")) {
            backPage();
            return;
        }
        int token = generation;
        web.evaluateJavascript("Boolean(window.mineConsoleBack && window.mineConsoleBack())", value -> {
            // The page handled back only if it returned "true"; any other reply, including a
            // missing handler, falls back to history if the same page is still current.
            if (token == generation && !isFinishing() && !isDestroyed()
                    && !"true".equals(value)) backPage();
        });
    }

    /**
     * Leaves the activity through the default back behaviour once history is empty.
     */
    private void backPage() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saves the current URL; onCreate restores it only if it is still an allowed page.
        if (web != null) state.putString("page", web.getUrl());
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStop() {
        if (web != null && isPage(web.getUrl())) {
            // Stop the live camera when the app leaves the foreground.
            web.evaluateJavascript("document.getElementById('cameraStop')?.click()", null);
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes both WebViews with the activity; the reader only exists while its
        // overlay is open.
        if (web != null) web.onPause();
        if (reader != null) reader.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        if (reader != null) reader.onResume();
    }

    @Override
    protected void onDestroy() {
        // Finishes fullscreen and pending requests while the WebView still exists, then releases
        // the controllers, the reader and finally the main view.
        exitFullscreenVideo();
        cancelPending();
        dropCapture(false);
        if (exports != null) exports.destroy();
        if (inference != null) inference.destroy();
        closeReference();
        if (web != null) {
            root.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }
}
