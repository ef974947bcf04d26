/*
 * Bridges a page in the WebView to Android file saving over a WebMessage channel, answering each
 * JSON request with a reply that carries the same seq. "begin", "chunk" and "finish" stream a file
 * as base64 pieces into a cache temp file. "public-download" fills a temp file from a bundled
 * asset, the installed APK or an HTTPS fetch instead. Both paths end in pickDestination, which
 * copies the temp file to a picked document or to MediaStore Downloads and then deletes it. The
 * fields transfer, pending and downloading together allow only one file in flight at a time. A
 * single writer thread orders every write, close and discard.
 */
package io.github.evvolio.mineconsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Owns the channel's host port, the temp file in progress and the file that is waiting for a
 * destination.
 */
final class ExportController {
    /**
     * Request code passed with ACTION_CREATE_DOCUMENT; the result for it is consumed by onResult.
     */
    static final int SAVE = 43;
    private final MainActivity activity;
    private final WebView web;
    /**
     * One thread runs tasks in submission order, so queued chunk writes always finish before the
     * close in "finish" or the discard in "abort".
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Host end of the live channel; callbacks and replies compare against it, so traffic for an
     * older, closed channel is dropped.
     */
    private WebMessagePort current;
    /**
     * Page-driven upload between "begin" and "finish".
     */
    private Transfer transfer;
    /**
     * Completed temp file waiting for the user to choose where it goes.
     */
    private Pending pending;
    private boolean destroyed;
    /**
     * True while publicFile runs on the writer thread; requireIdle uses it to block new requests.
     */
    private boolean downloading;

    ExportController(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // Remove export temp files left over for more than a day.
        File[] stale = activity.getCacheDir().listFiles((d, n) ->
                n.startsWith("mine-export-") && n.endsWith(".part"));
        // Deletes only files whose age exceeds 86,400,000 ms (24 h); listFiles returns null if the
        // cache directory can't be listed.
        if (stale != null) for (File f : stale) if (System.currentTimeMillis() - f.lastModified() > 86_400_000L) f.delete();
    }

