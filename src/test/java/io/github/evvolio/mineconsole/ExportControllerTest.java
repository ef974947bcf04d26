/*
 * Drives the export channel from the page's side. Each test starts MainActivity and plays the page
 * load so the export port exists. It then posts JSON messages on the page's end of that port, as
 * the page script would, and checks the replies, dialogs, toasts and written bytes. Every message
 * carries a rising seq number, so Pages.replies can wait for that many answers. A save runs begin,
 * then chunks, then finish, and then asks in an AlertDialog whether to write into Downloads or to
 * a document the user picks.
 */
package io.github.evvolio.mineconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Plays host.js on the page's end of the export port that MainActivity attaches after the hook. */
@RunWith(RobolectricTestRunner.class)
public class ExportControllerTest {
    private MainActivity activity;
    private WebView web;
    private RoboWebMessagePort page;
    /**
     * Counts the messages sent so far. Each message gets one reply, so this is also the number of
     * replies to wait for.
     */
    private int seq;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = Pages.web(activity);
        Pages.load(web);
        // Pair 0 is the export channel, because the camera pair is attached after it. Element [1]
        // is the page's end, where messages are posted and replies are read.
        page = shadowOf(web).getCreatedPorts().get(0)[1];
    }

    private void send(String type, Object... fields) throws Exception {
        // Pre-increment, so the first message carries seq 1 and seq always equals the number of
        // messages sent.
        Pages.post(page, "seq", ++seq, type, fields);
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps the encoded chunk on one line with no inserted newlines.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** host.js's save: begin, each chunk after the previous reply, then finish. */
    private void save(String name, byte[]... chunks) throws Exception {
        // The declared size is the sum of the chunk lengths. A transfer whose bytes fall short of
        // it fails at finish, as transfersFollowTheirRules shows.
        long size = 0;
        for (byte[] chunk : chunks) size += chunk.length;
        send("begin", "name", name, "mime", "application/json", "size", size);
        for (byte[] chunk : chunks) {
            send("chunk", "bytes", base64(chunk));
            // Waits for each chunk's reply before sending the next, as the page does. The
            // slow-copy test leaves this wait out on purpose.
            Pages.replies(page, seq);
        }
        send("finish");
    }

    private void assertAllOk(int count) throws Exception {
        // Waits for count replies, then requires exactly that many, each with ok true. A failing
        // reply is printed as the assertion message.
        List<JSONObject> replies = Pages.replies(page, count);
        assertEquals(count, replies.size());
        for (JSONObject reply : replies) assertTrue(reply.toString(), reply.getBoolean("ok"));
    }

    private String lastMessage() throws Exception {
        // Collects the replies to every message sent so far. The last one's message field holds
        // the text of the most recent refusal.
        List<JSONObject> replies = Pages.replies(page, seq);
        return replies.get(replies.size() - 1).getString("message");
    }

    private void choose(int button) throws Exception {
        // The dialog may only appear after work on another thread, so this polls until the latest
        // dialog exists and is showing.
        Pages.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs whatever the click posted, such as the file write or the
        // picker launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveToDownloads() throws Exception {
        // The two chunks join into the expected file. The non-ASCII text checks that the bytes
        // arrive unchanged.
        save("report.json", "{\"notes\":".getBytes(), "\"巡检\"}".getBytes());
        choose(AlertDialog.BUTTON_POSITIVE);
        assertEquals("report.json", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Four replies: begin, two chunks and finish.
        assertAllOk(4);
        assertArrayEquals("{\"notes\":\"巡检\"}".getBytes(), Pages.downloaded(activity, "report.json"));
        assertEquals("已保存到 下载/矿安循迹/report.json", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveElsewhereCopiesToThePickedDocument() throws Exception {
        save("report.json", "{}".getBytes());
        // The neutral button leads to the system document creator instead of Downloads.
        choose(AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("report.json", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/json", create.intent.getType());
        // The result must come back on this request code to be matched to the pending save.
        assertEquals(43, create.requestCode);
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Areport.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering an output stream for the picked URI lets the shadow resolver capture what
        // the app writes to it.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(document));
        // Three replies: begin, the one chunk and finish.
        assertAllOk(3);
        assertEquals("{}", written.toString());
        assertEquals("已保存 report.json", ShadowToast.getTextOfLatestToast());

        save("second.json", "{}".getBytes());
        choose(AlertDialog.BUTTON_NEUTRAL);
        create = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker still leaves all six replies ok, three per transfer. The cancellation
        // is reported through a toast only.
        assertAllOk(6);
        assertEquals("已取消保存。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishWaitsForChunksStillQueuedBehindASlowCopy() throws Exception {
        save("first.json", "{}".getBytes());
        choose(AlertDialog.BUTTON_NEUTRAL);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Afirst.json");
        // The latch blocks every write to the first document, which holds the copy mid-write until
        // it is released.
        CountDownLatch slow = new CountDownLatch(1);
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream() {
            @Override public void write(byte[] bytes, int offset, int length) {
                try { slow.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
                super.write(bytes, offset, length);
            }
        });
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        // While the writer thread still copies, the page sends each chunk without awaiting its reply.
        send("begin", "name", "second.json", "mime", "application/json", "size", 4);
        send("chunk", "bytes", base64("{}".getBytes()));
        send("chunk", "bytes", base64("[]".getBytes()));
        send("finish");
        // Releasing the latch lets the first copy finish. Only then does the queued second
        // transfer reach its dialog.
        slow.countDown();
        choose(AlertDialog.BUTTON_POSITIVE);
        // Seven replies: three for first.json, plus begin, two chunks and finish for second.json.
        assertAllOk(7);
        // Both chunks arrive, in order, even though they queued behind the blocked copy.
        assertArrayEquals("{}[]".getBytes(), Pages.downloaded(activity, "second.json"));
    }

    @Test
    public void publicDownloadSavesTheAppsApkOrAPackagedFile() throws Exception {
        // The app's apk path under downloads/, with this query, is answered with the installed APK
        // file from sourceDir.
        send("public-download", "url", Pages.HOME + "downloads/mine-console.apk?v=2.3.1", "name", "矿安循迹.apk");
        choose(AlertDialog.BUTTON_POSITIVE);
        assertAllOk(1);
        assertArrayEquals(Files.readAllBytes(new File(activity.getApplicationInfo().sourceDir).toPath()),
                Pages.downloaded(activity, "矿安循迹.apk"));

        // Any other path under the app's home is answered from the packaged site assets.
        send("public-download", "url", Pages.HOME + "style.css", "name", "style.css");
        choose(AlertDialog.BUTTON_POSITIVE);
        assertAllOk(2);
        try (InputStream asset = activity.getAssets().open("site/style.css")) {
            assertArrayEquals(asset.readAllBytes(), Pages.downloaded(activity, "style.css"));
        }

        // Refused: another host, a path that uses "..", and the apk path with a different query
        // value from the accepted one.
        for (String refused : new String[] {"https://elsewhere.example/toolbox/mine-console/style.css",
                Pages.HOME + "guide/../style.css", Pages.HOME + "downloads/mine-console.apk?v=9"}) {
            send("public-download", "url", refused, "name", "x");
            // The refused URL serves as the assertion label, so a failure shows which one slipped
            // through.
            assertEquals(refused, "下载地址无效。", lastMessage());
        }
    }

    @Test
    public void printWithoutAPrintServiceExplains() throws Exception {
        // No print service is available here. The request is still answered ok, and a dialog
        // titled with the explanation is shown.
        send("print");
        assertAllOk(1);
        assertEquals("当前设备无法打印", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void noticeAndAbortTellTheUserAndAbortDropsTheTransfer() throws Exception {
        // Notice and abort both show their text as a toast.
        send("notice", "text", "记录已同步。");
        assertEquals("记录已同步。", ShadowToast.getTextOfLatestToast());
        send("begin", "name", "a.json", "mime", "application/json", "size", 4);
        send("abort", "text", "导出已取消。");
        assertEquals("导出已取消。", ShadowToast.getTextOfLatestToast());
        send("begin", "name", "b.json", "mime", "application/json", "size", 4);
        // The second begin is accepted, which shows that abort closed the open transfer. Four
        // replies: notice, begin, abort and begin.
        assertAllOk(4);
    }

    @Test
    public void transfersFollowTheirRules() throws Exception {
        send("begin", "name", "a.json", "mime", "application/json", "size", 4);
        // A begin while another transfer is open is refused.
        send("begin", "name", "b.json", "mime", "application/json", "size", 4);
        assertEquals("请先完成上一个文件的保存。", lastMessage());
        // Five bytes into a transfer declared as four fails the chunk.
        send("chunk", "bytes", base64(new byte[5]));
        assertEquals("文件操作失败，请重试。", lastMessage());
        send("finish");
        // The failed chunk added nothing, so finish finds fewer bytes than declared.
        assertEquals("导出文件不完整，请重试。", lastMessage());
        send("abort");
        // A declared 60 KiB leaves room, yet a single chunk of 48 KiB plus one byte is refused, so
        // chunks have their own cap.
        send("begin", "name", "big.bin", "mime", "", "size", 60 * 1024);
        send("chunk", "bytes", base64(new byte[48 * 1024 + 1]));
        assertEquals("文件操作失败，请重试。", lastMessage());
        send("abort");
        // One byte over 512 MiB is refused already at begin.
        send("begin", "name", "huge.bin", "mime", "", "size", 512L * 1024 * 1024 + 1);
        assertEquals("单个导出文件上限为 512 MiB。", lastMessage());

        // Records the reply count before navigating away.
        int answered = Pages.replies(page, seq).size();
        web.loadUrl(Pages.HOME + "guide/");
        Pages.load(web);
        send("notice", "text", "旧页面");
        // Navigating closed the old port, so the notice on it gets no reply. A count of 0 makes
        // Pages.replies collect what is already there without waiting.
        assertEquals(answered, Pages.replies(page, 0).size());
    }
}
