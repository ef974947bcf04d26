/*
 * Posts on the camera port what the page's camera script would send, and reads the last reply. It
 * checks that load answers false while no model is installed, and how a model install is validated
 * by size and fingerprint and cleaned up. It also covers how frames, unknown types, oversized
 * input and messages on a port closed by navigation are refused.
 */
package io.github.evvolio.mineconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

/** Plays camera-host.js on the page's end of the camera port that MainActivity attaches on home. */
@RunWith(RobolectricTestRunner.class)
public class NativeCameraControllerTest {
    private MainActivity activity;
    private WebView web;
    private RoboWebMessagePort page;
    /**
     * Counts the calls made so far, which is also the number of replies to wait for.
     */
    private int id;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = Pages.web(activity);
        Pages.load(web);
        // Pair 1 is the camera port, which is attached only on home.
        page = shadowOf(web).getCreatedPorts().get(1)[1];
    }

    /** Sends what camera-host.js sends and gives back the reply. */
    private JSONObject call(String type, Object... fields) throws Exception {
        Pages.post(page, "id", ++id, type, fields);
        List<JSONObject> replies = Pages.replies(page, id);
        return replies.get(replies.size() - 1);
    }

    private static String bytes(int count) {
        return Base64.encodeToString(new byte[count], Base64.NO_WRAP);
    }

    private static void assertRefused(String message, JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        assertEquals(message, reply.getString("message"));
    }

    @Test
    public void loadAnswersFalseWhileNoModelIsInstalled() throws Exception {
        JSONObject reply = call("load", "sha", NativeCameraController.SHA);
        assertEquals(id, reply.getInt("id"));
        assertTrue(reply.getBoolean("ok"));
        assertEquals(false, reply.get("result"));
        // Any fingerprint other than NativeCameraController.SHA is refused.
        assertRefused("模型与原生引擎不匹配。", call("load", "sha", "0".repeat(64)));
    }

    @Test
    public void installChecksSizeAndFingerprintAndLeavesNoPartialFile() throws Exception {
        // A chunk before begin is refused.
        assertRefused("模型接收未开始。", call("chunk", "bytes", bytes(16)));
        assertRefused("未知模型。", call("begin", "sha", "0".repeat(64)));
        assertTrue(call("begin", "sha", NativeCameraController.SHA).getBoolean("result"));
        assertTrue(call("chunk", "bytes", bytes(NativeCameraController.CHUNK)).getBoolean("ok"));
        assertTrue(call("chunk", "bytes", bytes(1000)).getBoolean("ok"));
        // One full chunk plus 1000 zero bytes does not match the model, so finish is refused and
        // no file is left in the no-backup directory.
        assertRefused("模型大小或指纹不匹配。", call("finish"));
        assertEquals(Arrays.asList(), Arrays.asList(activity.getNoBackupFilesDir().list()));

        call("begin", "sha", NativeCameraController.SHA);
        // Both an empty chunk and one byte over CHUNK are refused.
        assertRefused("分片大小无效。", call("chunk", "bytes", ""));
        call("begin", "sha", NativeCameraController.SHA);
        assertRefused("分片大小无效。", call("chunk", "bytes", bytes(NativeCameraController.CHUNK + 1)));
    }

    @Test
    public void frameNeedsTheModelAndTheFrameSize() throws Exception {
        // A correctly sized frame is refused while no model is installed. A 640×640-byte frame
        // also fails.
        assertRefused("请先准备默认模型。", call("frame", "bytes", bytes(NativeCameraController.INPUT_BYTES)));
        assertFalse(call("frame", "bytes", bytes(640 * 640)).getBoolean("ok"));
    }

    @Test
    public void releaseUnknownTypesOversizedInputAndOldPorts() throws Exception {
        assertEquals(true, call("release").get("result"));
        assertRefused("不支持的操作。", call("detect"));
        JSONObject oversized = call("frame", "bytes", bytes(NativeCameraController.INPUT_BYTES + 1024));
        assertRefused("输入过大。", oversized);
        // Input 1024 bytes over INPUT_BYTES is refused with id 0, so the id is not taken from it.
        assertEquals(0, oversized.getInt("id"));

        web.loadUrl(Pages.HOME + "guide/");
        Pages.load(web);
        // The third pair is the export port for the guide. No new camera port is attached there.
        assertEquals(3, shadowOf(web).getCreatedPorts().size());
        Pages.post(page, "id", ++id, "release");
        // The old camera port is closed, so this release gets no reply and the count stays at id -
        // 1.
        assertEquals(id - 1, Pages.replies(page, 0).size());
    }
}
