// Page side of ExportController: saves, downloads, prints and notices over the message port that
// the app posts with "mine-console-android-v2". Injected into every app page.
(() => {
  if (window.mineConsoleHost) return;
  const CHUNK = 48 * 1024;
  const waiting = new Map();
  let port = null, seq = 0;

  window.addEventListener('message', event => {
    if (event.data !== 'mine-console-android-v2' || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = reply => {
      const answer = JSON.parse(reply.data), done = waiting.get(answer.seq);
      if (!done) return;
      waiting.delete(answer.seq);
      if (answer.ok) done.resolve();
      else done.reject(new Error(answer.message || '文件操作失败，请重试。'));
    };
  });

  const send = message => new Promise((resolve, reject) => {
    if (!port) return reject(new Error('安卓保存通道尚未就绪，请稍后重试。'));
    message.seq = ++seq;
    waiting.set(message.seq, {resolve, reject});
    port.postMessage(JSON.stringify(message));
  });

  const base64 = bytes => {
    let text = '';
    for (let at = 0; at < bytes.length; at += 8192) {
      text += String.fromCharCode.apply(null, bytes.subarray(at, at + 8192));
    }
    return btoa(text);
  };

  window.mineConsoleHost = {
    async save(blob, name) {
      await send({type: 'begin', name, mime: blob.type, size: blob.size});
      try {
        // Each chunk waits for the previous reply: the app writes them on its writer thread.
        for (let at = 0; at < blob.size; at += CHUNK) {
          const bytes = new Uint8Array(await blob.slice(at, at + CHUNK).arrayBuffer());
          await send({type: 'chunk', bytes: base64(bytes)});
        }
        // Answered once the user has picked where to save, or cancelled.
        await send({type: 'finish'});
      } catch (error) {
        send({type: 'abort', text: error.message}).catch(() => {});
        throw error;
      }
    },
    download: (url, name) => send({type: 'public-download', url: new URL(url, location.href).href, name}),
    print: () => send({type: 'print'}),
    notice: text => send({type: 'notice', text}),
  };
})();
