// Plays the system WebView for PageTest: runs site/index.html's script, then the hook (host.js and
// camera-host.js) in a small document, and carries the two ports' messages over stdin and stdout
// to the app that PageTest runs. Each line is JSON: {port, data} both ways, {say} for a result.
const fs = require('fs'), vm = require('vm'), readline = require('readline');
const assets = `${__dirname}/../../main/assets/`;
const send = message => process.stdout.write(JSON.stringify(message) + '\n');
const say = text => send({say: String(text)});
const until = check => new Promise(resolve => {
  const poll = () => check() ? resolve() : setTimeout(poll, 10);
  poll();
});

const drawing = {
  clearRect() {}, strokeRect() {}, fillText() {}, drawImage() {},
  getImageData: (x, y, width, height) => ({data: new Uint8ClampedArray(width * height * 4)}),
};
class Element {
  constructor() { Object.assign(this, {textContent: '', value: '', disabled: false, files: []}); }
  getContext() { return drawing; }
  play() { return Promise.resolve(); }
  appendChild() {}
}
const elements = new Map();
const events = new EventTarget();
const page = vm.createContext({
  Blob, URL, btoa, Uint8Array, Uint8ClampedArray, setTimeout,
  location: {href: 'https://mine-console.example/toolbox/mine-console/'},
  document: {
    getElementById: id => elements.get(id) || elements.set(id, new Element()).get(id),
    createElement: () => new Element(),
  },
  navigator: {mediaDevices: {getUserMedia: async () => ({getTracks: () => []})}},
  // The site's server is out of reach here.
  fetch: async () => ({ok: false, status: 404}),
  addEventListener: events.addEventListener.bind(events),
});
page.window = page;
const script = fs.readFileSync(assets + 'site/index.html', 'utf8').match(/<script>([\s\S]*)<\/script>/)[1];
vm.runInContext(script, page);
vm.runInContext(fs.readFileSync(assets + 'host.js', 'utf8') + '\n' + fs.readFileSync(assets + 'camera-host.js', 'utf8'), page);

const ports = {};
for (const [name, hello] of [['export', 'mine-console-android-v2'], ['camera', 'mine-console-android-camera-v1']]) {
  ports[name] = {postMessage: data => send({port: name, data})};
  events.dispatchEvent(Object.assign(new Event('message'), {data: hello, ports: [ports[name]]}));
}
readline.createInterface({input: process.stdin}).on('line', line => {
  const message = JSON.parse(line);
  ports[message.port].onmessage({data: message.data});
});

const $ = id => page.document.getElementById(id);
(async () => {
  const host = page.mineConsoleHost, engine = page.mineConsoleNative;
  await host.save(new Blob([new Uint8Array(100000).fill(7)]), 'page.bin');
  say('saved');
  await host.download('https://elsewhere.example/mine-console.apk', 'x.apk').catch(error => say(error.message));

  say(await engine.load('9ecff721e93f93c683124400c09b0ef289dbd1ab1db0eb94d61dc788c857a754'));
  await engine.frame(new Uint8Array(640 * 640 * 3)).catch(error => say(error.message));

  $('cameraStart').onclick();
  await until(() => $('cameraStatus').textContent.startsWith('相机已停止'));
  say($('cameraStatus').textContent);
  say(page.mineConsoleBack());
  $('notes').value = '巡检正常';
  $('exportReport').onclick();
  await until(() => $('reportStatus').textContent);
  say($('reportStatus').textContent);
})().catch(error => say(error.stack)).finally(() => process.exit());