    void attach() {
        // While a channel is open, repeated calls do nothing; disconnect clears current so a later
        // attach builds a fresh channel.
        if (current != null) return;
        WebMessagePort[] pair = web.createWebMessageChannel();
        WebMessagePort host = pair[0];
        current = host;
        host.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                // Messages on a replaced port, or arriving while the WebView shows another page,
                // are ignored without any reply.
                if (host != current || !MainActivity.isPage(web.getUrl())) return;
                // Stays 0 if parsing fails before seq is read, so even a malformed request gets an
                // error reply.
                int seq = 0;
                try {
                    JSONObject request = new JSONObject(message.getData());
                    seq = request.getInt("seq");
                    switch (request.getString("type")) {
                        case "begin":
                            requireIdle();
                            // The constructor checks the size and creates the temp file; any
                            // exception becomes an error reply carrying its message.
                            transfer = new Transfer(activity.getCacheDir(), request.getString("name"),
                                    request.optString("mime"), request.getLong("size"));
                            break;
                        case "chunk":
                            if (transfer == null) throw new IOException();
                            final Transfer active = transfer;
                            final int chunkSeq = seq;
                            final byte[] data = Base64.decode(request.getString("bytes"), Base64.NO_WRAP);
                            // A decoded chunk may hold at most 49,152 bytes, and the running total
                            // may not pass the declared size; with size 100,000 and 98,304 already
                            // accepted, a third chunk over 1,696 bytes fails.
                            if (data.length > 48 * 1024 || active.written + data.length > active.size) throw new IOException();
                            // Counts bytes when they are accepted, not when they are written; a
                            // failed write is reported through that chunk's own reply.
                            active.written += data.length;
                            writer.execute(() -> {
                                try {
                                    active.output.write(data);
                                    reply(host, chunkSeq, true, "");
                                } catch (IOException e) {
                                    reply(host, chunkSeq, false, "暂存空间不足或文件写入失败。");
                                }
                            });
                            // Skips the shared reply below; the writer thread replies after the
                            // bytes are actually written.
                            return;
                        case "finish":
                            // Completion requires exactly the declared byte count, so a short or
                            // empty upload is rejected.
                            if (transfer == null || transfer.written != transfer.size) {
                                throw new IOException("导出文件不完整，请重试。");
                            }
                            // Captures the host port, so later replies go back on the channel that
                            // started this transfer.
                            Pending ready = new Pending(transfer, seq, host);
                            transfer = null;
                            // Closed on the writer thread, after the chunk writes still queued there.
                            writer.execute(() -> {
                                try {
                                    ready.file.output.close();
                                } catch (IOException e) {
                                    ready.file.discard();
                                    reply(host, ready.seq, false, "暂存空间不足或文件写入失败。");
                                    return;
                                }
                                // Dialogs and the document picker need the UI thread.
                                activity.runOnUiThread(() -> pickDestination(ready));
                            });
                            return;
                        case "abort":
                            // Discards the temp file after any chunk writes still queued, then
                            // shows the page's text or a default notice.
                            discardActive();
                            activity.tell(request.optString("text", "文件保存未完成。"));
                            break;
                        case "notice":
                            activity.tell(request.optString("text"));
                            break;
                        case "print":
                            // Replies ok either way; printReport shows its own dialog when
                            // printing can't start.
                            printReport();
                            break;
                        case "public-download":
                            requireIdle();
                            Uri download = Uri.parse(request.getString("url"));
                            String path = download.getEncodedPath();
                            // True only for the APK path with either no query or one of the exact
                            // queries listed.
                            boolean legacyVersionQuery =
                                    "/toolbox/mine-console/downloads/mine-console.apk".equals(path) && (download.getEncodedQuery() == null ||
                                    "v=2.0".equals(download.getEncodedQuery()) ||
                                    "v=2.0.1".equals(download.getEncodedQuery()) ||
                                    "v=2.1".equals(download.getEncodedQuery()) ||
                                    "v=2.1.1".equals(download.getEncodedQuery()) ||
                                    "v=2.2".equals(download.getEncodedQuery()) ||
                                    "v=2.3.1".equals(download.getEncodedQuery()));
                            // MainActivity.origin must accept the URI, the path must sit under
                            // /toolbox/mine-console/ using only the listed characters and contain
                            // no "..", and any query is refused unless the APK exception applies.
                            if (!MainActivity.origin(download) || path == null ||
                                    !path.matches("/toolbox/mine-console/[A-Za-z0-9_./-]+") ||
                                    path.contains("..") || (!legacyVersionQuery && download.getEncodedQuery() != null)) throw new IOException("下载地址无效。");
                            String publicName = request.getString("name");
                            // Set before queuing, so requireIdle refuses new work until publicFile
                            // clears it on the UI thread.
                            downloading = true;
                            int publicSeq = seq;
                            // publicFile sends the reply for this seq itself.
                            writer.execute(() -> publicFile(host, publicSeq, download, publicName));
                            return;
                        default:
                            throw new IOException();
                    }
                    // Shared success reply for begin, abort, notice and print.
                    reply(host, seq, true, "");
                } catch (Exception e) {
                    // An exception's message becomes the reply text, and exceptions without one
                    // get a generic message.
                    reply(host, seq, false, e.getMessage() == null ? "文件操作失败，请重试。" : e.getMessage());
                }
            }
        });
        // Hands the other port to the page; with MainActivity.ORIGIN as the target origin, the
        // message is delivered only if the loaded page has that origin.
        web.postWebMessage(new WebMessage("mine-console-android-v2",
                new WebMessagePort[] {pair[1]}), Uri.parse(MainActivity.ORIGIN));
    }

    /**
     * Sends the WebView content to the system print service. It falls back to a dialog when the
     * device lacks printing, when no PrintManager is available, when print returns null, or when
     * print throws.
     */
    private void printReport() {
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
            try {
                PrintManager printer = activity.getSystemService(PrintManager.class);
                if (printer != null && printer.print("矿安循迹-安全报告",
                        web.createPrintDocumentAdapter("矿安循迹-安全报告"), null) != null) return;
            } catch (RuntimeException e) {
                Log.w("MineConsoleHost", "Android print service unavailable: " + e.getClass().getSimpleName());
            }
        }
        new AlertDialog.Builder(activity).setTitle("当前设备无法打印")
                .setMessage("本机未能打开系统打印。可导出 JSON 报告，或在登录同一工作组的电脑上打印已同步记录。")
                .setPositiveButton("返回报告", null).show();
    }

    /**
     * Enforces the one-file-at-a-time rule across page uploads, waiting saves and public
     * downloads.
     */
    private void requireIdle() throws IOException {
        if (transfer != null || pending != null || downloading) {
            throw new IOException("请先完成上一个文件的保存。");
        }
    }

    /**
     * Drops the file without replying if its channel was replaced or the controller was destroyed;
     * a reply would be discarded anyway.
     */
    private void pickDestination(Pending request) {
        if (request.port != current || destroyed) {
            request.file.discard();
            return;
        }
        // Set before any UI, so onResult and cancelSave can find the request.
        pending = request;
        // MediaStore.Downloads and RELATIVE_PATH need API 29, so older devices go straight to the
        // document picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            pickDocument(request);
            return;
        }
        new AlertDialog.Builder(activity).setTitle("保存文件").setMessage(request.file.name)
                .setPositiveButton("保存到下载", (dialog, which) ->
                        saveDownloads(request))
                .setNeutralButton("选择其他位置", (dialog, which) -> pickDocument(request))
                .setNegativeButton("取消", (dialog, which) -> cancelSave(request))
                .setOnCancelListener(dialog -> cancelSave(request))
                .show();
    }

    /**
     * If the picker can't launch, the waiting request is cleared, its temp file is deleted and the
     * page gets an error.
     */
    private void pickDocument(Pending request) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(request.file.mime)
                .putExtra(Intent.EXTRA_TITLE, request.file.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, SAVE);
        } catch (RuntimeException e) {
            pending = null;
            request.file.discard();
            reply(request.port, request.seq, false, "无法启动文件保存界面。");
        }
    }

    /**
     * Runs on the writer thread. It tries a bundled asset or the installed APK first and only
     * fetches over HTTPS when the local open throws FileNotFoundException.
     */
    private void publicFile(WebMessagePort port, int seq, Uri source, String suggestedName) {
        HttpsURLConnection connection = null;
        Transfer target = null;
        // The caller already required the path to start with "/toolbox/mine-console/", which is 22
        // characters, so "/toolbox/mine-console/docs/a.pdf" maps to "site/docs/a.pdf".
        try {
            // Drop the "/toolbox/mine-console/" prefix to get the bundled asset path.
            String assetPath = "site/" + source.getEncodedPath()
                    .substring(22);
            // Guessed from the URL's extension and may be null, which later becomes
            // application/octet-stream.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(source.toString()));
            // -1 means the length is unknown; asset reads leave it there, so the final length
            // check is skipped for them.
            long expected = -1;
            InputStream stream;
            try {
                // Serves the app's own installed package file and uses its length as the expected
                // size.
                if ("site/downloads/mine-console.apk".equals(assetPath)) {
                    File apk = new File(activity.getApplicationInfo().sourceDir);
                    expected = apk.length();
                    stream = new FileInputStream(apk);
                    mime = "application/vnd.android.package-archive";
                } else {
                    stream = activity.getAssets().open(assetPath);
                }
            } catch (FileNotFoundException fallback) {
                // Redirects stay off and identity encoding is requested, so Content-Length matches
                // the bytes read; any status other than 200 fails.
                connection = (HttpsURLConnection) new URL(source.toString()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(35000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (connection.getResponseCode() != 200) throw new IOException();
                stream = connection.getInputStream();
                expected = connection.getContentLengthLong();
                if (mime == null) mime = connection.getContentType();
            }
            try (InputStream input = stream) {
                // Math.max(0, expected) keeps the constructor from rejecting an unknown length
                // (-1); the byte cap is enforced in the loop instead.
                target = new Transfer(activity.getCacheDir(), suggestedName,
                        mime == null ? "application/octet-stream" : mime, Math.max(0, expected));
                byte[] buffer = new byte[32768];
                for (int read; (read = input.read(buffer)) != -1;) {
                    target.written += read;
                    // Stops once more than 536,870,912 bytes (512 MiB) arrive, before the excess
                    // is written.
                    if (target.written > 512L * 1024L * 1024L) throw new IOException();
                    target.output.write(buffer, 0, read);
                }
                // Closing flushes the buffer, so the temp file is complete before its length is
                // compared.
                target.output.close();
                if (expected >= 0 && target.written != expected) throw new IOException();
            }
            Pending request = new Pending(target, seq, port);
            // The Pending now owns the file, so the catch block must not delete it.
            target = null;
            activity.runOnUiThread(() -> {
                // Clearing downloading in the same UI step that sets pending leaves requireIdle no
                // gap in which a new request could slip in.
                downloading = false;
                pickDestination(request);
            });
        } catch (Exception e) {
            if (target != null) target.discard();
            activity.runOnUiThread(() -> downloading = false);
            reply(port, seq, false, "文件下载失败，请确认设备联网和可用空间。");
        } finally {
            // Runs on success and failure alike, releasing the connection once the stream has been
            // read.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Posts {seq, ok, message} on the UI thread and silently drops it once the controller is
     * destroyed or the port has been replaced.
     */
    private void reply(WebMessagePort port, int seq, boolean ok, String message) {
        activity.runOnUiThread(() -> {
            if (destroyed || port != current) return;
            try {
                port.postMessage(new WebMessage(new JSONObject().put("seq", seq)
                        .put("ok", ok).put("message", message).toString()));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Takes and clears pending, so a second result for the same save finds nothing. A cancelled
     * picker, or a destination that MainActivity.isExternalContent rejects, counts as a cancel.
     */
    void onResult(int code, Intent data) {
        Pending request = pending;
        pending = null;
        if (request == null) return;
        Uri destination = data == null ? null : data.getData();
        if (code != Activity.RESULT_OK || !MainActivity.isExternalContent(activity, destination)) {
            cancelSave(request);
            return;
        }
        writer.execute(() -> {
            try {
                copyTo(request.file, destination);
            } catch (SecurityException unavailable) {
                Log.w("MineConsoleHost", "Document provider denied the selected destination");
                activity.runOnUiThread(() -> {
                    if (destroyed || request.port != current ||
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        request.file.discard();
                        reply(request.port, request.seq, false, "所选位置未授予写入权限，请改选其他位置。");
                        return;
                    }
                    // Restored so the dialog's cancel path and saveDownloads see this request as
                    // the one waiting.
                    pending = request;
                    new AlertDialog.Builder(activity)
                            .setTitle("所选位置无法写入")
                            .setMessage("系统未授予该位置的写入权限，那里可能出现空文件。可将完整文件改存到 下载/矿安循迹。")
                            .setPositiveButton("改存到下载", (dialog, which) ->
                                    saveDownloads(request))
                            .setNegativeButton("取消", (dialog, which) -> cancelSave(request))
                            .setOnCancelListener(dialog -> cancelSave(request))
                            .show();
                });
                return;
            } catch (Exception e) {
                request.file.discard();
                reply(request.port, request.seq, false,
                        "保存中断，目标文件可能不完整。请检查空间并重新导出。");
                return;
            }
            // The temp copy is no longer needed once the destination holds the full contents.
            request.file.discard();
            activity.runOnUiThread(() -> activity.tell("已保存 " + request.file.name));
            reply(request.port, request.seq, true, "");
        });
    }

    /**
     * Reports success, because the page treats a user cancel as no error. Pending is cleared only
     * when it is this same request, so a stale cancel can't drop a newer save.
     */
    private void cancelSave(Pending request) {
        if (pending == request) pending = null;
        request.file.discard();
        activity.tell("已取消保存。");
        reply(request.port, request.seq, true, "");
    }

    /**
     * Opens with "wt" to truncate any existing content. It then checks that the bytes copied match
     * both the accepted count and the temp file's length.
     */
    private void copyTo(Transfer file, Uri destination) throws IOException {
        long copied = 0;
        try (InputStream input = new FileInputStream(file.temp);
                OutputStream output = activity.getContentResolver().openOutputStream(destination, "wt")) {
            if (output == null) throw new IOException("Could not open output");
            byte[] buffer = new byte[32768];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
                copied += read;
            }
            output.flush();
        }
        // The count alone would miss a temp file that differs from what was accepted.
        if (copied != file.written || copied != file.temp.length()) throw new IOException("Incomplete copy");
    }

    /**
     * Inserts a Downloads entry with IS_PENDING set to 1, fills it and confirms its stored size.
     * It then sets IS_PENDING to 0 to publish the file and reads back the final name. On any
     * failure it deletes the entry, and the temp file is removed in every case.
     */
    private void saveDownloads(Pending request) {
        // The dialog choice consumes the waiting request at once.
        pending = null;
        writer.execute(() -> {
            ContentResolver resolver = activity.getContentResolver();
            Uri created = null;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, request.file.name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, request.file.mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/矿安循迹/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            try {
                created = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (created == null) throw new IOException();
                copyTo(request.file, created);
                try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(created, "r")) {
                    if (descriptor == null || descriptor.getStatSize() != request.file.written) {
                        throw new IOException("Incomplete download");
                    }
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (resolver.update(created, values, null, null) != 1) throw new IOException();
                // The provider may store a different display name, for example when the name is
                // already taken, so the name shown is read back.
                String savedName = request.file.name;
                try (Cursor cursor = resolver.query(created,
                        new String[] {MediaStore.MediaColumns.DISPLAY_NAME},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) savedName = cursor.getString(0);
                } catch (RuntimeException ignored) {
                }
                String finalName = savedName;
                activity.runOnUiThread(() -> activity.tell("已保存到 下载/矿安循迹/" + finalName));
                reply(request.port, request.seq, true, "");
            } catch (Exception e) {
                if (created != null) {
                    try { resolver.delete(created, null, null); } catch (RuntimeException ignored) { }
                }
                Log.w("MineConsoleHost", "Downloads save failed: " + e.getClass().getSimpleName());
                reply(request.port, request.seq, false,
                        "保存到下载目录失败，请检查可用空间，或选择其他位置。");
            } finally {
                request.file.discard();
            }
        });
    }

    /**
     * Clears the field immediately but deletes on the writer thread, after any queued writes to
     * the same stream.
     */
    private void discardActive() {
        final Transfer active = transfer;
        if (active != null) {
            transfer = null;
            writer.execute(active::discard);
        }
    }

    /**
     * After this, replies for the old port are dropped; a waiting save is left for destroy or for
     * its own completion.
     */
    void disconnect() {
        if (current != null) {
            current.close();
            current = null;
        }
        discardActive();
    }

    /**
     * The destroyed flag makes queued replies and pickDestination do nothing, and shutdown lets
     * queued tasks finish but accepts no new ones.
     */
    void destroy() {
        destroyed = true;
        disconnect();
        if (pending != null) {
            pending.file.discard();
            pending = null;
        }
        writer.shutdown();
    }

    /**
     * A temp file with its buffered stream, the sanitised name and type, the declared size and the
     * count of accepted bytes.
     */
    private static final class Transfer {
        final OutputStream output;
        final File temp;
        final String name;
        final String mime;
        final long size;
        long written;

        Transfer(File directory, String name, String mime, long size) throws Exception {
            this.size = size;
            // Size must lie between 0 and 512 MiB inclusive.
            if (size < 0 || size > 512L * 1024L * 1024L) {
                throw new IOException("单个导出文件上限为 512 MiB。");
            }
            this.name = safeName(name);
            // Requires a single type/subtype made of the listed characters, so an empty or missing
            // type becomes application/octet-stream.
            this.mime = mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")
                    ? mime : "application/octet-stream";
            temp = File.createTempFile("mine-export-", ".part", directory);
            output = new BufferedOutputStream(new FileOutputStream(temp));
        }

        /**
         * The stream is closed before the file is deleted.
         */
        void discard() {
            try { output.close(); } catch (IOException ignored) { }
            temp.delete();
        }

        /**
         * Replaces control characters and \ / : * ? " < > | with "_" and trims, so "a/b:c.json"
         * becomes "a_b_c.json". An empty result, "." or ".." gets the default name, and longer
         * names are cut to 180 characters.
         */
        private static String safeName(String value) {
            String safe = value.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_").trim();
            if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "矿安循迹-导出";
            return safe.length() > 180 ? safe.substring(0, 180) : safe;
        }
    }

    /**
     * Links a finished file to the seq and port it must answer on.
     */
    private static final class Pending {
        final Transfer file;
        final int seq;
        final WebMessagePort port;

        Pending(Transfer file, int seq, WebMessagePort port) {
            this.file = file;
            this.seq = seq;
            this.port = port;
        }
    }
}
