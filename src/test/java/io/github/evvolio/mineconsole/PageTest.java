/*
 * Drives the app's web pages end to end under Robolectric, with no real browser. The first test
 * runs the page scripts in Node and relays JSON lines between the Node process and the two message
 * ports that MainActivity attaches. Meanwhile it keeps idling the main looper and confirming save
 * dialogs until the script reaches the end of its output. The second test fetches each served
 * page, pulls out its hrefs and sorts every link by how the app's WebViewClient treats it.
 */
package io.github.evvolio.mineconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page side: the site's pages and scripts as the app serves them and answers them. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a freshly created
     * activity and WebView.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final WebView web = Pages.web(activity);

    /**
     * Turns each reply the app sends on a port into one JSON line, {"port": name, "data": text},
     * on Node's stdin. Errors are rethrown as AssertionError so they fail the test instead of
     * being swallowed.
     */
    private static WebMessagePort.WebMessageCallback forward(PrintStream page, String port) {
        return new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort ignored, WebMessage message) {
                try {
                    page.println(new JSONObject().put("port", port).put("data", message.getData()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /**
     * Node runs index.html's script, host.js and camera-host.js (src/test/js/page.js); their
     * messages go to the ports that MainActivity attached, and the app's replies go back.
     */
    @Test
    public void pageScriptsWorkThroughTheAppsPorts() throws Exception {
        // The load answers the injected hook, which is what makes MainActivity create its
        // channels. The test relies on the export channel being created first and the camera
        // channel second, and it plays the page on element 1 of each pair.
        Pages.load(web);
        RoboWebMessagePort exports = shadowOf(web).getCreatedPorts().get(0)[1];
        RoboWebMessagePort camera = shadowOf(web).getCreatedPorts().get(1)[1];
        // Stderr is inherited so the script's errors show in the test output.
        Process node = new ProcessBuilder("node", "src/test/js/page.js")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Autoflush is on, so each relayed reply reaches the script at once rather than waiting in
        // a buffer.
        PrintStream toPage = new PrintStream(node.getOutputStream(), true, StandardCharsets.UTF_8);
        exports.setWebMessageCallback(forward(toPage, "export"));
        camera.setWebMessageCallback(forward(toPage, "camera"));
        BlockingQueue<String> fromPage = new LinkedBlockingQueue<>();
        // Reads Node's stdout on its own thread so the loop below can keep idling the looper
        // between lines.
        new Thread(() -> {
            new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(fromPage::add);
            // An empty string marks the end of Node's output. An empty line printed by the script
            // would also end the loop early.
            fromPage.add("");
        }).start();

        List<String> said = new ArrayList<>();
        // Waits at most 30 seconds. The 10 ms poll means the looper is still idled and dialogs are
        // still answered while no line arrives.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            String line = fromPage.poll(10, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
            // Presses the positive button of any showing save dialog, so a save the script starts
            // can go through.
            if (save != null && save.isShowing()) save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (line == null) continue;
            if (line.isEmpty()) break;
            JSONObject message = new JSONObject(line);
            // Lines with "say" are what the script reports for checking. Every other line is
            // relayed, and any port name other than "export" goes to the camera port.
            if (message.has("say")) said.add(message.getString("say"));
            else (message.getString("port").equals("export") ? exports : camera)
                    .postMessage(new WebMessage(message.getString("data")));
        }
        // The reported lines must arrive in exactly this order.
        assertEquals(Arrays.asList("saved", "下载地址无效。", "false", "请先准备默认模型。",
                "相机已停止：模型下载失败，请确认设备联网。", "false", "报告已处理。"), said);
        // The expected page.bin is 100000 bytes, each of value 7.
        byte[] sevens = new byte[100000];
        Arrays.fill(sevens, (byte) 7);
        assertArrayEquals(sevens, Pages.downloaded(activity, "page.bin"));
        assertTrue(new String(Pages.downloaded(activity, "矿安循迹-安全报告.json"), StandardCharsets.UTF_8).contains("巡检正常"));
    }

    /** Each page's stylesheet is served, its app link loads in place and its other link opens the reader. */
    @Test
    public void pageLinksLoadInPlaceOrOpenTheReader() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        List<String> kinds = new ArrayList<>();
        for (String url : new String[] {Pages.HOME, Pages.HOME + "guide/"}) {
            web.loadUrl(url);
            // Collects every double-quoted href in the served HTML, in document order.
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(
                    new String(Pages.load(web).getData().readAllBytes(), StandardCharsets.UTF_8));
            while (link.find()) {
                // Relative hrefs are resolved against the page's own URL.
                String target = URI.create(url).resolve(link.group(1)).toString();
                if (target.endsWith(".css")) {
                    // Stylesheets are requested as subresources (not main frame), and their status
                    // code is recorded.
                    kinds.add(client.shouldInterceptRequest(web, Pages.request(target, false)).getStatusCode() + " css");
                } else {
                    // Other links are treated as main-frame navigations. If the client overrides
                    // one, it records whether the target is https. Otherwise the link loads in
                    // place, and it records whether MainActivity.isPage accepts it.
                    kinds.add(client.shouldOverrideUrlLoading(web, Pages.request(target, true))
                            ? "reader " + target.startsWith("https://") : "in place " + MainActivity.isPage(target));
                }
            }
        }
        // For each page the stylesheet comes first, then its links in document order; the home
        // page's app link precedes its reader link, and the guide's order is reversed.
        assertEquals(Arrays.asList("200 css", "in place true", "reader true", "200 css", "reader true", "in place true"), kinds);
    }
}
