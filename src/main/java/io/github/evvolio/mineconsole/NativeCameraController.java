/*
 * Runs an ONNX object-detection model on a private background thread for a WebView page, which
 * talks to it over a WebMessage channel. attach creates the channel and hands one port to the
 * page. Each message on the other port is parsed and passed to dispatch on the engine thread, and
 * the reply, tagged with the request id, is posted back on the UI thread. The page installs the
 * model with begin, several chunk messages and finish. These stream bytes into a temporary .part
 * file while updating a SHA-256 digest, then verify the size and hash, move the file into place
 * and open a session. load reopens an installed file, frame runs detection on one 640x640
 * three-channel input, and release or any failure drops the install and session state. Session,
 * buffer and install fields are touched only from the engine thread, while current is volatile
 * because both threads read it.
 */
package io.github.evvolio.mineconsole;

import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCameraController {
  /**
   * Expected lowercase SHA-256 hex of the model file; it also names the installed file and
   * prefixes the temporary download files.
   */
  static final String SHA = "9ecff721e93f93c683124400c09b0ef289dbd1ab1db0eb94d61dc788c857a754";
  /**
   * INPUT_BYTES is 3 × 640 × 640, one byte per channel value, matching the tensor shape built in
   * detect; CHUNK caps the decoded size of one chunk message.
   */
  static final int MODEL_BYTES = 116021395, INPUT_BYTES = 1228800, CHUNK = 393216;

  private final MainActivity activity;
  private final WebView web;
  private final HandlerThread engine = new HandlerThread("mine-native-inference");
  private final Handler handler;
  /**
   * Leaves one core free and caps the pool at four, so 8 cores give 4 threads, 3 cores give 2 and
   * a single core gives 1.
   */
  private final int threads = Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
  private final File model;

  /**
   * The live port; callbacks and replies compare against it, so work tied to a port closed by
   * disconnect is dropped.
   */
  private volatile WebMessagePort current;
  private OrtEnvironment environment;
  private OrtSession session;
  private ByteBuffer input;
  private MessageDigest digest;
  /**
   * Install state: part, installing and written are set by begin and cleared by finish or
   * abortInstall.
   */
  private File part;
  private OutputStream installing;
  private int written;

  NativeCameraController(MainActivity activity, WebView web) {
    this.activity = activity;
    this.web = web;
    model = new File(activity.getNoBackupFilesDir(), SHA + ".onnx");
    engine.start();
    handler = new Handler(engine.getLooper());
    // Remove partial model downloads older than one day.
    handler.post(() -> {
      // The filter matches the names File.createTempFile produces in begin, so only abandoned
      // downloads of this model are considered.
      File[] files = model.getParentFile().listFiles((dir, name) -> name.startsWith(SHA + "-") && name.endsWith(".part"));
      if (files != null) for (File file : files) {
        if (System.currentTimeMillis() - file.lastModified() > 86_400_000L) file.delete();
      }
    });
  }

  void attach() {
    // While a port is live, further calls do nothing.
    if (current != null) return;
    WebMessagePort[] ports = web.createWebMessageChannel();
    WebMessagePort bound = ports[0];
    current = bound;
    bound.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort port, WebMessage source) {
        if (current != bound) return;
        int id = 0;
        JSONObject reply = new JSONObject();
        try {
          String data = source.getData();
          // A full frame's base64 is 1,638,400 characters, so this limit leaves 1,024 characters
          // for the rest of the JSON request.
          if (data == null || data.length() > 1_639_424) throw new IOException("输入过大。");
          JSONObject request = new JSONObject(data);
          // If parsing fails before this point, the error reply carries id 0.
          id = request.getInt("id");
          reply.put("result", dispatch(request));
          reply.put("ok", true);
        } catch (Exception | LinkageError | OutOfMemoryError ex) {
          abortInstall();
          closeSession();
          try {
            reply.put("ok", false);
            reply.put("message", ex.getMessage() == null ? "安卓推理暂不可用。" : ex.getMessage());
          } catch (JSONException ignored) {}
        }
        try {
          reply.put("id", id);
        } catch (JSONException ignored) {}
        activity.runOnUiThread(() -> {
          // The second check stops a reply from reaching a port that was disconnected while the
          // request was running.
          if (current == bound) bound.postMessage(new WebMessage(reply.toString()));
        });
      }
    }, handler);
    // ports[1] is transferred to the page, and the message is delivered only to content from
    // MainActivity.ORIGIN.
    web.postWebMessage(new WebMessage("mine-console-android-camera-v1", new WebMessagePort[]{ports[1]}), Uri.parse(MainActivity.ORIGIN));
  }

  private Object dispatch(JSONObject request) throws Exception {
    switch (request.getString("type")) {
      case "load":
        if (!SHA.equals(request.getString("sha"))) throw new IOException("模型与原生引擎不匹配。");
        if (session == null) {
          // Returning false rather than throwing tells the page the file is absent or wrong and
          // must be installed; the length check avoids hashing a wrong-size file.
          if (model.length() != MODEL_BYTES || !SHA.equals(fileHash(model))) return false;
          openSession();
        }
        return new JSONObject().put("backend", "android-cpu").put("threads", threads);
      case "begin":
        if (!SHA.equals(request.getString("sha"))) throw new IOException("未知模型。");
        // A new begin discards any earlier unfinished download.
        abortInstall();
        digest = MessageDigest.getInstance("SHA-256");
        part = File.createTempFile(SHA + "-", ".part", model.getParentFile());
        installing = new BufferedOutputStream(new FileOutputStream(part));
        written = 0;
        return true;
      case "chunk":
        if (installing == null) throw new IOException("模型接收未开始。");
        byte[] bytes = Base64.decode(request.getString("bytes"), Base64.NO_WRAP);
        // Rejects empty chunks, chunks over CHUNK, and any chunk that would push the total past
        // MODEL_BYTES, so written never exceeds the model size.
        if (bytes.length == 0 || bytes.length > CHUNK || bytes.length > MODEL_BYTES - written) throw new IOException("分片大小无效。");
        installing.write(bytes);
        digest.update(bytes);
        written += bytes.length;
        return true;
      case "finish":
        // On mismatch, the catch in onMessage calls abortInstall, which deletes the partial file.
        if (installing == null || written != MODEL_BYTES || !SHA.equals(hex(digest.digest()))) throw new IOException("模型大小或指纹不匹配。");
        installing.close();
        installing = null;
        // The temporary file sits in the same directory, so the move can be atomic and replaces
        // any existing model file.
        Files.move(part.toPath(), model.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        part = null;
        openSession();
        return new JSONObject().put("backend", "android-cpu").put("threads", threads);
      case "frame":
        return detect(request.getString("bytes"));
      case "release":
        abortInstall();
        closeSession();
        return true;
      default:
        throw new IOException("不支持的操作。");
    }
  }

  private static String fileHash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      byte[] buffer = new byte[128 * 1024];
      // Streams the file in 128 KiB blocks instead of loading all of it into memory.
      for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  private static String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder();
    // Masking gives the unsigned value, so byte -1 becomes "ff", matching the lowercase form of
    // SHA.
    for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return output.toString();
  }

  private void openSession() throws Exception {
    if (session != null) return;
    environment = OrtEnvironment.getEnvironment();
    try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
      options.setIntraOpNumThreads(threads);
      options.setInterOpNumThreads(1);
      // Disables spinning so idle intra-op threads wait instead of busy-polling between frames.
      options.addConfigEntry("session.intra_op.allow_spinning", "0");
      session = environment.createSession(model.getAbsolutePath(), options);
    }
    // On a mismatch the session field is already set, and the catch in onMessage closes it through
    // closeSession.
    if (!session.getInputNames().equals(Collections.singleton("rgb")) ||
        !session.getOutputNames().equals(new HashSet<>(Arrays.asList("boxes", "scores", "labels")))) {
      throw new IOException("模型输入或输出不兼容。");
    }
    // One direct buffer is reused for every frame until closeSession drops it.
    input = ByteBuffer.allocateDirect(INPUT_BYTES).order(ByteOrder.nativeOrder());
  }

  private JSONArray detect(String encoded) throws Exception {
    if (session == null) throw new IOException("请先准备默认模型。");
    // Checking the encoded length first avoids decoding oversized input; 1,228,800 bytes encode to
    // exactly 1,638,400 base64 characters.
    if (encoded.length() != 1_638_400) throw new IOException("输入尺寸无效。");
    byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
    if (bytes.length != INPUT_BYTES) throw new IOException("输入尺寸无效。");
    ((Buffer) input).clear();
    input.put(bytes);
    ((Buffer) input).rewind();
    JSONArray detections = new JSONArray();
    try (OnnxTensor tensor = OnnxTensor.createTensor(environment, input, new long[]{1, 3, 640, 640}, OnnxJavaType.UINT8);
         OrtSession.Result result = session.run(Collections.singletonMap("rgb", tensor))) {
      FloatBuffer scores = ((OnnxTensor) result.get("scores").get()).getFloatBuffer();
      FloatBuffer boxes = ((OnnxTensor) result.get("boxes").get()).getFloatBuffer();
      IntBuffer labels = ((OnnxTensor) result.get("labels").get()).getIntBuffer();
      // Every detection must have one score, one label and four box values.
      if (scores.remaining() != labels.remaining() || scores.remaining() * 4 != boxes.remaining()) throw new IOException("检测结果形状不符。");
      for (int i = 0; i < scores.limit(); i++) {
        int label = labels.get(i);
        float score = scores.get(i);
        // Keeps only labels 0 to 4 with a finite score of at least 0.21.
        if (label < 0 || label >= 5 || !Float.isFinite(score) || score < 0.21) continue;
        JSONArray item = new JSONArray().put(label).put(score);
        boolean finite = true;
        // Builds [label, score, b0, b1, b2, b3]; one non-finite box value drops the whole
        // detection.
        for (int v = 0; v < 4; v++) {
          float value = boxes.get(i * 4 + v);
          if (!Float.isFinite(value)) { finite = false; break; }
          item.put(value);
        }
        if (finite) detections.put(item);
      }
    }
    return detections;
  }

  /**
   * Can be called with no install in progress, and clears the temporary file as well as the
   * stream.
   */
  private void abortInstall() {
    if (installing != null) {
      try { installing.close(); } catch (IOException ignored) {}
      installing = null;
    }
    if (part != null) {
      part.delete();
      part = null;
    }
  }

  private void closeSession() {
    OrtSession old = session;
    session = null;
    if (old != null) {
      try { old.close(); } catch (OrtException ignored) {}
    }
    // Dropping the buffer makes the next openSession allocate a fresh one.
    input = null;
  }

  void disconnect() {
    WebMessagePort old = current;
    // Clearing current first makes pending callbacks and replies on the old port drop their work.
    current = null;
    if (old != null) {
      old.close();
    }
    // Cleanup runs on the engine thread, so it stays in order with any request already queued
    // there.
    handler.post(() -> {
      abortInstall();
      closeSession();
    });
  }

  void destroy() {
    disconnect();
    // quitSafely still runs the cleanup that disconnect just posted before the thread stops.
    engine.quitSafely();
  }
}
