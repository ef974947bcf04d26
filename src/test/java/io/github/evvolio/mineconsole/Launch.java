package io.github.evvolio.mineconsole;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, whose WebView loads nothing by itself, so this plays
 * the page load through the activity's own WebViewClient. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = Pages.web(activity);
        WebResourceResponse page = Pages.load(web);
        String body = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(body);
        System.out.println("URL shown: " + web.getUrl());
        System.out.println("Served: " + page.getStatusCode() + " " + page.getMimeType()
                + ", title \"" + (title.find() ? title.group(1) : "") + "\"");
        // ExportController attaches first, then NativeCameraController on the home page.
        int channels = shadowOf(web).getCreatedPorts().size();
        System.out.println("Export port (mine-console-android-v2): "
                + (channels >= 1 ? "attached" : "not attached"));
        System.out.println("Camera port (mine-console-android-camera-v1): "
                + (channels >= 2 ? "attached" : "not attached"));
    }
}
