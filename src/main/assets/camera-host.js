// Page side of NativeCameraController: the ONNX detector behind the port that the app posts with
// "mine-console-android-camera-v1", on the home page only.
(() => {
  if (window.mineConsoleNative) return;
  const CHUNK = 393216, FRAME = 1228800;
  const waiting = new Map();
  let port = null, id = 0;

  window.addEventListener('message', event => {
    if (event.data !== 'mine-console-android-camera-v1' || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = reply => {
      const answer = JSON.parse(reply.data), done = waiting.get(answer.id);
      if (!done) return;
      waiting.delete(answer.id);
      if (answer.ok) done.resolve(answer.result);
      else done.reject(new Error(answer.message || '安卓推理暂不可用。'));
    };
  });

  const call = (type, fields) => new Promise((resolve, reject) => {
    if (!port) return reject(new Error('安卓推理通道尚未就绪。'));
    const message = Object.assign({id: ++id, type}, fields);
    waiting.set(message.id, {resolve, reject});
    port.postMessage(JSON.stringify(message));
  });

  const base64 = bytes => {
    let text = '';
    for (let at = 0; at < bytes.length; at += 8192) {
      text += String.fromCharCode.apply(null, bytes.subarray(at, at + 8192));
    }
    return btoa(text);
  };

  window.mineConsoleNative = {
    load: sha => call('load', {sha}),
    begin: sha => call('begin', {sha}),
    chunk: bytes => bytes.length > CHUNK
        ? Promise.reject(new Error('分片大小无效。')) : call('chunk', {bytes: base64(bytes)}),
    finish: () => call('finish'),
    // rgb: 640×640 pixels as three planes R, G, B; gives [label, score, x1, y1, x2, y2] items.
    frame: rgb => rgb.length !== FRAME
        ? Promise.reject(new Error('输入尺寸无效。')) : call('frame', {bytes: base64(rgb)}),
    release: () => call('release'),
  };
})();
